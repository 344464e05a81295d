/*
 * Confirms the account cancel in a dialog. Confirming clears the local session, posts a "logout"
 * event with 0 for other screens, and finishes. Cancel only closes the dialog.
 */
package com.velretix.contacts.login;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;

import org.greenrobot.eventbus.EventBus;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.EventBusMsgBean;

/**
 * Account cancel: after confirming, the session ends as at logout and the screen closes. The code
 * names no server endpoint for it.
 */
public class LogoutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        initTitleBar("注销账号", true);
        // The activity is the click listener, so taps on this button arrive in its onClick
        // override.
        findViewById(R.id.mb).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.mb) {
            new AlertDialog.Builder(this)
                    .setMessage("注销后将清除本机登录信息，确定注销账号吗？")
                    .setPositiveButton("注销", (dialog, which) -> {
                        // The session is cleared before the event is posted, so any receiver that
                        // checks it finds the user logged out.
                        MyApplication.getInstance().clearUserSession();
                        EventBus.getDefault().post(new EventBusMsgBean("logout", 0));
                        dialog.dismiss();
                        finish();
                    })
                    .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }
}
