package com.velretix.contacts.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserAreaTest {

    @Test
    public void emptyFeedbackIsRefused() {
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_content)).setText("   ");
        activity.addFeedBack(null);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountScreenShowsTheKeptUser() {
        User user = new User();
        user.setNickName("小明");
        user.setMobileNumber("13812345678");
        user.setSex("0");
        MyApplication.getInstance().isUserValid(user);
        ChangePersonalDetailsActivity activity = Robolectric.buildActivity(ChangePersonalDetailsActivity.class).setup().get();
        assertEquals("小明", ((EditText) activity.findViewById(R.id.ed_nikeName)).getText().toString());
        assertEquals("13812345678", ((android.widget.TextView) activity.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals("未知", ((android.widget.TextView) activity.findViewById(R.id.tv_sex)).getText().toString());
        assertEquals("-", ((android.widget.TextView) activity.findViewById(R.id.tv_startTime)).getText().toString());
    }

    @Test
    public void revokingConsentEndsTheSession() {
        MyApplication.getInstance().saveToken("t1");
        PrivacyPolicyRevokeActivity activity = Robolectric.buildActivity(PrivacyPolicyRevokeActivity.class).setup().get();
        activity.findViewById(R.id.mb).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", MyApplication.getInstance().getToken());
        assertTrue(activity.isFinishing());
    }
}
