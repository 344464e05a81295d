package com.velretix.contacts.user;

import static com.velretix.contacts.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.base.utils.DeviceInfoUtils;
import com.velretix.contacts.login.LogoutActivity;
import com.velretix.contacts.login.User;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserAreaTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer();
        System.setProperty("contacts.api", "http://127.0.0.1:" + server.start(0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void loginDemoUser() {
        loginDemoUser("d1", "Pixel", "1");
    }

    private void loginDemoUser(String deviceId, String deviceName, String platform) {
        Map<String, String> p = new HashMap<>();
        p.put("mobileNumber", "13800000000");
        p.put("password", "123456");
        p.put("deviceId", deviceId);
        p.put("deviceName", deviceName);
        p.put("platform", platform);
        JSONObject answer = JSON.parseObject(server.handle("/api/user/login", p));
        MyApplication.getInstance().saveToken(answer.getString("data"));
    }

    @Test
    public void feedbackIsSentAndStored() throws Exception {
        loginDemoUser();
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_content)).setText("导入很快");
        activity.addFeedBack(null);
        waitFor(activity::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        assertEquals("导入很快", server.feedback.get(0)[1]);
    }

    @Test
    public void devicesAreListedAfterTwoLogins() throws Exception {
        loginDemoUser("ios-1", "iPhone 15", "2");
        loginDemoUser("android-1", DeviceInfoUtils.getDeviceName(), "1");
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        layout(list);
        android.view.View first = list.getChildAt(0);
        assertEquals(DeviceInfoUtils.getDeviceName(), ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(android.view.View.VISIBLE, first.findViewById(R.id.tv_current_tag).getVisibility());
        assertEquals("iOS", ((TextView) list.getChildAt(1).findViewById(R.id.tv_platform)).getText().toString());
        assertEquals(android.view.View.GONE, list.getChildAt(1).findViewById(R.id.tv_current_tag).getVisibility());
    }

    @Test
    public void messagesAreListed() throws Exception {
        loginDemoUser();
        server.addMessage("新功能", "支持拍照导入");
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        layout(list);
        assertEquals("新功能", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }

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
        assertEquals("13812345678", ((TextView) activity.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals("未知", ((TextView) activity.findViewById(R.id.tv_sex)).getText().toString());
        assertEquals("-", ((TextView) activity.findViewById(R.id.tv_startTime)).getText().toString());
    }

    private static void layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void privacyRowsOpenTheirScreensAndCancelEndsTheSession() {
        MyApplication.getInstance().saveToken("t1");
        PrivacySettingsActivity activity = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        layout(rows);
        rows.getChildAt(0).performClick();
        Intent permissions = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPermissionActivity.class.getName(), permissions.getComponent().getClassName());
        rows.getChildAt(2).performClick();
        assertEquals("隐私政策", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
        rows.getChildAt(3).performClick();
        assertEquals(PrivacyPolicyRevokeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        rows.getChildAt(4).performClick();
        Intent cancel = shadowOf(activity).getNextStartedActivity();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppPermissionActivity list = Robolectric.buildActivity(AppPermissionActivity.class, permissions).setup().get();
        RecyclerView cards = list.findViewById(R.id.recyclerView);
        layout(cards);
        assertEquals(5, cards.getAdapter().getItemCount());
        assertEquals("未开启", ((TextView) cards.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
        assertEquals("已开启", ((TextView) cards.getChildAt(4).findViewById(R.id.tv_status)).getText().toString());

        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, cancel).setup().get();
        logout.findViewById(R.id.mb).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", MyApplication.getInstance().getToken());
        assertTrue(logout.isFinishing());
    }

    @Test
    public void aboutRowsOpenMarketAndAskForLoginWhereNeeded() {
        AboutAppActivity activity = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        layout(rows);
        rows.getChildAt(1).performClick();
        assertEquals("market://details?id=com.velretix.contacts", shadowOf(activity).getNextStartedActivity().getDataString());
        rows.getChildAt(2).performClick();
        assertEquals(com.velretix.contacts.login.LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        MyApplication.getInstance().saveToken("t1");
        rows.getChildAt(5).performClick();
        assertEquals(DeviceListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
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
