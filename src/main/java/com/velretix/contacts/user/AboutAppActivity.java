/*
 * Shows an about screen as a fixed menu of six rows and sends each tapped row, by its position, to
 * another screen, the app store, an in-app web page or a browser. onCreate inflates the layout and
 * sets the title bar before setupMenu runs, so the RecyclerView lookup finds a view. The session
 * token is read from MyApplication on each tap, not when the menu is built, so a login made
 * elsewhere counts on the next tap. The feedback and device rows need an account and send a user
 * without a token to LoginActivity instead.
 */
package com.velretix.contacts.user;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import config.AppLinks;

import com.velretix.contacts.base.adapter.MenuAdapter;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.MenuBean;
import com.velretix.contacts.base.utils.AppStoreUtils;
import com.velretix.contacts.base.utils.CommonUtils;
import com.velretix.contacts.base.utils.StringUtils;

public class AboutAppActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private MenuAdapter menuAdapter;

    @Override
    public void initViews() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        initTitleBar("关于APP", true);
        initViews();
        setupMenu();
    }

    /**
     * Builds the rows in a fixed order that the click handler's position switch depends on:
     * adding, removing or reordering a row here shifts every case below. The update row carries
     * "v" plus the version name as its extra text, so version 1.2.0 shows as v1.2.0.
     */
    private void setupMenu() {
        String version = CommonUtils.getVersionName(this);
        List<MenuBean> menuList = new ArrayList<>();
        menuList.add(new MenuBean("权限与隐私设置", R.drawable.verified_user_24));
        menuList.add(new MenuBean("检查更新", R.drawable.download_24, "v" + version));
        menuList.add(new MenuBean("意见反馈", R.drawable.edit_24));
        menuList.add(new MenuBean("优秀作品", R.drawable.apps_24));
        menuList.add(new MenuBean("ICP备案号", R.drawable.verified_24, "豫ICP备2021000568号-5A"));
        menuList.add(new MenuBean("历史登录设备", R.drawable.phone_iphone_24));

        recyclerView = findViewById(R.id.recyclerView);
        menuAdapter = new MenuAdapter(this, R.layout.item_menu_list, menuList);

        DividerItemDecoration lineItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        Drawable linDrawable = ContextCompat.getDrawable(this, R.drawable.divider_light);
        // Fails here at once if the divider drawable cannot be resolved, instead of handing null
        // to setDrawable.
        Objects.requireNonNull(linDrawable);
        lineItemDecoration.setDrawable(linDrawable);
        recyclerView.addItemDecoration(lineItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is off, so this list does not take part in a scrolling parent's nested
        // scroll.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(menuAdapter);
        menuAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // Read on every tap so the check matches the current session; a token that
                // StringUtils.isEmpty rejects counts as logged out.
                String token= MyApplication.getInstance().getToken();
                switch (position){
                    case 0:
                        startActivity(new Intent(AboutAppActivity.this, PrivacySettingsActivity.class));
                        break;
                    case 1:
                        // Opens the store listing for this app's own package name.
                        AppStoreUtils.openMarket(AboutAppActivity.this, getPackageName());
                        break;
                    case 2:
                        // Feedback needs an account, so without a token the user goes to login
                        // instead of the feedback form.
                        if (StringUtils.isEmpty(token)) {
                            startActivity(new Intent(AboutAppActivity.this, LoginActivity.class));
                        } else {
                            startActivity(new Intent(AboutAppActivity.this, FeedBackActivity.class));
                        }
                        break;
                    case 3:
                        String title = "优秀作品";
                        String url = "https://mp.weixin.qq.com/s/XBCCZ7HVWnYuk3iTM3Ayxg";
                        CommonUtils.openWebPage(AboutAppActivity.this, title, url);
                        break;
                    case 4:
                        // Uses openBrowser with the link held in AppLinks, unlike row 3, which
                        // goes through openWebPage with a title.
                        CommonUtils.openBrowser(AboutAppActivity.this, AppLinks.url);
                        break;
                    case 5:
                        if (StringUtils.isEmpty(token)) {
                            startActivity(new Intent(AboutAppActivity.this, LoginActivity.class));
                        } else {
                            // The device list screen gets the endpoint and the current token as
                            // the extras "url" and "token"; it must read the same keys.
                            Intent intent = new Intent(AboutAppActivity.this, DeviceListActivity.class);
                            intent.putExtra("url", "https://www.contacts-app.example:8085/api/user/getUserDeviceList");
                            intent.putExtra("token",token);
                            startActivity(intent);
                        }
                        break;
                }
            }
        });
    }
}
