/*
 * Binds MenuBean rows: the title and the right-hand text go in as plain text, and the icon is
 * loaded through ImageLoader, which is why the context is kept.
 */
package com.velretix.contacts.base.adapter;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velretix.contacts.R;

import java.util.List;

import com.velretix.contacts.base.bean.MenuBean;
import com.velretix.contacts.base.utils.ImageLoader;

public class MenuAdapter extends BaseQuickAdapter<MenuBean, BaseViewHolder> {

    /**
     * Used only as the loading context that ImageLoader receives.
     */
    private Context context;

    public MenuAdapter(Context ctx, int layoutResId, @Nullable List<MenuBean> data) {
        super(layoutResId, data);
        this.context = ctx;
    }

    @Override
    protected void convert(BaseViewHolder helper, MenuBean item) {
        helper.setText(R.id.tv_title, item.getTitle());
        helper.setText(R.id.tv_content, item.getText());
        ImageView imageView = helper.getView(R.id.iv_image);
        // The icon's resource id and the target view go to ImageLoader; the last argument is
        // passed through as given.
        ImageLoader.loadImage(context, item.getIcon(), imageView, 0);
    }
}
