/*
 * Binds each VipDescBean as a perk row with its icon and its text, read through the getters it
 * inherits from ImgText.
 */
package com.velretix.contacts.base.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velretix.contacts.R;

import java.util.List;

import com.velretix.contacts.base.bean.VipDescBean;

public class VipDescAdapter extends BaseQuickAdapter<VipDescBean, BaseViewHolder> {

    public VipDescAdapter(Context ctx, int layoutResId, @Nullable List<VipDescBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, VipDescBean item) {
        // getImg is used as a drawable resource id.
        helper.setImageResource(R.id.iv_image, item.getImg());
        helper.setText(R.id.tv_title, item.getText());
    }
}
