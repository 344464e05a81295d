/*
 * Collects feedback text and posts it together with the session token, closing the screen once the
 * server reports success. addFeedBack takes a View so the layout can bind it as a click handler,
 * and it sends request code 1, which is the only code onResponse handles.
 */
package com.velretix.contacts.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;

import java.util.HashMap;
import java.util.Map;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.BaseResult;
import com.velretix.contacts.base.utils.StringUtils;

public class FeedBackActivity extends BaseActivity {
    private EditText contentInput;

    public void addFeedBack(View view) {
        //意见反馈接口
        String content = contentInput.getText().toString().trim();
        // The text is trimmed first, so input of only spaces counts as empty and is turned away
        // with a toast before any request is sent.
        if (StringUtils.isEmpty(content)) {
            showToast("请输入内容");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("content", content);
        String token=MyApplication.getInstance().getToken();
        httpClient.post(map, "https://www.contacts-app.example:8085/api/universal/addFeedBack",token, 1);
    }

    @Override
    public void onResponse(String responseStr, int status_code_what) {
        super.onResponse(responseStr, status_code_what);
        // On code 0 the message is toasted and the screen closes; on any other result code it
        // stays open with the text kept, so it can be sent again.
        if (status_code_what == 1) {
            BaseResult baseResult = JSON.parseObject(responseStr, BaseResult.class);
            showToast(baseResult.getMsg());
            if(baseResult.getCode()==0){
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idea);
        initViews();
        initTitleBar("意见反馈", true);
    }

    @Override
    public void initViews() {
        contentInput = findViewById(R.id.et_content);
    }
}
