/*
 * Shows the permissions passed in through the launching intent as a list of cards, each with an
 * icon, a purpose and a live on/off status. onCreate sets up the RecyclerView and adapter before
 * loading the list, because loading calls notifyDataSetChanged on the adapter. Tapping a card that
 * is not granted starts an XXPermissions request. Tapping a granted card opens the system
 * permission settings. The request callback and onResume both rebind every row, so the status
 * shown follows whatever the user changed.
 */
package com.velretix.contacts.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.base.IPermission;
import com.velretix.contacts.R;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.permission.PermissionInterceptor;
import com.velretix.contacts.base.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class AppPermissionActivity extends BaseActivity {

    public static final String EXTRA_PERMISSIONS_LIST = "permissions_list";

    private RecyclerView recyclerView;
    private PermissionAdapter adapter;
    /**
     * The adapter holds this same list instance, so it must be changed in place with clear and
     * addAll, never reassigned, or the adapter stops seeing updates.
     */
    private final List<IPermission> permissionList = new ArrayList<>();

    public void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new PermissionAdapter(permissionList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The lambda's adapter parameter shadows the field. The bounds check guards against a
        // stale position after the list changed.
        adapter.setOnItemClickListener((adapter, view, position) -> {
            if (position < 0 || position >= permissionList.size()) return;
            IPermission permission = permissionList.get(position);
            if (XXPermissions.isGrantedPermission(this, permission)) {
                // 已授权，跳系统设置让用户查看/改变
                XXPermissions.startPermissionActivity(this);
            } else {
                // 未授权，触发权限申请弹窗
                requestPermission(permission);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    private void loadPermissions() {
        // A missing extra yields null, and null is treated the same as an empty list. The elements
        // must be Parcelable IPermission objects.
        ArrayList<IPermission> list = getIntent().getParcelableArrayListExtra(EXTRA_PERMISSIONS_LIST);
        permissionList.clear();
        if (list != null && !list.isEmpty()) {
            permissionList.addAll(list);
        }
        // Runs even when the list ends up empty, so rows from an earlier load are cleared from the
        // screen.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_permission);
        initTitleBar("权限管理", true);
        // This has to run before loadPermissions, which dereferences the adapter.
        initRecyclerView();
        loadPermissions();
    }

    private void requestPermission(IPermission permission) {
        XXPermissions.with(this)
                .permission(permission)
                // 权限请求拦截
                .interceptor(new PermissionInterceptor())
                // 设置权限请求结果回调
                .request(new OnPermissionCallback() {
                    @Override
                    public void onResult(@NonNull List<IPermission> grantedList, @NonNull List<IPermission> deniedList) {
                        // Both the granted and the denied outcomes just rebind all rows, because
                        // convert reads the grant state again for each item.
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Rebinds when the screen returns, for example from the settings page opened on tap,
            // so status changes made there show up.
            adapter.notifyDataSetChanged();
        }
    }

    private class PermissionAdapter extends BaseQuickAdapter<IPermission, BaseViewHolder> {
        PermissionAdapter(List<IPermission> data) {
            super(R.layout.item_permission_card, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, IPermission item) {
            String name = item.getPermissionName();
            helper.setText(R.id.tv_name, PermissionUtils.getPermissionName2(name));
            helper.setText(R.id.tv_purpose, PermissionUtils.getPermissionPurpose2(name));

            View badge = helper.getView(R.id.fl_perm_badge);
            ImageView icon = helper.getView(R.id.iv_perm_icon);
            // The icon is chosen by substring, and CAMERA is checked first. For example,
            // READ_MEDIA_IMAGES contains MEDIA and gets the amber storage icon. Any other name,
            // including null, falls back to the blue contacts icon.
            if (name != null && name.contains("CAMERA")) {
                badge.setBackgroundResource(R.drawable.bg_badge_purple);
                icon.setImageResource(R.drawable.ic_perm_camera);
            } else if (name != null && (name.contains("STORAGE") || name.contains("MEDIA"))) {
                badge.setBackgroundResource(R.drawable.bg_badge_amber);
                icon.setImageResource(R.drawable.ic_perm_storage);
            } else {
                badge.setBackgroundResource(R.drawable.bg_badge_blue);
                icon.setImageResource(R.drawable.ic_perm_contacts);
            }

            // The grant state is queried on every bind rather than cached, which is why a plain
            // notifyDataSetChanged is enough to refresh it.
            boolean granted = item.isGrantedPermission(AppPermissionActivity.this);
            TextView tvStatus = helper.getView(R.id.tv_status);
            tvStatus.setText(granted ? "已开启" : "未开启");
            tvStatus.setBackgroundResource(granted ? R.drawable.bg_badge_green : R.drawable.bg_badge_red);
            tvStatus.setTextColor(ContextCompat.getColor(AppPermissionActivity.this,
                    granted ? R.color.accentGreen : R.color.accentRed));
        }
    }
}
