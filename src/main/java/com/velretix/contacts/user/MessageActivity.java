/*
 * Fetches the user's messages once when the screen opens and lists them in a RecyclerView.
 * initViews must run before loadMessages, because onResponse notifies messageAdapter, which
 * initViews creates. The adapter holds the same list object that onResponse clears and refills, so
 * new items appear after notifyDataSetChanged with no new adapter. An empty-state view set on the
 * adapter covers the case of no messages.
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
import java.util.Objects;

import com.velretix.contacts.base.adapter.MessageAdapter;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.BaseResult;
import com.velretix.contacts.base.bean.MessageBean;
import com.velretix.contacts.base.view.CustomView;

public class MessageActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private MessageAdapter messageAdapter;
    private List<MessageBean> messages = new ArrayList<>();

    private void loadMessages() {
        // The body map stays empty; the user is identified only by the token passed beside it.
        HashMap<String, String> map = new HashMap<>(1);
        String token=MyApplication.getInstance().getToken();
        httpClient.post(map, "https://www.contacts-app.example:8085/api/universal/getMessage", token, 1);
    }

    @Override
    public void onResponse(String responseStr, int status_code_what) {

        super.onResponse(responseStr, status_code_what);
        // Parsed before the request code is checked, so every reply must be JSON that maps to
        // BaseResult.
        BaseResult baseResult = JSON.parseObject(responseStr, BaseResult.class);
        if (status_code_what == 1) {
            // Cleared on each reply with code 1, so a reload replaces the rows rather than adding
            // to them.
            messages.clear();
            if (baseResult.getCode() == 0) {
                // On success the data field must be a JSON array or this cast throws
                // ClassCastException; it is turned back into text and parsed again to get typed
                // MessageBean items.
                JSONArray data = (JSONArray) baseResult.getData();
                String s = data.toJSONString();
                List<MessageBean> json2List = JSON.parseArray(s, MessageBean.class);
                messages.addAll(json2List);
                // Called after the shared list is refilled; with zero items the adapter shows its
                // empty view.
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        messageAdapter = new MessageAdapter(this, R.layout.item_message, messages);
        CustomView customView = new CustomView(this);
        messageAdapter.setEmptyView(customView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration lineItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        Drawable linDrawable = ContextCompat.getDrawable(this, R.drawable.divider_light);
        Objects.requireNonNull(linDrawable);
        lineItemDecoration.setDrawable(linDrawable);
        recyclerView.addItemDecoration(lineItemDecoration);
        recyclerView.setAdapter(messageAdapter);

        messageAdapter.setOnItemClickListener(new OnItemClickListener() {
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
        setContentView(R.layout.activity_message);
        initTitleBar("消息", true);
        initViews();
        loadMessages();
    }
}
