/*
 * Immutable view of the map a payV2 call returns, keeping only its resultStatus, result and memo
 * entries.
 */
package com.velretix.contacts.base.bean;

import java.util.Map;

/**
 * The answer of an Alipay payV2 call; resultStatus "9000" is paid.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;
    private final String memo;

    public PayResult(Map<String, String> raw) {
        // A null map leaves all three fields null instead of throwing, and a missing key also
        // gives null.
        resultStatus = raw == null ? null : raw.get("resultStatus");
        result = raw == null ? null : raw.get("result");
        memo = raw == null ? null : raw.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        // Meant for logging; a null field prints as "null".
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
