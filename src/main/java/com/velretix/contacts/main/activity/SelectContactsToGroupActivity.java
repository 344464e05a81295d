/*
 * Lets the user pick contacts that belong to no group and add them to the group whose id arrives
 * in the launching intent. onCreate reads that id, builds the query and group tasks, wires the
 * views, then calls loadContacts. loadContacts fills the contacts list that the adapter also
 * displays, and it re-runs whenever the search keyword changes or read permission is granted. Taps
 * and the radio buttons change the adapter's selection, and each change refreshes the add button.
 * The add button writes the selection to the group once write permission is held, then returns
 * RESULT_OK and closes.
 */
package com.velretix.contacts.main.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.android.material.button.MaterialButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.velretix.contacts.R;
import com.velretix.contacts.main.adapter.ContactsSelectAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.ContactsGroupsTask;
import com.velretix.contacts.base.contacts.ContactsQueryTask;
import com.velretix.contacts.base.permission.PermissionTextHelper;
import com.velretix.contacts.base.permission.PermissionInterceptor;
import com.velretix.contacts.base.view.CustomView;
import com.velretix.contacts.base.view.SideGameBar;

public class SelectContactsToGroupActivity extends BaseActivity {


    private SideGameBar sideBar;

    private RecyclerView recyclerView;

    private ContactsSelectAdapter adapter;

    private LinearLayoutManager layoutManager;

    private List<ContactInfo> contacts = new ArrayList<>();

    private TextView sideBarText;

    private ContactsQueryTask queryTask;

    private CustomView customView;

    private String keyword = "";

    private MaterialButton addButton;

    private long groupId;

    private ContactsGroupsTask groupsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contacts_to_group);

        // A missing extra yields 0, and that value is passed unchanged to addContactsToGroup.
        groupId = getIntent().getLongExtra("groupId", 0);

        queryTask = new ContactsQueryTask(this);
        groupsTask = new ContactsGroupsTask(this);
        initTitleBar("选择联系人", true);
        // initViews must run before loadContacts, because loadContacts uses the adapter and
        // customView that it creates.
        initViews();
        loadContacts();
    }


    @Override
    public void initViews() {
        // This view is the adapter's empty view and switches between loading, empty and
        // no-permission states. Its action button asks for read permission, and a grant reloads
        // the list through the permission callback.
        customView = new CustomView(this);
        customView.setCustomViewClickListener(new CustomView.OnStatusClickListener() {
            @Override
            public void onActionClick(CustomView.ViewType customViewType) {
                requestPermission(PermissionLists.getReadContactsPermission());
            }
        });

        sideBar = findViewById(R.id.sc_game);
        sideBarText = findViewById(R.id.tv_game);
        recyclerView = findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives the same contacts list, so loadContacts changes that list in place
        // and then notifies the adapter.
        adapter = new ContactsSelectAdapter(R.layout.item_contacts_multi_select, contacts);
        adapter.setEmptyView(customView);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.divider_light);
        // A missing drawable fails here with a NullPointerException instead of reaching
        // setDrawable as null.
        Objects.requireNonNull(drawable);
        itemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // The outer field is named explicitly because the listener's parameter shadows it.
                // The button label is refreshed after every toggle.
                SelectContactsToGroupActivity.this.adapter.toggleSelection(position);
                updateAddButton();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This keeps the side bar letter in step with the top visible row. The checks skip
                // the -1 returned when no row is laid out and the empty view's row.
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                if (firstVisibleItemPosition >= 0 && firstVisibleItemPosition < contacts.size()) {
                    String firstLetter = contacts.get(firstVisibleItemPosition).getFirstLetter();
                    sideBar.setSelect(firstLetter);
                    sideBar.invalidate();
                }
            }
        });

        sideBar.setTextView(sideBarText);
        sideBar.setOnChangeLis(new SideGameBar.OnLetterChangeListener() {
            @Override
            public void onLetterSelected(String s) {
                //该字母首次出现的位置
                int position = findLetterPosition(s);
                if (position != -1) {
                    // scrollToPosition only brings the row into view, so the row need not end up
                    // at the top.
                    recyclerView.scrollToPosition(position);
                }
            }

            @Override
            public void onTouchStateChanged(boolean isTouching) {
            }
        });

        addButton = findViewById(R.id.mb_add);
        // The activity is the click listener, and onClick routes this button by its id.
        addButton.setOnClickListener(this);

        RadioGroup rg = findViewById(R.id.radioGroup);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id only picks a preset. For example, with 80 contacts,
                // radioButton100 falls through select to selectAll and marks all 80, while with
                // 250 contacts it marks rows 0 to 99 in sorted order.
                switch (checkedId) {
                    case R.id.radioButtonAll:
                        adapter.selectAll(true);
                        updateAddButton();
                        break;
                    case R.id.radioButton100:
                        adapter.select(100);
                        updateAddButton();
                        break;
                    case R.id.radioButton50:
                        adapter.select(50);
                        updateAddButton();
                        break;

                }
            }
        });


    }

    /**
     * Returns the first index whose first letter equals the given string exactly, or -1 when
     * nothing matches or the list is empty.
     */
    private int findLetterPosition(String character) {
        for (int x = 0; x < contacts.size(); x++) {
            ContactInfo contactInfo = contacts.get(x);
            if (contactInfo.getFirstLetter().equals(character)) {
                return x;
            }
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mb_add) {
            addSelectedContacts();
        }
    }

    private void addSelectedContacts() {
        // Without write permission this only requests it. The permission callback calls this
        // method again on a grant, so the user's click still completes.
        if (XXPermissions.isGrantedPermission(this, PermissionLists.getWriteContactsPermission())) {
            showLoading("正在添加，请稍等...");
            // The selection is taken by position at this moment, so the list must not change
            // before the call.
            List<ContactInfo> selectedItems = adapter.getSelectedItems();
            // The count that the task reports is shown in the toast by onAddFinished, which also
            // closes the loading dialog.
            groupsTask.addContactsToGroup(groupId, selectedItems, count -> {
                onAddFinished(count);
            });
        }else {
            requestPermission(PermissionLists.getWriteContactsPermission());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The cast requires the menu's search item to use the AppCompat SearchView as its action
        // view; otherwise it throws ClassCastException.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setHint("请输入昵称前缀或关键词");

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Closing search drops the keyword and reloads the unfiltered list. Returning false keeps
        // SearchView's default close behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                keyword = "";
                loadContacts();
                return false;
            }
        });

        // Filtering happens only on submit. onQueryTextChange does nothing, so typing alone never
        // reloads.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                keyword = query;
                loadContacts();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }

    private void requestPermission(IPermission permissions) {
        // Both read and write requests share this callback. It therefore checks which permission
        // is in the granted list and resumes the matching action; a denial leaves the screen as it
        // was.
        XXPermissions.with(this)
                .permission(permissions)
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {

                    @Override
                    public void onResult(@NonNull List<IPermission> grantedList, @NonNull List<IPermission> deniedList) {

                        if (grantedList.contains(PermissionLists.getReadContactsPermission())) {
                            loadContacts();
                        }

                        if (grantedList.contains(PermissionLists.getWriteContactsPermission())) {
                            addSelectedContacts();
                        }

                    }
                });
    }

    private void onAddFinished(Integer count) {
        hideLoading();
        showToast("成功添加 "+count+" 个联系人到群组");
        // RESULT_OK tells the caller that contacts were added, so it can refresh its group data.
        setResult(RESULT_OK);
        finish();
    }

    private void loadContacts() {
        if (XXPermissions.isGrantedPermission(this, PermissionLists.getReadContactsPermission())) {
            // The list is emptied and the adapter notified before the query starts, so old rows
            // disappear and the empty view can show LOADING. updateData sets the keyword used for
            // highlighting.
            contacts.clear();
            adapter.updateData(keyword);
            adapter.notifyDataSetChanged();
            customView.setViewType(CustomView.ViewType.LOADING);
            queryTask.getUngroupedContacts(keyword, new ContactsQueryTask.ContactsFetchCallback() {
                @Override
                public void onContactsFetched(List<ContactInfo> contactInfos) {
                    // A result replaces the list, so one of an earlier search that also arrives is not added twice.
                    SelectContactsToGroupActivity.this.contacts.clear();
                    SelectContactsToGroupActivity.this.contacts.addAll(contactInfos);
                    // Selections are stored by position, so they are cleared because they would
                    // point at rows of the old list.
                    SelectContactsToGroupActivity.this.adapter.clearSelections();
                    if (SelectContactsToGroupActivity.this.contacts.size() == 0) {
                        customView.setViewType(CustomView.ViewType.EMPTY_VIEW);
                    } else {
                        // The list is sorted only when it is non-empty. This sorted order is what
                        // findLetterPosition and the adapter's letter headers read.
                        Collections.sort(SelectContactsToGroupActivity.this.contacts);
                    }
                    SelectContactsToGroupActivity.this.adapter.notifyDataSetChanged();
                    // After a reload nothing is selected, so the button reads zero and is
                    // disabled.
                    updateAddButton();
                }
            });
        } else {
            // The no-permission view shows why access is needed, and its action button leads to
            // requestPermission.
            customView.setPermissionText(PermissionTextHelper.getPermissionText(this, PermissionLists.getReadContactsPermission().getPermissionName()));
            customView.setViewType(CustomView.ViewType.NO_PERMISSION_VIEW);
        }
    }

    private void updateAddButton() {
        int size = adapter.getSelectedItemCount();
        addButton.setText("添加（" + size + "人）");
        // The button is disabled at zero, so addSelectedContacts never runs with an empty
        // selection from a click.
        if (size == 0) {
            addButton.setEnabled(false);
        } else {
            addButton.setEnabled(true);
        }
    }


}
