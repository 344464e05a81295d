/*
 * Binds each PaymentBean as a pay-method row with its icon, its name and a check icon.
 */
package com.velretix.contacts.base.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velretix.contacts.R;

import java.util.List;

import com.velretix.contacts.base.bean.PaymentBean;

public class PaymentAdapter extends BaseQuickAdapter<PaymentBean, BaseViewHolder> {

    public PaymentAdapter(Context ctx, int layoutResId, @Nullable List<PaymentBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, PaymentBean item) {
        helper.setImageResource(R.id.iv_image, item.getIcon());
        helper.setText(R.id.tv_title, item.getName());
        // The check icon is set in both branches, so a recycled row shows the current item's
        // choice rather than that of the last item bound to it.
        helper.setImageResource(R.id.iv_check, item.isCheck() ? R.drawable.ic_checked : R.drawable.ic_unchecked);
    }
}
