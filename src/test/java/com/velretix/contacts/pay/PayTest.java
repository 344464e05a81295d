package com.velretix.contacts.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;
import com.velretix.contacts.base.utils.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = new BackendServer();
        System.setProperty("contacts.api", "http://127.0.0.1:" + server.start(0));
        Map<String, String> p = new HashMap<>();
        p.put("mobileNumber", "13800000000");
        p.put("password", "123456");
        MyApplication.getInstance().saveToken(JSON.parseObject(server.handle("/api/user/login", p)).getString("data"));
        MyApplication.getInstance().isUserValid(JSON.parseObject(JSON.toJSONString(server.userJson(server.findByPhone("13800000000"))), User.class));
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void alipayLeavesTheOrderUnpaid() throws Exception {
        PayActivity activity = Robolectric.buildActivity(PayActivity.class).setup().get();
        RecyclerView packages = activity.findViewById(R.id.recyclerView);
        waitFor(() -> packages.getAdapter().getItemCount() == 2);
        assertEquals(2, packages.getAdapter().getItemCount());
        assertEquals("购买后会员至：" + TimeUtils.addDaysFromNow(30), ((TextView) activity.findViewById(R.id.tv_date)).getText().toString());

        RecyclerView methods = activity.findViewById(R.id.recyclerViewPayment);
        layout(methods);
        methods.getChildAt(1).performClick();
        activity.findViewById(R.id.mb).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付失败"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败"));
        assertEquals(1, server.orders.size());
        assertEquals(0, server.orders.get(0).get("status"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, MyApplication.getInstance().getUser().getIsVip());
    }
}
