/*
 * Binds each Evaluation to a row of the given layout, showing its avatar, nickname and comment
 * text.
 */
package com.velretix.contacts.base.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velretix.contacts.R;

import java.util.List;

import com.velretix.contacts.base.bean.Evaluation;

public class EvaluationAdapter extends BaseQuickAdapter<Evaluation, BaseViewHolder> {

    public EvaluationAdapter(Context ctx, int layoutResId, @Nullable List<Evaluation> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Evaluation item) {
        // getAvatar goes to setImageResource, so it must hold a drawable resource id, not a URL or
        // file path.
        helper.setImageResource(R.id.iv_image, item.getAvatar());
        helper.setText(R.id.tv_title, item.getNickName());
        helper.setText(R.id.tv_content, item.getCommentText());
    }
}
