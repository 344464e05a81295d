package com.velretix.contacts.login;

import static com.velretix.contacts.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.base.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private BackendServer server;
    private LoginActivity activity;

    @Before
    public void start() throws Exception {
        server = new BackendServer();
        System.setProperty("contacts.api", "http://127.0.0.1:" + server.start(0));
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void passwordLogin() throws Exception {
        type(R.id.ed_phone, "13800000000");
        type(R.id.ed_psw, "654321");
        ((CheckBox) activity.findViewById(R.id.check)).setChecked(true);
        activity.findViewById(R.id.mb).performClick();
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        type(R.id.ed_psw, "123456");
        activity.findViewById(R.id.mb).performClick();
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("演示用户", MyApplication.getInstance().getUser().getNickName());
        assertFalse(MyApplication.getInstance().getToken().isEmpty());
    }

    @Test
    public void smsLoginMakesANewUserAfterTheAgreement() throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        type(R.id.ed_phone, "13911112222");
        activity.findViewById(R.id.tv_getCode).performClick();
        waitFor(() -> server.smsCodes.containsKey("13911112222"));
        type(R.id.ed_sms_code, "000000".equals(server.smsCodes.get("13911112222")) ? "111111" : "000000");
        ((CheckBox) activity.findViewById(R.id.check)).setChecked(true);
        activity.findViewById(R.id.mb).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        type(R.id.ed_sms_code, server.smsCodes.get("13911112222"));
        ((CheckBox) activity.findViewById(R.id.check)).setChecked(false);
        activity.findViewById(R.id.mb).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertTrue(((CheckBox) activity.findViewById(R.id.check)).isChecked());
        assertEquals("13911112222", MyApplication.getInstance().getUser().getMobileNumber());
        assertEquals(0, MyApplication.getInstance().getUser().getIsVip());
    }

    @Test
    public void weChatLoginThroughTheSignInStandIn() throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        ((CheckBox) activity.findViewById(R.id.check)).setChecked(true);
        activity.findViewById(R.id.mb).performClick();
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("微信测试用户", MyApplication.getInstance().getUser().getNickName());
        assertEquals("weChat", MyApplication.getInstance().getUser().getLoginType());
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        TextView agreement = activity.findViewById(R.id.tv_xy);
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(agreement);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("隐私政策", page.getStringExtra("title"));
    }

    @Test
    public void anEmptyAnswerToTheCodeRequestLeavesTheButtonReady() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicBoolean asked = new AtomicBoolean();
        empty.createContext("/", exchange -> {
            asked.set(true);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        System.setProperty("contacts.api", "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
            type(R.id.ed_phone, "13911112222");
            activity.findViewById(R.id.tv_getCode).performClick();
            waitFor(asked::get);
            waitFor(1, () -> false);
            assertEquals("获取验证码", ((TextView) activity.findViewById(R.id.tv_getCode)).getText().toString());
            assertTrue(activity.findViewById(R.id.tv_getCode).isClickable());
        } finally {
            empty.stop(0);
        }
    }
}
