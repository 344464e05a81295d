/*
 * Shows the device's contact groups in a list and lets the user open, create, rename or delete
 * them. Each onResume calls loadGroups, which checks read-contacts permission, sets the empty view
 * to loading and asks ContactsGroupsTask for the groups. The task's callback refills the groups
 * list that was handed to the adapter. Create, rename and delete each check write-contacts
 * permission, call the task, and on success either reload the whole list (create, rename) or
 * remove the single row (delete); without the permission they only request it. The extended FAB
 * opens the create dialog and shrinks or extends with the scroll direction.
 */
package com.velretix.contacts.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.velretix.contacts.R;
import com.velretix.contacts.main.activity.ContactsByGroupActivity;
import com.velretix.contacts.main.adapter.GroupAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.velretix.contacts.base.base.BaseFragment;
import com.velretix.contacts.base.bean.GroupInfo;
import com.velretix.contacts.base.contacts.ContactsGroupsTask;
import com.velretix.contacts.base.permission.PermissionInterceptor;
import com.velretix.contacts.base.permission.PermissionTextHelper;
import com.velretix.contacts.base.utils.StringUtils;
import com.velretix.contacts.base.view.CustomView;

public class GroupListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Cached across view recreation, so onCreateView inflates and wires the layout only the first
     * time and afterwards returns the same view with its adapter and listeners.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private GroupAdapter adapter;
    /**
     * Passed to the adapter at construction and changed in place by showGroups and onGroupDeleted,
     * so each change must be followed by an adapter notify. Row positions from clicks index
     * straight into this list.
     */
    private List<GroupInfo> groups = new ArrayList<>();
    /**
     * Created in initViews, which runs from onCreateView before onResume, so loadGroups always
     * finds it set.
     */
    private ContactsGroupsTask groupsTask;
    private ExtendedFloatingActionButton fab;
    /**
     * Mirrors the FAB state so shrink and extend are called once per direction change rather than
     * on every scroll event.
     */
    private boolean fabShrunk = false;
    /**
     * The adapter's empty view; loadGroups and showGroups switch it between loading, no-permission
     * and empty states while the list has no rows.
     */
    private CustomView emptyView;

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates; later calls skip initViews, so listeners and the adapter
        // are not added twice.
        if (rootView == null) {
            // 加载布局文件并进行初始化操作
            rootView = inflater.inflate(R.layout.fragment_group, container, false);
            initViews();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in other screens, or a permission granted
        // outside the app, show up on return.
        loadGroups();
    }

    private void initViews() {
        // Its action button requests read-contacts permission; a grant reloads the list through
        // requestPermission's callback.
        emptyView = new CustomView(getActivity(), "将通讯录分组后可群发短信");
        emptyView.setCustomViewClickListener(new CustomView.OnStatusClickListener() {
            @Override
            public void onActionClick(CustomView.ViewType viewType) {
                    requestPermission(PermissionLists.getReadContactsPermission());
            }
        });
        
        // 初始化 RecyclerView
        recyclerView = rootView.findViewById(R.id.recyclerView);
        adapter = new GroupAdapter(R.layout.item_group, groups);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // requireNonNull makes a missing divider drawable fail here with a NullPointerException
        // instead of later inside the decoration.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL);
        // 使用 ContextCompat.getDrawable 获取 Drawable 资源
        Drawable drawable = ContextCompat.getDrawable(requireActivity(), R.drawable.divider_light);
        // 设置到 DividerItemDecoration 中
        Objects.requireNonNull(drawable);
        itemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(itemDecoration);
        
        // Set before setAdapter; whenever groups is empty the adapter shows this view, so its
        // current view type decides what the user sees.
        adapter.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);
        // 设置点击事件监听
        adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // Dispatches by child view id: bt_delete and bt_rename open dialogs for this row,
                // and ll opens ContactsByGroupActivity with the group's id and name as the "id"
                // and "name" extras.
                int vid = view.getId();
                if (vid == R.id.bt_delete) {
                    showDeleteDialog(position);
                } else if (vid == R.id.bt_rename) {
                    showEditDialog(position);
                } else if (vid == R.id.ll) {
                    Intent intent = new Intent(getActivity(), ContactsByGroupActivity.class);
                    intent.putExtra("id", groups.get(position).getId());
                    intent.putExtra("name", groups.get(position).getName());
                    startActivity(intent);
                }
            }
        });
        groupsTask = new ContactsGroupsTask(getActivity());
        fab = rootView.findViewById(R.id.extended_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no existing group, so showEditDialog opens in create mode with an empty
                // field.
                showEditDialog(-1);  // 点击 FAB 弹出对话框
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 根据滚动方向决定是否缩小/扩展 FAB
                if (dy > 0 && !fabShrunk) {
                    fab.shrink();  // 向下滚动，缩小 FAB
                    fabShrunk = true;
                } else if (dy < 0 && fabShrunk) {
                    fab.extend();  // 向上滚动，扩展 FAB
                    fabShrunk = false;
                }
            }
        });
    }
    /**
     * Asks the task to create a group named name and receives the new id, -1 meaning failure;
     * without write-contacts permission it only requests it and the name is not kept.
     */
    public void createGroup(String name) {
        if (XXPermissions.isGrantedPermission(getActivity(), PermissionLists.getWriteContactsPermission())) {
            groupsTask.createGroup(name, id -> onGroupCreated(id));
        } else {
                requestPermission(PermissionLists.getWriteContactsPermission());
        }
    }
    /**
     * A successful create reloads the full list rather than inserting one row, so the new group
     * appears wherever fetchGroups places it.
     */
    private void onGroupCreated(Long id) {
        if (id != -1) {
            loadGroups();
        } else {
            showToast("创建通讯录群组失败");
        }
    }
    /**
     * Without read-contacts permission the groups list is left as it was and only the empty view's
     * state changes.
     */
    private void loadGroups() {
        if (XXPermissions.isGrantedPermission(getActivity(), PermissionLists.getReadContactsPermission())) {
            emptyView.setViewType(CustomView.ViewType.LOADING);
            groupsTask.fetchGroups(groupList -> showGroups(groupList));
        } else {
            // The permission text comes from the read-contacts permission name, so the
            // no-permission view can tell the user what to grant.
            emptyView.setPermissionText(PermissionTextHelper.getPermissionText(getActivity(), PermissionLists.getReadContactsPermission().getPermissionName()));
            emptyView.setViewType(CustomView.ViewType.NO_PERMISSION_VIEW);
        }
    }

    /**
     * Replaces the contents in place rather than assigning a new list, because the adapter was
     * built with this list object. An empty result turns the loading state into the empty state; a
     * non-empty one relies on notifyDataSetChanged to show the rows.
     */
    private void showGroups(List<GroupInfo> groupList) {
        groups.clear();
        groups.addAll(groupList);
        if (groups.size() == 0) {
            emptyView.setViewType(CustomView.ViewType.EMPTY_VIEW);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The position is captured when the dialog opens, and confirming passes that same index to
     * deleteGroup. The message tells the user only the group goes, not the contacts in it.
     */
    private void showDeleteDialog(int position) {
        GroupInfo group = groups.get(position);
        // 构造 AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("删除通讯录群组").setMessage("只会删除通讯录群组'" + group.getName() + "'，不会删除联系人本身")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteGroup(position);
                dialog.dismiss();
            }
        });
        // 显示对话框
        builder.show();
    }

    /**
     * Requests one permission through XXPermissions with PermissionInterceptor; in the result only
     * a granted read-contacts permission triggers loadGroups, and other grants lead to no further
     * call from this method.
     */
    private void requestPermission(IPermission permission) {
        XXPermissions.with(this)
                .permission(permission)
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {

                    @Override
                    public void onResult(@NonNull List<IPermission> grantedList, @NonNull List<IPermission> deniedList) {
                        if (grantedList.contains(PermissionLists.getReadContactsPermission())) {
                            loadGroups();
                        } else if (grantedList.contains(PermissionLists.getWriteContactsPermission())) {
                        }
                    }

                });
    }

    /**
     * Position -1 opens create mode; a row index prefills that group's current name and saves
     * through renameGroup. Input is cut to 16 characters and trimmed on save.
     */
    private void showEditDialog(int position) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_edittext, null);
        final EditText editText = dialogView.findViewById(R.id.et);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        GroupInfo group = null;
        if (position > -1) {
            group = groups.get(position);  // 获取要编辑的群组
            editText.setText(group.getName());  // 显示当前名称
        }
        editText.setHint("通讯录群组名称");
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        editText.setSingleLine(true);
        editText.setMaxLines(1);

        // 构造 AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView).setTitle(position == -1 ? "新建通讯录群组" : "修改通讯录群组");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }
        );
        // Effectively final copy for the anonymous listener; null selects create, otherwise rename
        // with this group's id.
        GroupInfo finalGroup = group;
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = editText.getText().toString().trim();
                if (finalGroup != null){
                    renameGroup(finalGroup.getId(),newName);
                } else {
                    createGroup(newName);
                }
            }
        });
        // 显示对话框
        Button button = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);
        if (StringUtils.isEmpty(editText.getText().toString().trim())){
            button.setEnabled(false);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whitespace-only input such as three spaces counts as empty, matching the trim
                // applied on save, so a blank name cannot be submitted.
                if (StringUtils.isEmpty(charSequence.toString().trim())) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Renames the group with groupId through the task when write-contacts is granted; otherwise
     * only requests the permission.
     */
    public void renameGroup(long groupId, String newName) {
        if (XXPermissions.isGrantedPermission(getActivity(), PermissionLists.getWriteContactsPermission())) {
            groupsTask.renameGroup(groupId, newName, result -> onGroupRenamed(result));
        } else {
                requestPermission(PermissionLists.getWriteContactsPermission());
        }
    }

    /**
     * A successful rename reloads the list so the row shows the new name; a failure only shows a
     * toast.
     */
    private void onGroupRenamed(Boolean result) {
        if (result) {
            loadGroups();
        } else {
            showToast("通讯录重命名失败");
        }
    }

    /**
     * The id is read from groups at call time, and the same position is captured for the callback
     * so that row is the one removed.
     */
    public void deleteGroup(int position) {
        if (XXPermissions.isGrantedPermission(getActivity(), PermissionLists.getWriteContactsPermission())) {
            long groupId = groups.get(position).getId();
            groupsTask.deleteGroup(groupId, result -> onGroupDeleted(position, result));
        } else {
                requestPermission(PermissionLists.getWriteContactsPermission());
        }
    }

    /**
     * On success removes just that row with notifyItemRemoved, which animates it out without a
     * reload; removing the last row switches the empty view to its empty state. A failure leaves
     * the list untouched.
     */
    private void onGroupDeleted(int position, Boolean result) {
        if (result) {
            groups.remove(position);
            adapter.notifyItemRemoved(position);
            if (groups.isEmpty()) {
                emptyView.setViewType(CustomView.ViewType.EMPTY_VIEW);
            }
        } else {
            showToast("通讯录删除失败");
        }
    }
}
