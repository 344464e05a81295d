/*
 * Shows a web page inside this activity. onCreate reads the "title" and "url" extras from the
 * launching intent, builds an AgentWeb view inside the R.id.ll layout, and sets the toolbar title,
 * falling back to a fixed label when the title is empty. Both the toolbar navigation button and
 * key presses first try to go back in the page history, and only leave when there is nothing to go
 * back to. Pause, resume and destroy are passed on to AgentWeb's lifecycle, so agentWeb must exist
 * before any of them runs.
 */
package com.velretix.contacts.base.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.velretix.contacts.R;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.utils.StringUtils;

/**
 * <pre>
 *     desc   : 通用  webview
 * </pre>
 */

public class WebViewActivity extends BaseActivity {
    private LinearLayout container;
    private AgentWeb agentWeb;
    private String url;

    public void initWebView() {
        container = findViewById(R.id.ll);
        // Relies on url being set beforehand; onCreate assigns it from the intent first.
        agentWeb = AgentWeb
                .with(this)    //扔给哪个AgentWeb parent
                .setAgentWebParent(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//控件的父布局
                .useDefaultIndicator(getResources().getColor(R.color.colorPrimary))//使用默认进度条
                .setWebChromeClient(chromeClient)
                .createAgentWeb()//创建AgentWeb。
                .ready()
                .go(url);
        // The web cache is cleared right after loading of url has been started.
        agentWeb.clearWebCache();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        // The web view is built before the toolbar, so agentWeb exists before the navigation
        // listener below can use it.
        initWebView();
        initTitleBar(StringUtils.isEmpty(title) ? "详情" : title, true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back() returns true when AgentWeb moved back in the page history; only a false
                // result closes the activity.
                if (agentWeb.back()) {
                    return;
                }
                finish();
            }
        });
    }


    @Override
    protected void onDestroy() {
        agentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // AgentWeb gets the key first; true means it consumed the key, otherwise default activity
        // handling applies.
        if (agentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    /**
     * Initialized when the instance is constructed, before onCreate, so it is ready when
     * initWebView passes it in; load progress drives the default indicator.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            agentWeb.getIndicatorController().setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };
}
