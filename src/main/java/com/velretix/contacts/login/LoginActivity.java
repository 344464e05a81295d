/*
 * Hosts three login fragments as tabs. The same fragment instances are swapped into the container
 * whenever the tab changes. A page that obtains a token calls requestUserInfo, which remembers the
 * token and asks the user-info endpoint through the inherited httpClient. onResponse handles only
 * that request's id and saves the token only once the reply has code 0 and the parsed user passes
 * isUserValid. It then posts a "login" event and closes.
 */
package com.velretix.contacts.login;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.BaseResult;
import com.velretix.contacts.base.bean.EventBusMsgBean;

/**
 * Hosts the login pages as tabs. A page that gets a token hands it to requestUserInfo, which keeps
 * the user and the token, tells the other screens and closes.
 */
public class LoginActivity extends BaseActivity {

    /**
     * The request id that marks the user-info reply among all the replies reaching the shared
     * onResponse.
     */
    private static final int USER_INFO = 100;
    /**
     * One instance per tab is created with the activity, so switching tabs re-adds the same
     * fragment object instead of a new one.
     */
    private final Fragment[] pages = {new PasswordLoginFragment(), new SmsLoginFragment(), new WeChatLoginFragment()};
    private String pendingToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initTitleBar("登录", true);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("密码登录"));
        tabs.addTab(tabs.newTab().setText("验证码登录"));
        tabs.addTab(tabs.newTab().setText("微信登录"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The listener is added after the tabs, so the first tab's automatic selection does not
        // call it. The first page has to be shown here.
        showPage(0);
    }

    private void showPage(int position) {
        // commitNow applies the swap at once instead of queueing it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, pages[position]).commitNow();
    }

    public void requestUserInfo(String token) {
        // The token is held until the reply arrives. A second call before then overwrites it, so
        // the latest token is the one saved.
        pendingToken = token;
        httpClient.post(new HashMap<>(), "/api/user/userInfo", token, USER_INFO);
    }

    @Override
    public void onResponse(String response, int id) {
        // The base class handles the response first. Replies to other requests then end here.
        super.onResponse(response, id);
        if (id != USER_INFO) {
            return;
        }
        BaseResult result = JSON.parseObject(response, BaseResult.class);
        if (result.getCode() != 0) {
            showToast(result.getMsg());
            return;
        }
        // data is re-serialized and parsed again so the JSON maps onto User's setters.
        User user = JSON.parseObject(((JSONObject) result.getData()).toJSONString(), User.class);
        // If the check fails, the token is not saved and the screen stays open so the user can
        // retry.
        if (!MyApplication.getInstance().isUserValid(user)) {
            showToast("用户信息保存失败，请稍后重试");
            return;
        }
        MyApplication.getInstance().saveToken(pendingToken);
        // Other screens learn of the login through this event rather than through a result from
        // this activity.
        EventBus.getDefault().post(new EventBusMsgBean("login"));
        finish();
    }
}
