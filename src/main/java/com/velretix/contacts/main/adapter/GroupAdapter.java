/*
 * Shows each group with its name and contact count inside a swipe-menu row. The rename and delete
 * buttons and the row itself are reported as child clicks, and a long press opens the swipe menu.
 */
package com.velretix.contacts.main.adapter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.velretix.contacts.R;

import java.util.List;

import com.velretix.contacts.base.bean.GroupInfo;

public class GroupAdapter extends BaseQuickAdapter<GroupInfo, BaseViewHolder> {
    public GroupAdapter(int layoutResId, @Nullable List<GroupInfo> data) {
        super(layoutResId, data);
        // The row and its two menu buttons all reach the owner's child-click listener, which tells
        // them apart by view id.
        addChildClickViewIds(R.id.ll,R.id.bt_rename, R.id.bt_delete);
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupInfo item) {
        helper.setText(R.id.tv_title, item.getName());
        // The count is shown with a fixed suffix.
        helper.setText(R.id.tv_num, item.getContactsCount() + "位");

        LinearLayout llRoot = helper.getView(R.id.ll);
        SwipeMenuLayout swipeMenuLayout = helper.getView(R.id.sm);
        llRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                swipeMenuLayout.smoothExpand();
                return true;
            }
        });

    }
}
