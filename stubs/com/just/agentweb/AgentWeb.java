// Stand-in for AgentWeb (not served by any registry here): a WebView with a progress bar above it, put into
// the given parent, with the calls the app makes on it.
package com.just.agentweb;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class AgentWeb {

    private final WebView webView;
    private final ProgressBar progressBar;

    private AgentWeb(Builder b) {
        progressBar = new ProgressBar(b.activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressTintList(ColorStateList.valueOf(b.indicatorColor));
        webView = new WebView(b.activity);
        // Only JavaScript is switched on here, while AgentWeb's default settings also turn on DOM
        // storage, so pages that rely on localStorage can behave differently under this stub.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient loads every link inside this view, whereas AgentWeb's own client
        // hands schemes such as tel: or intent: to other apps; here those links fail to load.
        webView.setWebViewClient(new WebViewClient());
        if (b.chromeClient != null) {
            webView.setWebChromeClient(b.chromeClient);
        }
        LinearLayout column = new LinearLayout(b.activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6));
        column.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        b.parent.addView(column, b.params);
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams params;
        private int indicatorColor;
        private WebChromeClient chromeClient;
        private String url;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams params) {
            this.parent = parent;
            this.params = params;
            return this;
        }

        public Builder useDefaultIndicator(int color) {
            this.indicatorColor = color;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient client) {
            this.chromeClient = client;
            return this;
        }

        public Builder createAgentWeb() {
            return this;
        }

        public Builder ready() {
            return this;
        }

        public AgentWeb go(String url) {
            AgentWeb web = new AgentWeb(this);
            if (url != null) {
                web.webView.loadUrl(url);
            }
            return web;
        }
    }

    public void clearWebCache() {
        webView.clearCache(true);
    }

    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }

    public IndicatorController getIndicatorController() {
        return new IndicatorController();
    }

    public class IndicatorController {
        public void setProgress(int progress) {
            progressBar.setProgress(progress);
            progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    public class WebLifeCycle {
        public void onResume() {
            webView.onResume();
        }

        public void onPause() {
            webView.onPause();
        }

        public void onDestroy() {
            webView.destroy();
        }
    }
}
