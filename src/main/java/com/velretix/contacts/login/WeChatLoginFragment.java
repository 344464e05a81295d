/*
 * Offers two third-party sign-ins, both gated by the agreement checkbox. The app route asks the
 * share SDK for the user's WeChat profile. The QR route shows a dialog whose image and user data
 * come from WxQUtils. Either route ends in thirdLogin, which posts the profile with channel and
 * device fields under request id 1, tagged "weChat" or "QrCode". onResponse passes the token from
 * a code-0 reply to the hosting LoginActivity, and the view is inflated and set up only on the
 * first onCreateView.
 */
package com.velretix.contacts.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.google.android.material.button.MaterialButton;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.velretix.contacts.R;
import com.velretix.contacts.wxapi.WxQUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velretix.contacts.base.base.BaseFragment;
import com.velretix.contacts.base.bean.BaseResult;
import com.velretix.contacts.base.utils.CommonUtils;
import com.velretix.contacts.base.utils.DeviceInfoUtils;
import com.velretix.contacts.base.utils.ImageLoader;
import com.velretix.contacts.base.utils.SpanUtils;

public class WeChatLoginFragment extends BaseFragment implements View.OnClickListener {
    private TextView agreementText;
    private CheckBox agreeCheck;
    private List<String> agreementTitles;
    private ImageView logoImage;
    private MaterialButton wechatLoginButton;
    private MaterialButton qrLoginButton;
    private View rootView;

    private LoginActivity activity;

    /**
     * Loads the logo and wires both buttons to onClick. It runs once, from the first onCreateView.
     */
    private void initViews() {
        agreementTitles = new ArrayList<>();
        agreementTitles.add("《用户协议》");
        agreementTitles.add("《隐私政策》");
        logoImage = rootView.findViewById(R.id.iv_logo);
        ImageLoader.loadResource(
                getActivity(), R.mipmap.logo_r, logoImage
        );
        agreeCheck = rootView.findViewById(R.id.check);
        wechatLoginButton = rootView.findViewById(R.id.mb);
        qrLoginButton = rootView.findViewById(R.id.mb_qr);
        wechatLoginButton.setOnClickListener(this);
        qrLoginButton.setOnClickListener(this);
    }

    /**
     * Each bracketed title has to appear in the sentence and be a key in the listener map for its
     * tap to open the matching page.
     */
    private void initAgreement() {
        agreementText = rootView.findViewById(R.id.tv_xy);
        List<String> srTitles = new ArrayList<>();
        srTitles.add("《用户协议》");
        srTitles.add("《隐私政策》");
        Map<String, View.OnClickListener> listener = new HashMap<>();
        listener.put(srTitles.get(0), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.openWebPage(
                        getActivity(), "用户协议", "https://www.vendor.example/app/contacts/yhxy"
                                + ".html"
                );
            }
        });
        listener.put(srTitles.get(1), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.openWebPage(
                        getActivity(), "隐私政策", "https://www.vendor.example/app/contacts/yszc"
                                + ".html"
                );
            }
        });
        CharSequence sp = SpanUtils.buildClickableText(
                "登录即表明同意《用户协议》和《隐私政策》",
                srTitles, getResources().getColor(R.color.colorPrimary), listener
        );
        // Without LinkMovementMethod the TextView would not pass taps on to the clickable titles.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(sp);
    }

    /**
     * Shows the dialog with its spinner before asking WxQUtils for a code, so progress is visible
     * at once. The callbacks then do one of three things: fill the image and hide the spinner,
     * toast an error, or, once user data arrives, close the dialog and sign in with it.
     */
    private void showQrDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_qr, null, false);
        // The close button's listener is empty, because an AlertDialog dismisses itself when one
        // of its buttons is pressed.
        final AlertDialog qrDialog = builder.setView(view)
                .setNegativeButton(
                        "关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                )
                .create();
        final ImageView qrImage = view.findViewById(R.id.iv_code);
        final ProgressBar progressBar = view.findViewById(R.id.pb);
        progressBar.setVisibility(View.VISIBLE);
        qrDialog.show();
        WxQUtils wxQUtils = new WxQUtils();
        wxQUtils.requestQrLogin(
                new WxQUtils.QrLoginCallback() {
                    @Override
                    public void onQrCodeLoaded(Bitmap qrCode) {
                        progressBar.setVisibility(View.GONE);
                        ImageLoader.loadBitmap(getActivity(), qrCode, qrImage);
                    }

                    @Override
                    public void onUserInfo(WxQUtils.WxQBean userInfo) {
                        if (qrDialog != null && qrDialog.isShowing()) {
                            qrDialog.dismiss();
                        }
                        //登录
                        thirdLogin("QrCode", userInfo.getUnionid(), userInfo.getOpenid(), userInfo.getNickname(),
                                userInfo.getHeadimgurl(), userInfo.getSex() == 0 ? "男" : "女");
                    }

                    @Override
                    public void onError(String err) {
                        progressBar.setVisibility(View.GONE);
                        showToast(err);
                    }
                }
        );
    }

    /**
     * Sends the profile fields as given, without null checks, together with the analytics channel,
     * device id, device name and platform "1". Id 1 routes the reply to onResponse's login branch.
     */
    private void thirdLogin(String loginType, String unionId, String openId, String nickName, String headImage, String sex) {
        String source = AnalyticsConfig.getChannel(getActivity());
        String deviceId = CommonUtils.getDeviceId(requireContext());
        Map<String, String> m = new HashMap<>();
        m.put("openId", openId);
        m.put("unionId", unionId);
        m.put("loginType", loginType);
        m.put("avatar", headImage);
        m.put("nickName", nickName);
        m.put("sex", sex);
        m.put("channel", source);
        m.put("deviceId", deviceId);
        m.put("platform", "1");
        m.put("deviceName", DeviceInfoUtils.getDeviceName());
        httpClient.post
                (m, "https://www.vendor.example:8085/api/user/thirdLogin", "", 1);
    }

    /**
     * Asks the share SDK to authorise before fetching user info, then requests the WeChat profile;
     * every outcome arrives in authListener.
     */
    private void wechatLogin() {
        UMShareConfig config = new UMShareConfig();
        config.isNeedAuthOnGetUserInfo(true);
        UMShareAPI.get(getActivity()).setShareConfig(config);
        UMShareAPI.get(getActivity()).getPlatformInfo(getActivity(), SHARE_MEDIA.WEIXIN, authListener);
    }

    @Override
    public void onResponse(String json, int id) {
        super.onResponse(json, id);
        // The body may parse to null. A null result or any non-zero code stops after showing any
        // server message.
        BaseResult result = JSON.parseObject(json, BaseResult.class);
        if (id == 1) {
            if (result == null || result.getCode() != 0) {
                if (result != null) {
                    showToast(result.getMsg());
                }
                return;
            }
            // On code 0 the data field is the session token, and the host activity continues
            // sign-in with it.
            String token = result.getData().toString();
            activity.requestUserInfo(token);
        }
    }

    /**
     * onStart shows the loading overlay, and every later path except the null-data retry hides it.
     */
    UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            showLoading("正在登录，请稍候...");
        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> data) {
            // Empty data triggers a new profile request with the same listener and returns before
            // hideLoading, so the overlay stays up for the retry. A reply that keeps coming back
            // null keeps repeating the request.
            if (data == null) {
                UMShareAPI.get(getActivity()).getPlatformInfo(
                        getActivity(), SHARE_MEDIA.WEIXIN, authListener
                );
                return;
            } else {
                // Only a WeChat result is used. Its openid, unionid, screen_name, iconurl and
                // gender entries fill the login fields, and gender is passed exactly as the SDK
                // gives it.
                if (share_media.name().equals("WEIXIN")) {
                    String openId = data.get("openid");
                    String unionId = data.get("unionid");
                    String userName = data.get("screen_name");
                    String iconUrl = data.get("iconurl");
                    String sex = data.get("gender");
                    thirdLogin("weChat", unionId, openId, userName, iconUrl, sex);
                }
            }
            hideLoading();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            hideLoading();
            showToast("授权失败，请重试");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            hideLoading();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons follow one pattern. With the box ticked, the route starts at once; otherwise
     * the agreement dialog is shown, and any option it reports ticks the box and starts the same
     * route.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mb:
                if (agreeCheck.isChecked()) {
                    wechatLogin();
                } else {
                    AgreementDialogFragment fragment = new AgreementDialogFragment();
                    fragment.show(getChildFragmentManager(), fragment.getTag());
                    fragment.setOptionListener(new AgreementDialogFragment.OptionClickListener() {
                        @Override
                        public void onOptionClicked(int result) {
                            agreeCheck.setChecked(true);
                            wechatLogin();
                        }
                    });
                }
                break;
            case R.id.mb_qr:
                if (agreeCheck.isChecked()) {
                    showQrDialog();
                } else {
                    AgreementDialogFragment fragment = new AgreementDialogFragment();
                    fragment.show(getChildFragmentManager(), fragment.getTag());
                    fragment.setOptionListener(new AgreementDialogFragment.OptionClickListener() {
                        @Override
                        public void onOptionClicked(int result) {
                            agreeCheck.setChecked(true);
                            showQrDialog();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // rootView is kept when the view is re-created, so the same view tree is returned.
        // initViews, initAgreement and the host activity assignment therefore run only the first
        // time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_we_chat, container, false);
            activity = (LoginActivity) getActivity();
            initViews();
            initAgreement();
        }
        return rootView;
    }
}
