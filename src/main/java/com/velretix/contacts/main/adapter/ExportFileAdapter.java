/*
 * Lists export records as rows showing a file name and a formatted creation time. The delete and
 * share icons are reported to whatever child-click listener the owner sets.
 */
package com.velretix.contacts.main.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velretix.contacts.R;
import com.velretix.contacts.main.room.ExportFileRecord;

import java.util.List;

import com.velretix.contacts.base.utils.TimeUtils;

public class ExportFileAdapter extends BaseQuickAdapter<ExportFileRecord, BaseViewHolder> {
    public ExportFileAdapter(int layoutResId, @Nullable List<ExportFileRecord> data) {
        super(layoutResId, data);
        // Registering these ids makes taps on them reach the adapter's child-click listener
        // instead of acting as row clicks.
        addChildClickViewIds(R.id.iv_delete,R.id.iv_share);
    }

    @Override
    protected void convert(BaseViewHolder helper, ExportFileRecord item) {
        helper.setText(R.id.tv_title, item.getFileName());
        helper.setText(R.id.tv_time, TimeUtils.formatTime(item.getCreateTime()));
    }
}
