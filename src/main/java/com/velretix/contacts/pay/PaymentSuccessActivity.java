/*
 * Sends two requests on creation, the order lookup for the orderId extra and the user info. They
 * are tagged ORDER and USER_INFO so the single onResponse can tell them apart in whatever order
 * they return. Responses with a nonzero code or no data are dropped. A user that isUserValid
 * accepts gets its expiry shown, if set, and a "vip" EventBus event.
 */
package com.velretix.contacts.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.base.utils.StringUtils;
import com.velretix.contacts.login.User;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.BaseResult;
import com.velretix.contacts.base.bean.EventBusMsgBean;
import com.velretix.contacts.base.bean.OrderBean;

/**
 * After a payment: shows the order as the server has it and the user's new expiry, keeps the user
 * and tells the Mine tab. It grants nothing itself.
 */
public class PaymentSuccessActivity extends BaseActivity {

    private static final int ORDER = 0;
    private static final int USER_INFO = 1;

    /**
     * Callers should use this so the extra key matches the one onCreate reads.
     */
    public static Intent createIntent(Context context, String orderId) {
        return new Intent(context, PaymentSuccessActivity.class).putExtra("orderId", orderId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_success);
        initTitleBar("支付结果", true);
        findViewById(R.id.mb).setOnClickListener(this);
        String orderId = getIntent().getStringExtra("orderId");
        ((TextView) findViewById(R.id.tv_order_id)).setText("订单号：" + orderId);
        String token = MyApplication.getInstance().getToken();
        Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        httpClient.post(params, "/api/order/selectOrderByOrderId", token, ORDER);
        httpClient.post(new HashMap<>(), "/api/user/userInfo", token, USER_INFO);
    }

    @Override
    public void onResponse(String response, int id) {
        BaseResult result = JSON.parseObject(response, BaseResult.class);
        // A failed or empty answer leaves the screen's text as it was.
        if (result.getCode() != 0 || result.getData() == null) {
            return;
        }
        // data holds a parsed JSON object, which is written back to a string to parse into the
        // typed bean.
        String data = ((JSONObject) result.getData()).toJSONString();
        if (id == ORDER) {
            OrderBean order = JSON.parseObject(data, OrderBean.class);
            ((TextView) findViewById(R.id.tv_status)).setText(order.getStatus() == 1 ? "已支付" : "未支付");
        } else if (id == USER_INFO) {
            User user = JSON.parseObject(data, User.class);
            if (MyApplication.getInstance().isUserValid(user)) {
                if (!StringUtils.isEmpty(user.getExpirationDate())) {
                    ((TextView) findViewById(R.id.tv_date)).setText("会员有效期至：" + user.getExpirationDate());
                }
                // Posted only for a user that passed isUserValid, so no event follows a rejected
                // user.
                EventBus.getDefault().post(new EventBusMsgBean("vip"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mb) {
            finish();
        }
    }
}
