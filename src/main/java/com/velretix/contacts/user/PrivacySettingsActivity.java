/*
 * Shows the permissions and privacy menu and opens a screen or web page for the tapped row, chosen
 * by its position. The first four rows are always present; the account deletion row is added only
 * when a session token exists at build time. The menu is built once in onCreate, so logging in or
 * out while this screen stays open does not add or remove that row. The permission row passes a
 * list of five permission objects to AppPermissionActivity.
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
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.LogoutActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.velretix.contacts.base.adapter.MenuAdapter;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.MenuBean;
import com.velretix.contacts.base.utils.CommonUtils;
import com.velretix.contacts.base.utils.StringUtils;

public class PrivacySettingsActivity extends BaseActivity {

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
        setContentView(R.layout.activity_privacy_settings);
        initTitleBar("权限与隐私设置", true);
        initViews();
        setupMenu();
    }

    /**
     * Builds a new list on each call holding contacts read and write, external storage read and
     * write, and camera; the declared ArrayList type lets it go to putExtra as a Serializable
     * value.
     */
    private ArrayList<IPermission> getPermissionList() {
        ArrayList<IPermission> permissionList = new ArrayList<>();
        permissionList.add(PermissionLists.getReadContactsPermission());
        permissionList.add(PermissionLists.getWriteContactsPermission());
        permissionList.add(PermissionLists.getReadExternalStoragePermission());
        permissionList.add(PermissionLists.getWriteExternalStoragePermission());
        permissionList.add(PermissionLists.getCameraPermission());
        return permissionList;
    }

    /**
     * Row order must match the position cases in the click handler; the optional fifth row comes
     * last, so positions 0 to 3 stay the same with or without it.
     */
    private void setupMenu() {
        List<MenuBean> menuList = new ArrayList<>();
        menuList.add(new MenuBean("权限管理", R.drawable.mobile_24));
        menuList.add(new MenuBean("用户协议", R.drawable.text_24));
        menuList.add(new MenuBean("隐私政策", R.drawable.text_24));
        menuList.add(new MenuBean("撤回隐私政策同意", R.drawable.restore_24));
        String token=MyApplication.getInstance().getToken();
        // A token that StringUtils.isEmpty rejects means nobody is signed in, so there is no
        // account to delete and position 4 never exists.
        if(!StringUtils.isEmpty(token)) {
            menuList.add(new MenuBean("注销账号", R.drawable.restore_24));
        }

        recyclerView = findViewById(R.id.recyclerView);
        menuAdapter = new MenuAdapter(this, R.layout.item_menu_list, menuList);

        DividerItemDecoration lineItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        Drawable linDrawable = ContextCompat.getDrawable(this, R.drawable.divider_light);
        Objects.requireNonNull(linDrawable);
        lineItemDecoration.setDrawable(linDrawable);
        recyclerView.addItemDecoration(lineItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(menuAdapter);
        menuAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(PrivacySettingsActivity.this, AppPermissionActivity.class);
                        // The receiving screen must read the same "permissions_list" key to get
                        // the five permissions.
                        intent.putExtra("permissions_list", getPermissionList());
                        startActivity(intent);
                        break;
                    case 1:
                        // The terms and policy rows open their pages through
                        // CommonUtils.openWebPage, with the row's own label as the page title.
                        CommonUtils.openWebPage(PrivacySettingsActivity.this, "用户协议", "https://www.contacts-app.example/app/contacts/yhxy.html");
                        break;
                    case 2:
                        CommonUtils.openWebPage(PrivacySettingsActivity.this, "隐私政策", "https://www.contacts-app.example/app/contacts/yszc.html");
                        break;
                    case 3:
                        startActivity(new Intent(PrivacySettingsActivity.this, PrivacyPolicyRevokeActivity.class));
                        break;
                    // Reachable only when the deletion row was added, that is, when a token
                    // existed as the menu was built.
                    case 4:
                        startActivity(new Intent(PrivacySettingsActivity.this, LogoutActivity.class));
                        break;
                }
            }
        });

    }
}
