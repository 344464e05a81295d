/*
 * Shows one drawable as a full-width image. onCreate sets the layout and title bar, then initViews
 * loads the drawable with Glide and resizes the ImageView to the screen width while keeping the
 * image's aspect ratio. click(View) closes the activity, and the onClick override does nothing.
 */
package com.velretix.contacts.main.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.button.MaterialButton;
import com.velretix.contacts.R;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.utils.ScreenUtils;

public class BigImageActivity extends BaseActivity {

    /**
     * Left empty, because closing goes through click.
     */
    @Override
    public void onClick(View v) {
    }

    MaterialButton closeButton;
    ImageView imageView;

    public void click(View view) {
        finish();
    }



    @Override
    public void initViews() {
        closeButton = findViewById(R.id.mb);
        imageView = findViewById(R.id.iv);

        // skipMemoryCache(false) keeps Glide's memory cache in use for this load.
        Glide.with(this).load(R.drawable.qianzhui)
                .skipMemoryCache(false)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        imageView.setImageDrawable(resource);

                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

                        // 按屏幕宽度等比缩放图片
                        double ratio = (double) resource.getIntrinsicHeight() / (double) resource.getIntrinsicWidth();

                        int width = ScreenUtils.getScreenWidth(BigImageActivity.this);
                        // The cast truncates, so the height can be up to one pixel short of the
                        // exact value.
                        int height = (int) (width * ratio);
                        layoutParams.width = width;
                        layoutParams.height = height;
                        imageView.setLayoutParams(layoutParams);
                    }
                });
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById calls would otherwise return
        // null.
        setContentView(R.layout.activity_big_image);

        initTitleBar("什么是昵称前缀", true);
        initViews();
    }
}
