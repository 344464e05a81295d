package com.alipay.sdk.app;

/**
 * Test code only: sets what the Alipay stand-in answers (it answers unpaid, 6001, otherwise).
 */
public final class AlipayAnswer {
    private AlipayAnswer() {
    }

    public static void set(String resultStatus) {
        PayTask.resultStatus = resultStatus;
    }
}
