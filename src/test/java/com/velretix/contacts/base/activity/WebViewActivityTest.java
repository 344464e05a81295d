package com.velretix.contacts.base.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void openWebPageShowsTitleAndUrl() {
        BaseActivity from = Robolectric.buildActivity(BaseActivity.class).setup().get();
        CommonUtils.openWebPage(from, "联系客服", "https://www.support.example/app/service/service.html");
        Intent intent = shadowOf(from).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("联系客服", web.getSupportActionBar().getTitle().toString());
        assertEquals("https://www.support.example/app/service/service.html",
                shadowOf((android.webkit.WebView) findWebView(web.findViewById(com.velretix.contacts.R.id.ll))).getLastLoadedUrl());
    }

    private static android.view.View findWebView(android.view.View v) {
        if (v instanceof android.webkit.WebView) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View found = findWebView(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
