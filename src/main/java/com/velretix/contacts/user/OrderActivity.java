/*
 * Fetches one page of the user's orders with a fixed page size and status filter and shows them in
 * a RecyclerView that shares the orders list. Request code 0 links the post in loadOrders to the
 * branch in onResponse. initViews runs before loadOrders so that orderAdapter exists when the
 * reply comes back.
 */
package com.velretix.contacts.user;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.velretix.contacts.base.adapter.OrderAdapter;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.BaseResult;
import com.velretix.contacts.base.bean.OrderBean;

public class OrderActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private OrderAdapter orderAdapter;
    private List<OrderBean> orders = new ArrayList<>();
    /**
     * Page number sent with each request; with page 1 and pageSize 20 the request asks for orders
     * 1 to 20.
     */
    int page = 1;
    private void loadOrders() {
        Map<String, String> map = new HashMap<>();
        // All values go as strings: a page size of "20", the page number made text by
        // concatenation, and status fixed at "1".
        map.put("pageSize","20");
        map.put("page",""+page);
        map.put("status","1");
        String token=MyApplication.getInstance().getToken();
        httpClient.post(map, "https://www.contacts-app.example:8085/api/order/orderList", token, 0);
    }

    @Override
    public void onResponse(String responseStr, int status_code_what) {

        super.onResponse(responseStr, status_code_what);
        BaseResult baseResult = JSON.parseObject(responseStr, BaseResult.class);
        if(status_code_what==0){
            // Cleared on each reply with code 0, and the adapter is notified whatever the result
            // code, so a failed reply leaves an empty list on screen.
            orders.clear();
            if (baseResult.getCode() == 0) {
                // On success the data field must be a JSON array or this cast throws; it is
                // serialized again and parsed into OrderBean items.
                JSONArray data = (JSONArray) baseResult.getData();
                String s = data.toJSONString();
                List<OrderBean> json2List = JSON.parseArray(s, OrderBean.class);
                // An empty page adds nothing and leaves the list empty after the clear above.
                if(json2List.size()>0){
                    orders.addAll(json2List);
                }
            }
            orderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        orderAdapter = new OrderAdapter(this, R.layout.item_order_list, orders);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration lineItemDecoration=new DividerItemDecoration(this,LinearLayoutManager.VERTICAL);
        Drawable linDrawable= ContextCompat.getDrawable(this,R.drawable.divider_light);
        Objects.requireNonNull(linDrawable);
        lineItemDecoration.setDrawable(linDrawable);
        recyclerView.addItemDecoration(lineItemDecoration);
        recyclerView.setAdapter(orderAdapter);

        orderAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {

            }
        });
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        initViews();
        initTitleBar("我的订单", true);
        loadOrders();
    }
}
