// Stand-in for the Umeng share/sign-in SDK (a sign-in service, not to be had): the platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, QQ
}
