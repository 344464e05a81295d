/*
 * Shows home menu entries as rows with a title, a content line and an image. The image is loaded
 * through the ImageLoader helper using the context passed to the constructor.
 */
package com.velretix.contacts.main.adapter;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velretix.contacts.R;

import java.util.List;

import com.velretix.contacts.base.bean.HomeMenuBean;
import com.velretix.contacts.base.utils.ImageLoader;

public class HomeMenuAdapter extends BaseQuickAdapter<HomeMenuBean, BaseViewHolder> {

    /**
     * This context is kept only to pass to ImageLoader when each row is bound.
     */
    private Context context;

    public HomeMenuAdapter(Context ctx, int layoutResId, @Nullable List<HomeMenuBean> data) {
        super(layoutResId, data);
        this.context = ctx;
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeMenuBean item) {
        helper.setText(R.id.tv_title, item.getTitle());
        helper.setText(R.id.tv_content, item.getContent());

        ImageView imageView = helper.getView(R.id.iv_image);

        // The image is loaded again on every bind, so a recycled view receives the image of its
        // new item.
        ImageLoader.loadImage(context, item.getImage(), imageView, 0);

    }
}
