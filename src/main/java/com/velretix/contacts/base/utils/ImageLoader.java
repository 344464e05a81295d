/*
 * Thin Glide wrappers that tie each load to the given context's lifecycle. loadImage rounds the
 * corners only for a positive radius. loadUrl always applies RoundedCorners and uses one resource
 * as both the placeholder and the error image. loadDrawable and loadResource do the same thing.
 */
package com.velretix.contacts.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * Loads images into views with Glide.
 */
public class ImageLoader {

    public static void loadImage(Context context, int resId, ImageView view, int radius) {
        // A zero or negative radius loads the resource without any transformation.
        if (radius > 0) {
            Glide.with(context).load(resId).transform(new RoundedCorners(radius)).into(view);
        } else {
            Glide.with(context).load(resId).into(view);
        }
    }

    public static void loadDrawable(Context context, int resId, ImageView view) {
        Glide.with(context).load(resId).into(view);
    }

    public static void loadUrl(Context context, String url, ImageView view, int radius, int placeholder) {
        // The same drawable shows while the URL loads and stays if the load fails.
        Glide.with(context).load(url).placeholder(placeholder).error(placeholder)
                .transform(new RoundedCorners(radius)).into(view);
    }

    public static void loadResource(Context context, int resId, ImageView view) {
        Glide.with(context).load(resId).into(view);
    }

    public static void loadBitmap(Context context, Bitmap bitmap, ImageView view) {
        Glide.with(context).load(bitmap).into(view);
    }
}
