/*
 * Binds each OrderBean to a row with its title, paid price, order number and creation time.
 */
package com.velretix.contacts.base.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velretix.contacts.R;

import java.util.List;

import com.velretix.contacts.base.bean.OrderBean;

public class OrderAdapter extends BaseQuickAdapter<OrderBean, BaseViewHolder> {

    public OrderAdapter(Context ctx, int layoutResId, @Nullable List<OrderBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, OrderBean item) {
        helper.setText(R.id.tv_title, item.getTitle());
        // The BigDecimal is joined through its toString, so its stored scale shows: a payPrice of
        // 9.90 appears as ¥9.90, not ¥9.9.
        helper.setText(R.id.tv_price, "¥" + item.getPayPrice());
        // The order id follows a fixed label that reads "order number".
        helper.setText(R.id.tv_content, "订单号：" + item.getOrderId());
        helper.setText(R.id.tv_time, item.getCreateTime());
    }
}
