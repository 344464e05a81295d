/*
 * Fetches the signed-in user's login device history and shows each device as a card with a
 * platform badge, a last-login time and an optional current-device tag. loadDevices posts a
 * request tagged with type 0. Results arrive through the BaseActivity callbacks onResponse and
 * onError, which act only on that tag. The shared deviceList is refilled in place and the adapter
 * is notified. An empty view is attached lazily on the first result of either kind, so it only
 * appears after loading has finished. The local device name is read once in onCreate and compared
 * inside convert.
 */
package com.velretix.contacts.user;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.BaseResult;
import com.velretix.contacts.base.bean.UserDeviceBinding;
import com.velretix.contacts.base.utils.DeviceInfoUtils;
import com.velretix.contacts.base.utils.StringUtils;
import com.velretix.contacts.base.utils.TimeFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private DeviceAdapter adapter;
    private final List<UserDeviceBinding> deviceList = new ArrayList<>();
    /**
     * Ensures the empty view is inflated and attached only once, even though ensureEmptyView runs
     * on every response and every error.
     */
    private boolean emptyViewShown = false;
    /**
     * Must be set before any binding happens. onCreate assigns it before initRecyclerView and
     * loadDevices.
     */
    private String currentDeviceName;

    public void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new DeviceAdapter(deviceList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 接口返回的是 UserDeviceBinding 列表，仅用于展示设备列表数据
     */
    private void loadDevices() {
        // The params map is empty, and the token is passed separately. The final 0 is the request
        // type that onResponse and onError filter on.
        HashMap<String, String> paramsMap = new HashMap<>();
        String token = MyApplication.getInstance().getToken();
        httpClient.post(paramsMap, "https://api.contacts.example:8085/api/user/getUserDeviceList", token, 0);
    }

    @Override
    public void onError(String response, int type) {
        super.onError(response, type);
        // On failure the list is not cleared. On the first load it is still empty, so the empty
        // view shows.
        if (type == 0) {
            ensureEmptyView();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResponse(String response, int type) {
        super.onResponse(response, type);
        // Ignores results for any request type other than the device-list call.
        if (type != 0) return;
        ensureEmptyView();
        // The list is cleared before parsing. A non-zero code or non-array data therefore leaves
        // the list empty and shows the empty view, not stale rows.
        deviceList.clear();
        BaseResult baseResult = JSON.parseObject(response, BaseResult.class);
        // Only code 0 with a JSON array in data counts as success. The array is serialized again
        // and parsed into typed UserDeviceBinding objects.
        if (baseResult != null && baseResult.getCode() == 0
                && baseResult.getData() instanceof JSONArray) {
            List<UserDeviceBinding> list = JSON.parseArray(
                    ((JSONArray) baseResult.getData()).toJSONString(), UserDeviceBinding.class);
            if (list != null && !list.isEmpty()) deviceList.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    private void ensureEmptyView() {
        if (emptyViewShown) return;
        emptyViewShown = true;
        View emptyView = LayoutInflater.from(this)
                .inflate(R.layout.view_empty_device_list, recyclerView, false);
        adapter.setEmptyView(emptyView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        initTitleBar("历史登录设备", true);
        currentDeviceName = DeviceInfoUtils.getDeviceName();
        initRecyclerView();
        loadDevices();
    }

    private class DeviceAdapter extends BaseQuickAdapter<UserDeviceBinding, BaseViewHolder> {
        DeviceAdapter(List<UserDeviceBinding> data) {
            super(R.layout.item_device_card, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, UserDeviceBinding item) {
            // Blank or null names show a placeholder label. This placeholder is also the value
            // compared against the current device name further down.
            String device = StringUtils.isEmpty(item.getDeviceName()) ? "未知设备" : item.getDeviceName();
            helper.setText(R.id.tv_name, device);

            String time = item.getLastLoginTime() == null ? "-" : TimeFormatUtils.formatDateTime(item.getLastLoginTime());
            helper.setText(R.id.tv_time, "上次登录：" + time);

            // A null platform becomes 0 and falls into the neutral branch. Value 1 is styled green
            // as Android, 2 blue as iOS, and any other value grey as unknown.
            int platform = item.getPlatform() == null ? 0 : item.getPlatform();
            View badge = helper.getView(R.id.fl_device_badge);
            ImageView icon = helper.getView(R.id.iv_device_icon);
            TextView tvPlatform = helper.getView(R.id.tv_platform);
            if (platform == 1) {
                badge.setBackgroundResource(R.drawable.bg_badge_green);
                int green = ContextCompat.getColor(DeviceListActivity.this, R.color.accentGreen);
                ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(green));
                tvPlatform.setText("Android");
                tvPlatform.setBackgroundResource(R.drawable.bg_badge_green);
                tvPlatform.setTextColor(green);
            } else if (platform == 2) {
                badge.setBackgroundResource(R.drawable.bg_badge_blue);
                int blue = ContextCompat.getColor(DeviceListActivity.this, R.color.accentBlue);
                ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(blue));
                tvPlatform.setText("iOS");
                tvPlatform.setBackgroundResource(R.drawable.bg_badge_blue);
                tvPlatform.setTextColor(blue);
            } else {
                badge.setBackgroundResource(R.drawable.bg_pill_neutral);
                int grey = ContextCompat.getColor(DeviceListActivity.this, R.color.textColorSecondary);
                ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(grey));
                tvPlatform.setText("未知");
                tvPlatform.setBackgroundResource(R.drawable.bg_pill_neutral);
                tvPlatform.setTextColor(grey);
            }

            TextView tvCurrentTag = helper.getView(R.id.tv_current_tag);
            // The current tag needs platform 1 and a case-insensitive match with the trimmed
            // display name. For example, a local name "Pixel 7" matches a row named " pixel 7 ".
            boolean isCurrent = (platform == 1)
                    && !StringUtils.isEmpty(currentDeviceName)
                    && currentDeviceName.equalsIgnoreCase(device.trim());
            tvCurrentTag.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        }
    }
}
