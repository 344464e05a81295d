package com.velretix.contacts.main.activity;

import android.os.Bundle;

import com.velretix.contacts.R;
import com.velretix.contacts.base.base.BaseActivity;

/**
 * How to import a file received in WeChat: open it there with another app and pick this one,
 * which hands it to the screening screen.
 */
public class FileForWechatActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_for_wechat);
        initTitleBar("微信文件导入", true);
    }
}
