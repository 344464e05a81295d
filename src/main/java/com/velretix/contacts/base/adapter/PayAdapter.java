/*
 * Binds each PayBean as a price option: its title, its current price, its original price struck
 * through, its description, and a checked or unchecked state.
 */
package com.velretix.contacts.base.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velretix.contacts.R;

import java.util.List;

import com.velretix.contacts.base.bean.PayBean;

public class PayAdapter extends BaseQuickAdapter<PayBean, BaseViewHolder> {

    public PayAdapter(Context ctx, int layoutResId, @Nullable List<PayBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, PayBean item) {
        helper.setText(R.id.tv_title, item.getTitle());
        helper.setText(R.id.tv_price, "¥" + item.getPriceDecimal());
        TextView original = helper.getView(R.id.tv_price_original);
        original.setText("¥" + item.getPriceOriginal());
        // OR-ing in the strike-through flag keeps the view's other paint flags. Setting it again
        // on every bind changes nothing once the flag is there.
        original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        helper.setText(R.id.tv_content, item.getContent());
        // The container's selected state and the check icon both follow isCheck. Both are set on
        // every bind, so a recycled row never keeps the previous item's selection.
        helper.getView(R.id.ll).setSelected(item.isCheck());
        helper.setImageResource(R.id.iv_check, item.isCheck() ? R.drawable.ic_checked : R.drawable.ic_unchecked);
    }
}
