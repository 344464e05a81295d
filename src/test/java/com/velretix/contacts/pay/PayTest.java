/*
 * Drives purchase screens against a local BackendServer to check that membership is granted only
 * when the server has the payment. Each test starts the server, points the app at it through the
 * contacts.api property and logs in; the server is stopped after the test. payWith opens
 * PayActivity, waits for the two packages and taps one payment method: index 0 sends a WeChat
 * request, 1 goes through the Alipay client, 2 shows a QR dialog. The asserts read the server's
 * order list, toasts, started activities and the local user's VIP flag.
 */
package com.velretix.contacts.pay;

import static com.velretix.contacts.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;


import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.AlipayAnswer;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velretix.contacts.Host;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velretix.contacts.login.User;
import com.velretix.contacts.main.MainActivity;
import com.velretix.contacts.user.OrderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import com.velretix.contacts.base.utils.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * A new server is made for each test, so orders never carry over between tests.
     */
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = new BackendServer();
        // Port 0 lets the server pick a free port; the returned port is written into contacts.api
        // before logging in.
        System.setProperty("contacts.api", "http://127.0.0.1:" + server.start(0));
        Host.logIn(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The payment list needs a measure and layout pass before getChildAt returns its rows.
     */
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
        // The user is not a member yet, so the new end date counts 30 days from today.
        assertEquals("购买后会员至：" + TimeUtils.addDaysFromNow(30), ((TextView) activity.findViewById(R.id.tv_date)).getText().toString());

        RecyclerView methods = activity.findViewById(R.id.recyclerViewPayment);
        layout(methods);
        methods.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        layout(methods);
        // Only row 1 may show the checked icon; the drawables are compared by constant state
        // because each getDrawable call returns its own instance.
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 1, ((ImageView) methods.getChildAt(i).findViewById(R.id.iv_check)).getDrawable().getConstantState()
                    == activity.getDrawable(R.drawable.ic_checked).getConstantState());
        }
        activity.findViewById(R.id.mb).performClick();
        // The Alipay client answers with failure by default, so the order is created on the server
        // but stays at status 0, no screen is started and the user stays non-VIP.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付失败"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败"));
        assertEquals(1, server.orders.size());
        assertEquals(0, server.orders.get(0).get("status"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, MyApplication.getInstance().getUser().getIsVip());
    }

    /**
     * Returns right after the pay tap without idling, so each caller waits for the outcome it
     * expects.
     */
    private PayActivity payWith(int method) throws Exception {
        PayActivity activity = Robolectric.buildActivity(PayActivity.class).setup().get();
        RecyclerView packages = activity.findViewById(R.id.recyclerView);
        waitFor(() -> packages.getAdapter().getItemCount() == 2);
        RecyclerView methods = activity.findViewById(R.id.recyclerViewPayment);
        layout(methods);
        methods.getChildAt(method).performClick();
        activity.findViewById(R.id.mb).performClick();
        return activity;
    }

    @Test
    public void weChatAppPaySendsTheServersPrepayOrder() throws Exception {
        // Cleared first so a request left from an earlier test cannot satisfy the wait.
        WXAPIFactory.lastReq = null;
        payWith(0);
        waitFor(() -> WXAPIFactory.lastReq != null);
        PayReq req = (PayReq) WXAPIFactory.lastReq;
        // The request carries the server's order id in extData, and the order stays unpaid because
        // only the request was sent.
        assertEquals(server.orders.get(0).get("orderId"), req.extData);
        assertTrue(req.prepayId.startsWith("prepay"));
        assertEquals(0, server.orders.get(0).get("status"));
    }

    @Test
    public void qrPayCountsOnlyWhenTheServerHasThePayment() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_mine);
        // The mine tab's VIP box starts unchecked; it is checked again at the end to show that a
        // confirmed payment reaches this already built screen.
        CheckBox vip = main.findViewById(R.id.cb_vip);
        assertTrue(!vip.isChecked());
        PayActivity activity = payWith(2);
        waitFor(() -> qrDialog() != null);
        assertTrue(((ImageView) qrDialog().findViewById(R.id.iv_code)).getDrawable() != null);
        // The negative button checks the payment; the server has none, so it toasts 未支付 and opens
        // nothing.
        qrDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("未支付", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The unpaid order's id is kept so the second order can be found whatever order the server
        // lists them in: if order 0 has that id, index 1 is picked, else index 0.
        Object unpaid = server.orders.get(0).get("orderId");

        activity = payWith(2);
        waitFor(() -> server.orders.size() == 2 && qrDialog() != null);
        String orderId = (String) server.orders.get(server.orders.get(0).get("orderId").equals(unpaid) ? 1 : 0).get("orderId");
        // Marked paid before the button is pressed, so the check finds the payment and the flow
        // moves to the success screen.
        server.markPaid(orderId);
        qrDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PayActivity paying = activity;
        waitFor(() -> paying.isFinishing());
        assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentSuccessActivity.class.getName(), next.getComponent().getClassName());

        PaymentSuccessActivity success = Robolectric.buildActivity(PaymentSuccessActivity.class, next).setup().get();
        TextView status = success.findViewById(R.id.tv_status);
        // Waits for both the VIP flag and the status text, since the success screen fills in after
        // asynchronous loads.
        waitFor(() -> MyApplication.getInstance().getUser().getIsVip() == 1 && status.length() > 0);
        assertEquals("订单号：" + orderId, ((TextView) success.findViewById(R.id.tv_order_id)).getText().toString());
        assertEquals("已支付", status.getText().toString());
        assertEquals("会员有效期至：" + TimeUtils.addDaysFromNow(30), ((TextView) success.findViewById(R.id.tv_date)).getText().toString());
        assertTrue(vip.isChecked());
    }

    /**
     * Skips ProgressDialog, which is a framework AlertDialog subclass, and any dialog that is no
     * longer showing; returns null in those cases.
     */
    private static android.app.AlertDialog qrDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing()
                ? (android.app.AlertDialog) dialog : null;
    }

    @Test
    public void ordersListsOnlyPaidOrders() throws Exception {
        OrderActivity none = Robolectric.buildActivity(OrderActivity.class).setup().get();
        // The condition never holds, so the call only spends its full wait and gives the order
        // list time to load before it is checked as empty.
        waitFor(5, () -> false);
        assertEquals(0, ((BaseQuickAdapter<?, ?>) ((RecyclerView) none.findViewById(R.id.recyclerView)).getAdapter()).getData().size());
        // Two Alipay orders are made and only the second is marked paid, so the list must show
        // exactly that order and hide the unpaid one.
        payWith(1);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付失败"));
        payWith(1);
        waitFor(() -> server.orders.size() == 2);
        server.markPaid((String) server.orders.get(1).get("orderId"));
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        assertEquals("订单号：" + server.orders.get(1).get("orderId"),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void anUnexpiredMembershipIsExtendedFromItsEnd() throws Exception {
        String end = TimeUtils.addDaysFromNow(10);
        // The membership end is moved 10 days ahead on the server and fed back through
        // isUserValid, so the local user carries the same end date.
        server.findByPhone("13800000000").expirationDate = end;
        MyApplication.getInstance().isUserValid(JSON.parseObject(JSON.toJSONString(server.userJson(server.findByPhone("13800000000"))), User.class));
        PayActivity activity = Robolectric.buildActivity(PayActivity.class).setup().get();
        RecyclerView packages = activity.findViewById(R.id.recyclerView);
        waitFor(() -> packages.getAdapter().getItemCount() == 2);
        // For a live membership the new end counts 30 days from the current end, not from today.
        assertEquals("购买后会员至：" + TimeUtils.addDays(end, 30), ((TextView) activity.findViewById(R.id.tv_date)).getText().toString());
    }

    @Test
    public void alipaySuccessWithoutTheServersPaymentShowsUnpaid() throws Exception {
        // Sets the client answer this test treats as success; the finally block restores the
        // answer the other tests rely on for failure.
        AlipayAnswer.set("9000");
        try {
            PayActivity activity = payWith(1);
            waitFor(activity::isFinishing);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(PaymentSuccessActivity.class.getName(), next.getComponent().getClassName());
            PaymentSuccessActivity success = Robolectric.buildActivity(PaymentSuccessActivity.class, next).setup().get();
            TextView status = success.findViewById(R.id.tv_status);
            waitFor(() -> status.length() > 0);
            // The client said success but the server has no payment, so the success screen shows
            // 未支付 and the user stays non-VIP.
            assertEquals("未支付", status.getText().toString());
            assertEquals(0, MyApplication.getInstance().getUser().getIsVip());
        } finally {
            AlipayAnswer.set("6001");
        }
    }
}
