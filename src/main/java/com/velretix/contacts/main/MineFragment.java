/*
 * Shows the user's profile card, a toolbar logout action and a fixed five-entry menu, and redraws
 * the card whenever login state changes. onCreateView inflates the layout once and builds the
 * views and menu, then the toolbar, then fills the card. The cached rootView makes later calls
 * return the same view without repeating that setup. refreshUserInfo reads the token and User from
 * MyApplication and runs again on onVisible and on "vip", "login" and "logout" EventBus messages.
 * The logout dialog clears the session and posts "logout", which this same subscriber receives to
 * redraw the card and show a toast. An empty token blocks the first two menu entries and the
 * header clicks by sending the user to LoginActivity instead.
 */
package com.velretix.contacts.main;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.LoginActivity;
import com.velretix.contacts.login.User;
import com.velretix.contacts.pay.PayActivity;
import com.velretix.contacts.user.AboutAppActivity;
import com.velretix.contacts.user.ChangePersonalDetailsActivity;
import com.velretix.contacts.user.OrderActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.velretix.contacts.base.adapter.MenuAdapter;
import com.velretix.contacts.base.base.BaseFragment;
import com.velretix.contacts.base.bean.EventBusMsgBean;
import com.velretix.contacts.base.bean.MenuBean;
import com.velretix.contacts.base.utils.ImageLoader;
import com.velretix.contacts.base.utils.AppStoreUtils;
import com.velretix.contacts.base.utils.CommonUtils;
import com.velretix.contacts.base.utils.StringUtils;

/**
 * 我的
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {
    private ImageView headImage;
    private TextView usernameText;
    private TextView phoneText;
    private TextView dateText;
    private LinearLayout loginLayout;
    private RecyclerView recyclerView;
    private MenuAdapter menuAdapter;
    private View rootView;
    /**
     * initViews adds the entries, and their order fixes positions 0 through 4, which the item
     * click switch relies on.
     */
    private List<MenuBean> menuItems = new ArrayList<>();
    private Toolbar toolbar;

    /**
     * Set by initToolbar. refreshUserInfo dereferences it, so the toolbar must be built before the
     * first refresh.
     */
    private MenuItem exitMenuItem;

    /**
     * Checked only when the stored user's isVip is exactly 1, and cleared when logged out.
     */
    private CheckBox vipCheckBox;


    /**
     * Chooses the logged-out or logged-in card by whether the token is empty, then sets the
     * avatar, name, subtitle, expiry line, logout action and VIP box. Image loads are skipped when
     * there is no activity or it is finishing, but the text updates still run.
     */
    private void refreshUserInfo() {
        if (StringUtils.isEmpty(MyApplication.getInstance().getToken())) {   // 未登录
            // 未登录图片
            if (getActivity() != null && !getActivity().isFinishing()) {
                ImageLoader.loadDrawable(getActivity(),
                        R.drawable.ic_head_default,
                        headImage);
            }
            // Logged out: every part of the card is reset, including hiding the expiry line and
            // the logout action.
            usernameText.setText("未登录");
            phoneText.setText("Hi,欢迎您");

            dateText.setVisibility(View.GONE);
            exitMenuItem.setVisible(false);
            vipCheckBox.setChecked(false);
        } else {
            // Logged in: every field comes from the cached User, which must be non-null whenever a
            // token exists.
            User user = MyApplication.getInstance().getUser();
            String headUrl = user.getAvatar();
            String gender = user.getSex();  // "1" 或 "男" 表示男性
            String phone = user.getMobileNumber();
            String nickName = user.getNickName();
            String expirationDate = user.getExpirationDate();
            String loginType = user.getLoginType();
            int isVip = user.getIsVip();
            // An isVip of 1 checks the box, and 0 or any other value clears it.
            vipCheckBox.setChecked(isVip == 1);
            // 已经登录
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Without an avatar URL a gendered default is used. "1" or the male marker picks
                // head_men, and anything else, null included, picks head_women.
                if (StringUtils.isEmpty(headUrl)) {
                    // 设置默认图片
                    if ("1".equals(gender) || "男".equals(gender)) {
                        ImageLoader.loadDrawable(getActivity(),
                                R.drawable.head_men,
                                headImage);
                    } else {
                        ImageLoader.loadDrawable(getActivity(),
                                R.drawable.head_women,
                                headImage);
                    }
                } else {
                    ImageLoader.loadUrl(getActivity(),
                            headUrl,
                            headImage,
                            40,
                            R.drawable.ic_head_default);
                }

            }

            usernameText.setText(nickName);

            exitMenuItem.setVisible(true);

            // A phone number takes priority over the login type. For example, a user with both a
            // phone and a third-party login type sees the formatted number.
            if (!StringUtils.isEmpty(phone)) {
                phoneText.setText(StringUtils.formatPhoneNumber(phone));
            } else {
                // String.valueOf turns a null loginType into "null", so the switch matches no case
                // instead of throwing. For unmatched types, phoneText keeps whatever it showed
                // before.
                switch (String.valueOf(loginType)) {
                    case "weChat":  // 微信登录
                        phoneText.setText("微信用户");
                        break;
                    case "qq":  // QQ登录
                        phoneText.setText("QQ用户");
                        break;
                }
            }

            // The expiry line is only made visible here. Only the logged-out branch hides it.
            if (!StringUtils.isEmpty(expirationDate)) {
                dateText.setText("有效期至" + expirationDate);
                dateText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates the exit menu and keeps its action so refreshUserInfo can show it only while logged
     * in.
     */
    private void initToolbar() {
        toolbar = rootView.findViewById(R.id.toolbar);

        toolbar.setTitleTextColor(getResources().getColor(R.color.textColorPrimary));
        toolbar.inflateMenu(R.menu.exit);
        // 获取菜单项对象
        exitMenuItem = toolbar.getMenu().findItem(R.id.action_exit);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_exit) {
                    showLogoutDialog();
                }
                // Returns true for every item, so each click is reported as handled even when its
                // id is not the exit action.
                return true;
            }
        });
    }

    /**
     * Only the positive button ends the session, and the cancel button just closes the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage("确定要退出登录吗？");
        builder.setPositiveButton("退出登录", (dialog, which) -> {
            // The session is cleared before the event is posted, so the refresh that "logout"
            // triggers already sees an empty token and draws the logged-out card.
            MyApplication.getInstance().clearUserSession();
            // 用户退出登录时的逻辑
            EventBus.getDefault().post(new EventBusMsgBean("logout", 0));
            dialog.dismiss();
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.show();
    }


    /**
     * Refreshes each time the fragment becomes visible, so user data changed elsewhere appears
     * without needing an event.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        refreshUserInfo();
    }

    /**
     * Binds the card views, routes header clicks to onClick and builds the five-entry menu list.
     */
    public void initViews() {
        phoneText = rootView.findViewById(R.id.tv_phone);
        headImage = rootView.findViewById(R.id.iv_head);
        loginLayout = rootView.findViewById(R.id.ll_login);
        usernameText = rootView.findViewById(R.id.tv_username);
        dateText = rootView.findViewById(R.id.tv_date);
        vipCheckBox = rootView.findViewById(R.id.cb_vip);

        headImage.setOnClickListener(this);
        loginLayout.setOnClickListener(this);

        // Shown as the trailing text of the about entry. For example, version name 2.3.1 becomes
        // "v2.3.1".
        String versionName = "v" + CommonUtils.getVersionName(getActivity());

        menuItems.add(new MenuBean("会员中心", R.drawable.shopping_bag_24));
        menuItems.add(new MenuBean("我的订单", R.drawable.list_24));
        menuItems.add(new MenuBean("联系客服", R.drawable.email_24));
        menuItems.add(new MenuBean("好评鼓励", R.drawable.thumb_up_24));
        menuItems.add(new MenuBean("关于APP", R.drawable.help_24, versionName));

        menuAdapter = new MenuAdapter(requireActivity(), R.layout.item_menu_list, menuItems);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(requireActivity(), R.drawable.divider_light);
        // requireNonNull makes a missing divider drawable fail here with a NullPointerException
        // rather than later inside the decoration.
        dividerItemDecoration.setDrawable(Objects.requireNonNull(divider));

        recyclerView.addItemDecoration(dividerItemDecoration);
        // Turns off the list's own nested scrolling.
        recyclerView.setNestedScrollingEnabled(false);

        recyclerView.setAdapter(menuAdapter);

        menuAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // 会员中心和我的订单需要先登录
                if (StringUtils.isEmpty(MyApplication.getInstance().getToken()) &&
                        position <= 1) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return;
                }

                // The cases follow the order in which entries were added above. Reordering that
                // list without updating these cases opens the wrong screen.
                switch (position) {
                    case 0:
                        startActivity(new Intent(getActivity(), PayActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(getActivity(), OrderActivity.class));
                        break;
                    case 2:
                        String url = "https://www.support.example/app/service/service.html";
                        // The support page is passed to CommonUtils with the same title as the
                        // menu entry.
                        CommonUtils.openWebPage(getActivity(), "联系客服", url);
                        break;
                    case 3:
                        // Passes this app's own package name to AppStoreUtils.
                        AppStoreUtils.openMarket(getActivity(), requireActivity().getPackageName());
                        break;
                    case 4:
                        startActivity(new Intent(getActivity(), AboutAppActivity.class));
                        break;
                }
            }
        });
    }

    /**
     * Any header click while logged out goes to LoginActivity, whichever view was tapped. When
     * logged in, the listed ids open the personal details editor.
     */
    @Override
    public void onClick(View view) {
        if (StringUtils.isEmpty(MyApplication.getInstance().getToken())) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }
        int id = view.getId();
        if (id == R.id.iv_head || id == R.id.ll_login || id == R.id.tv_username) {
            startActivity(new Intent(getActivity(), ChangePersonalDetailsActivity.class));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is cached across calls, so registration and setup run only for the first view.
        // Registering the same subscriber twice with EventBus would throw.
        if (rootView == null) {
            EventBus.getDefault().register(this);
            rootView = inflater.inflate(R.layout.fragment_mine, container, false);

            initViews();
            // initToolbar must run before refreshUserInfo, because the refresh sets the visibility
            // of exitMenuItem.
            initToolbar();
            refreshUserInfo();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single registration made when the cached view was first created.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so it can update views directly. "vip", "login" and "logout" all
     * redraw the card, and only "logout" also shows a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMsgBean msg) {
        if (msg.getType().equals("vip")) {
            refreshUserInfo();
        }
        if (msg.getType().equals("login")) {
            refreshUserInfo();
        } else if (msg.getType().equals("logout")) {
            refreshUserInfo();
            showToast("已退出账号");
        }
    }
}
