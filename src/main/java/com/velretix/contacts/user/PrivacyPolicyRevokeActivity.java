/*
 * Lets the user withdraw consent to the privacy policy with one button and a confirmation dialog.
 * Confirming first saves the withdrawn state through ScreeningPrefs; only when that save reports
 * success does it end the user session, post a "logout" event and close the screen. Cancelling
 * only dismisses the dialog.
 */
package com.velretix.contacts.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.button.MaterialButton;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;

import prefs.ScreeningPrefs;

import org.greenrobot.eventbus.EventBus;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.EventBusMsgBean;

public class PrivacyPolicyRevokeActivity extends BaseActivity {
    private MaterialButton mb;

    @Override
    public void initViews() {
        mb = findViewById(R.id.mb);
        // Passing this compiles because BaseActivity is a click listener; onClick then filters on
        // the button's id.
        mb.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.mb) {
            showRevokeDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_revoke);
        initTitleBar("撤回隐私政策同意", true);
        initViews();
    }

    /**
     * 显示撤回隐私政策确认对话框
     */
    private void showRevokeDialog() {
        new AlertDialog.Builder(this)
                .setMessage("确定撤回隐私政策同意吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 保存撤回同意的状态，失败时提示重试
                        if (!ScreeningPrefs.saveRevoke()) {
                            ToastUtils.showLong("隐私状态保存失败，请重试");
                            return;
                        }
                        //退出登录
                        MyApplication.getInstance().clearUserSession();
                        EventBus.getDefault().post(new EventBusMsgBean("logout", 0));

                        // 关闭对话框和当前页面
                        dialog.dismiss();
                        finish();

                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
