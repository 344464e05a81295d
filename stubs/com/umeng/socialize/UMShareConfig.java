// Stand-in for the Umeng share/sign-in SDK (a sign-in service, not to be had): its settings.
package com.umeng.socialize;

public class UMShareConfig {
    boolean authOnGetUserInfo;

    public UMShareConfig isNeedAuthOnGetUserInfo(boolean need) {
        authOnGetUserInfo = need;
        return this;
    }
}
