/*
 * Shows the signed-in user's account details, taken from the user held by MyApplication, and lets
 * the nickname field and a sex picker change on screen. onCreate registers with EventBus, inflates
 * the layout, looks up views in initViews and only then fills them, because loadUserInfo writes
 * into the views that initViews finds. A reply to request code 1 with result code 0 posts a
 * "userInfoChange" event and closes the screen; the server message is toasted in either case.
 * Registration is undone in onDestroy so the destroyed activity stops getting events.
 */
package com.velretix.contacts.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.BaseResult;
import com.velretix.contacts.base.bean.EventBusMsgBean;
import com.velretix.contacts.base.utils.StringUtils;

public class ChangePersonalDetailsActivity extends BaseActivity implements View.OnClickListener {

    private EditText nickNameInput;
    private TextView sexText;
    private String[] sexOptions = {"男", "女"};
    private String selectedSex;
    private TextView expirationText;
    private RelativeLayout startTimeLayout;
    private RelativeLayout sexLayout;
    private TextView phoneText;

    /**
     * Lists the two entries of sexOptions; the tapped index picks the label written into sexText,
     * and a list dialog closes itself after a tap.
     */
    private void showSexDialog() {
        new AlertDialog.Builder(this)
                .setItems(sexOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sexText.setText(sexOptions[which]);
                    }
                })
                .create()
                .show();
    }

    private void loadUserInfo() {
        // Precondition: MyApplication must hold a user, since its fields are read with no null
        // check.
        User user = MyApplication.getInstance().getUser();
        String sex=user.getSex();
        String phone=user.getMobileNumber();
        String nickName = user.getNickName();
        String expirationDate = user.getExpirationDate();
        nickNameInput.setText(nickName);
        // A stored sex of "0" is shown as the unknown label; any other value is passed to the view
        // unchanged.
        if("0".equals(sex)){
            sex="未知";
        }
        sexText.setText(sex);
        // An empty expiration date shows a dash; otherwise the date follows the valid-until label,
        // and the phone row follows the same dash rule.
        if(!StringUtils.isEmpty(expirationDate)){
            expirationText.setText("有效期至" + expirationDate);
        }else{
            expirationText.setText("-");
        }
        if(!StringUtils.isEmpty(phone)){
            phoneText.setText(phone);
        }else{
            phoneText.setText("-");
        }
    }

    @Override
    public void onResponse(String responseStr, int status_code_what) {
        super.onResponse(responseStr, status_code_what);
        // Parsed for every request code, so any reply reaching this screen must be JSON that
        // fastjson can map to BaseResult.
        BaseResult baseResult = JSON.parseObject(responseStr, BaseResult.class);
        if (status_code_what == 1) {
            if (baseResult.getCode() == 0) {
                // Posted before finish, so subscribers hear of the change even though this screen
                // then closes; the request code rides along as the event's number.
                EventBus.getDefault().post(new EventBusMsgBean("userInfoChange", status_code_what));
                finish();
            }
            // Runs on success and failure alike, so the server message still shows after a
            // successful save starts closing the screen.
            showToast(baseResult.getMsg());
        }
    }

    @Override
    public void initViews() {
        startTimeLayout = findViewById(R.id.rl_startTime);
        nickNameInput = findViewById(R.id.ed_nikeName);
        expirationText = findViewById(R.id.tv_startTime);
        sexText = findViewById(R.id.tv_sex);
        sexLayout = findViewById(R.id.rl_sex);
        phoneText = findViewById(R.id.tv_phone);

        startTimeLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_sex) {
            showSexDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_change_personal_details);
        initViews();
        initTitleBar("账号信息", true);
        loadUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMsgBean eventBusMsgBean) {
    }

}
