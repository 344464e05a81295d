/*
 * Home screen listing six fixed feature entries, each opening an import, export or delete screen
 * once a login token exists, plus a FAB that edits a saved nickname prefix. On first view creation
 * it builds the menu and, if a token exists, posts a user-info request whose reply comes back to
 * onResponse under request id 2. The photo-import entry asks for camera or gallery, checks the
 * matching permission, and forwards the chosen image paths to ScreeningNumberActivity. Click
 * positions are tied to the order in which initMenuItems adds entries, so the switch and that list
 * must change together.
 */
package com.velretix.contacts.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.LoginActivity;
import com.velretix.contacts.login.User;
import com.velretix.contacts.main.activity.BigImageActivity;
import com.velretix.contacts.main.activity.ContactsDeleteActivity;
import com.velretix.contacts.main.activity.ContactsExportActivity;
import com.velretix.contacts.main.activity.ContactsExportListActivity;
import com.velretix.contacts.main.activity.FileFormatActivity;
import com.velretix.contacts.main.activity.InputPhoneActivity;
import com.velretix.contacts.main.activity.ScreeningNumberActivity;
import com.velretix.contacts.main.adapter.HomeMenuAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import prefs.ScreeningPrefs;
import com.velretix.contacts.base.base.BaseFragment;
import com.velretix.contacts.base.bean.BaseResult;
import com.velretix.contacts.base.bean.HomeMenuBean;
import com.velretix.contacts.base.permission.PermissionInterceptor;
import com.velretix.contacts.base.utils.SpaceItemDecoration;
import com.velretix.contacts.base.utils.StringUtils;

public class HomeFragment extends BaseFragment {

    /**
     * Cached so the layout, menu and user-info request are set up once per fragment instance, not
     * on each view recreation.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private HomeMenuAdapter adapter;
    /**
     * Handed to the adapter and filled once by initMenuItems; adding to it again would duplicate
     * the entries.
     */
    private List<HomeMenuBean> menuItems = new ArrayList<>();
    private ExtendedFloatingActionButton fab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Guarding initMenuItems and fetchUserInfo with this check keeps the menu from growing and
        // the request from being resent when the view is recreated.
        if (rootView == null) {
            // 加载布局文件并进行初始化操作
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
            initViews();
            // Must run after initViews, because it calls notifyDataSetChanged on the adapter
            // created there.
            initMenuItems();
            fetchUserInfo();
        }
        return rootView;
    }

    private void initViews() {
        // 初始化 RecyclerView
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new HomeMenuAdapter(getActivity(), R.layout.item_home_menu, menuItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SpaceItemDecoration(20));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        // 设置点击事件监听
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // An empty token sends the user to LoginActivity and skips the feature, so every
                // entry requires login.
                if (StringUtils.isEmpty(MyApplication.getInstance().getToken())){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                // 处理点击事件
                switch (position) {
                    case 0:
                        startActivity(new Intent(getActivity(), FileFormatActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(getActivity(), InputPhoneActivity.class));
                        break;
                    case 2:
                        showPhotoSourceDialog();
                        break;
                    case 3:
                        startActivity(new Intent(getActivity(), ContactsExportActivity.class));
                        break;
                    case 4:
                        startActivity(new Intent(getActivity(), ContactsExportListActivity.class));
                        break;
                    case 5:
                        startActivity(new Intent(getActivity(), ContactsDeleteActivity.class));
                        break;
                    default:
                        break;
                }
            }
        });

        fab = rootView.findViewById(R.id.extended_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the menu entries, the FAB does not check the login token before opening
                // the dialog.
                showNicknamePrefixDialog();
            }
        });
    }

    /**
     * Builds the six entries in the order the click switch expects; each bean holds an icon, a
     * title and a subtitle.
     */
    private void initMenuItems() {
        menuItems.add(new HomeMenuBean(R.drawable.icon_person, "通讯录导入（文件）", "读取 EXCEL 或 TXT 批量导入通讯录"));
        menuItems.add(new HomeMenuBean(R.drawable.icon_export, "通讯录导入（粘贴）", "粘贴号码批量导入通讯录"));
        menuItems.add(new HomeMenuBean(R.drawable.icon_camera_home, "拍照导入", "识别照片中的号码导入通讯录"));
        menuItems.add(new HomeMenuBean(R.drawable.icon_person, "通讯录导出", "联系人导出为 EXCEL 或 VCF 文件"));
        menuItems.add(new HomeMenuBean(R.drawable.icon_export, "导出历史", "导出的文件另存备份或分享"));
        menuItems.add(new HomeMenuBean(R.drawable.icon_cloud, "通讯录删除", "根据昵称前缀批量删除"));
        adapter.notifyDataSetChanged();
    }

    /**
     * Prefills the stored prefix and limits input to 15 characters. Save is never disabled, so
     * trimming blank input such as two spaces stores an empty prefix. The neutral button opens
     * BigImageActivity.
     */
    private void showNicknamePrefixDialog() {
        String nicknamePrefix = ScreeningPrefs.getNicknamePrefix();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_edittext, null);
        final EditText editText = dialogView.findViewById(R.id.et);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(nicknamePrefix);
        editText.setHint("请输入昵称前缀");
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        editText.setSingleLine(true);
        editText.setMaxLines(1);

        // 构造 AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView).setTitle("昵称前缀");
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScreeningPrefs.setNicknamePrefix(editText.getText().toString().trim());
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setNeutralButton("了解昵称前缀", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), BigImageActivity.class);
                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Does nothing without a token; otherwise posts an empty parameter map with the token and tags
     * the request with id 2 so onResponse can match the reply.
     */
    private void fetchUserInfo() {
        String token = MyApplication.getInstance().getToken();
        if (StringUtils.isEmpty(token)){
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        httpClient.post(params, "https://api.contacts.example:8085/api/user/userInfo", token, 2);
    }

    /**
     * The base class sees every reply first. Only id 2 is acted on: code 0 binds the data into a
     * User and passes it to isUserValid, with a toast when that returns false; code -3 clears the
     * session and opens LoginActivity. Other codes are ignored.
     */
    @Override
    public void onResponse(final String response, int id) {
        super.onResponse(response, id);
        BaseResult baseResult = JSON.parseObject(response, BaseResult.class);
        if (id == 2) {
            if (baseResult.getCode() == 0) {
                // The data field is cast to JSONObject and re-serialised so fastjson can bind it
                // to the User class.
                User user = JSON.parseObject(((JSONObject) baseResult.getData()).toJSONString(), User.class);
                if (!MyApplication.getInstance().isUserValid(user)){
                    showToast("用户信息保存失败，请稍后重试");
                }
            } else if (baseResult.getCode() == -3) {
                MyApplication.getInstance().clearUserSession();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Item 0 is the camera and item 1 the gallery; each needs its own permission before its picker
     * opens.
     */
    private void showPhotoSourceDialog() {
        // 定义菜单选项
        String[] options = {"相机", "相册"};

        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // 相机
                        // With the permission granted the picker opens at once; otherwise
                        // requestMediaPermission asks for it and opens the matching picker on a
                        // grant.
                        if (XXPermissions.isGrantedPermission(getActivity(), PermissionLists.getCameraPermission())) {
                            openCamera();
                        } else {
                            requestMediaPermission(PermissionLists.getCameraPermission());
                        }
                        break;
                    case 1: // 相册
                        if (XXPermissions.isGrantedPermission(getActivity(), PermissionLists.getReadExternalStoragePermission())) {
                            openGallery();
                        } else {
                            requestMediaPermission(PermissionLists.getReadExternalStoragePermission());
                        }
                        break;
                }
            }
        });
        // 显示对话框
        builder.create().show();
    }

    /**
     * Opens the system gallery for images with multiple selection; the paths go to
     * ScreeningNumberActivity in the "imagePaths" extra, and a result with no usable paths or a
     * cancel does nothing.
     */
    public void openGallery() {
        // SelectMimeType.ofImage() 仅选择图片；ofVideo() 仅选择视频；ofAudio() 仅选择音频
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        java.util.ArrayList<String> paths = collectImagePaths(result);
                        if (paths.isEmpty()) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), ScreeningNumberActivity.class);
                        intent.putStringArrayListExtra("imagePaths", paths);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Takes a photo with the camera and forwards the resulting paths the same way as openGallery.
     */
    public void openCamera() {
        // SelectMimeType.ofImage() 仅使用相机拍照；ofVideo() 仅使用相机录制视频；ofAudio() 仅录取音频
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        java.util.ArrayList<String> paths = collectImagePaths(result);
                        if (paths.isEmpty()) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), ScreeningNumberActivity.class);
                        intent.putStringArrayListExtra("imagePaths", paths);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Prefers getRealPath and falls back to getAvailablePath; media with neither are dropped, so
     * three items where one lacks both give two paths. A null list gives an empty result, which
     * callers treat as nothing to open.
     */
    private java.util.ArrayList<String> collectImagePaths(List<LocalMedia> mediaList) {
        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        if (mediaList == null) {
            return paths;
        }
        for (LocalMedia m : mediaList) {
            String p = m.getRealPath();
            if (TextUtils.isEmpty(p)) {
                p = m.getAvailablePath();
            }
            if (!TextUtils.isEmpty(p)) {
                paths.add(p);
            }
        }
        return paths;
    }

    /**
     * The camera check comes first, so if both permissions appeared in grantedList the camera
     * would open; each call here requests a single permission, so normally the one granted decides
     * which picker opens.
     */
    private void requestMediaPermission(IPermission permission) {
        XXPermissions.with(this)
                .permission(permission)
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {
                    @Override
                    public void onResult(@NonNull List<IPermission> grantedList, @NonNull List<IPermission> deniedList) {
                        if (grantedList.contains(PermissionLists.getCameraPermission())) {
                            openCamera();
                        } else if (grantedList.contains(PermissionLists.getReadExternalStoragePermission())) {
                            openGallery();
                        }
                    }
                });
    }

}
