// Stand-in for the Umeng share/sign-in SDK (a sign-in service, not to be had): getPlatformInfo hands back
// one fixed test identity through the listener, as a finished WeChat sign-in would.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private UMShareConfig config;

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void setShareConfig(UMShareConfig config) {
        this.config = config;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA media, UMAuthListener listener) {
        listener.onStart(media);
        Map<String, String> data = new HashMap<>();
        data.put("openid", "test-openid-weixin");
        data.put("unionid", "test-unionid-weixin");
        data.put("screen_name", "微信测试用户");
        data.put("iconurl", "");
        data.put("gender", "男");
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(media, 2, data));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
