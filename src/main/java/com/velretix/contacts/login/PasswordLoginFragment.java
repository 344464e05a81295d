/*
 * Lets a user sign in with a phone number and a password. onCreateView inflates the layout, wires
 * the inputs and builds the agreement sentence. A tap on the login button runs login, going
 * through an agreement dialog first when the checkbox is clear. login checks the fields and posts
 * them with request id 1; onResponse takes a reply with code 0 and passes its data as a token to
 * the hosting LoginActivity. The phone field shows a clear button only while it has text, and the
 * eye button shows the password only while it is held down.
 */
package com.velretix.contacts.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.android.material.button.MaterialButton;
import com.velretix.contacts.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velretix.contacts.base.base.BaseFragment;
import com.velretix.contacts.base.bean.BaseResult;
import com.velretix.contacts.base.utils.CommonUtils;
import com.velretix.contacts.base.utils.DeviceInfoUtils;
import com.velretix.contacts.base.utils.SpanUtils;
import com.velretix.contacts.base.utils.StringUtils;

public class PasswordLoginFragment extends BaseFragment implements View.OnClickListener {
    private ImageView clearButton;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private ImageView eyeButton;
    private CheckBox agreeCheck;
    private TextView agreementText;
    private View rootView;
    private MaterialButton loginButton;
    private List<String> agreementTitles;

    /**
     * Host activity, set in onCreateView; the login token is handed on through it.
     */
    private LoginActivity activity;

    /**
     * Must run after rootView is inflated, since every view is looked up in it. Each watcher
     * checks its field on every change, so typing a first digit shows the clear button and
     * deleting it hides it again; the eye button follows the password field the same way.
     */
    private void initViews() {
        agreementTitles = new ArrayList<>();
        agreementTitles.add("《用户协议》");
        agreementTitles.add("《隐私政策》");
        phoneEdit = rootView.findViewById(R.id.ed_phone);
        passwordEdit = rootView.findViewById(R.id.ed_psw);
        eyeButton = rootView.findViewById(R.id.iv_eye);
        clearButton = rootView.findViewById(R.id.iv_clear);
        clearButton.setOnClickListener(this);
        agreeCheck = rootView.findViewById(R.id.check);

        loginButton = rootView.findViewById(R.id.mb);
        loginButton.setOnClickListener(this);

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtils.isEmpty(s.toString())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtils.isEmpty(s.toString())) {
                    eyeButton.setVisibility(View.GONE);
                } else {
                    eyeButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The eye button listens for touches rather than clicks, so the password is shown only
        // while the finger stays down.
        eyeButton.setOnTouchListener(new EyeTouchListener());
    }

    /**
     * Each bracketed title has to appear in the sentence and be a key in the listener map for its
     * tap to open the matching web page with its heading.
     */
    private void initAgreement() {
        agreementText = rootView.findViewById(R.id.tv_xy);
        List<String> srTitles = new ArrayList<>();
        srTitles.add("《用户协议》");
        srTitles.add("《隐私政策》");
        Map<String, View.OnClickListener> listener = new HashMap<>();
        listener.put(srTitles.get(0), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.openWebPage(
                        getActivity(), "用户协议", "https://www.vendor.example/app/contacts/yhxy"
                                + ".html"
                );
            }
        });
        listener.put(srTitles.get(1), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.openWebPage(
                        getActivity(), "隐私政策", "https://www.vendor.example/app/contacts/yszc"
                                + ".html"
                );
            }
        });
        CharSequence sp = SpanUtils.buildClickableText(
                "登录即表明同意《用户协议》和《隐私政策》",
                srTitles, getResources().getColor(R.color.colorPrimary), listener
        );
        // LinkMovementMethod is what lets a TextView pass taps on to clickable spans in its text;
        // without it the titles would not react.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(sp);
    }

    /**
     * Validates before any request and toasts the first failure. The trimmed phone must be
     * non-empty and exactly 11 characters, so a 10-digit entry is rejected. The trimmed password
     * must be non-empty, so surrounding spaces are never sent.
     */
    private void login() {
        String phone = phoneEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (StringUtils.isEmpty(phone)) {
            showToast("请输入手机号或账号");
            return;
        }
        if (phone.length() != 11) {
            showToast("手机号或账号格式不正确");
            return;
        }
        if (StringUtils.isEmpty(password)) {
            showToast("请输入密码");
            return;
        }

        String deviceId = CommonUtils.getDeviceId(requireContext());
        Map<String, String> m = new HashMap<>();
        m.put("mobileNumber", phone);
        m.put("password", password);
        m.put("deviceId", deviceId);
        m.put("platform", "1");
        m.put("deviceName", DeviceInfoUtils.getDeviceName());
        // Id 1 is the value onResponse checks to recognise this login reply.
        httpClient.post(
                m, "https://www.vendor.example:8085/api/user/login", "", 1
        );
    }

    @Override
    public void onResponse(String json, int id) {
        super.onResponse(json, id);
        // The body may parse to null. A null result or any code other than 0 stops here, and the
        // server message is shown only when a result exists.
        BaseResult result = JSON.parseObject(json, BaseResult.class);
        if (id == 1) {
            if (result == null || result.getCode() != 0) {
                if (result != null) {
                    showToast(result.getMsg());
                }
                return;
            }
            // On code 0 the data field is taken as the session token and handed to the host
            // activity to continue sign-in.
            String token = result.getData().toString();
            activity.requestUserInfo(token);

        }
    }

    /**
     * Clearing the phone field also hides the clear button through its watcher. If the dialog is
     * shown, any option it reports ticks the box and runs login, because the result argument is
     * never checked.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_clear:
                phoneEdit.setText("");
                break;
            case R.id.mb:
                if (agreeCheck.isChecked()) {
                    login();
                } else {
                    AgreementDialogFragment fragment = new AgreementDialogFragment();
                    fragment.show(getChildFragmentManager(), fragment.getTag());
                    fragment.setOptionListener(new AgreementDialogFragment.OptionClickListener() {
                        @Override
                        public void onOptionClicked(int result) {
                            agreeCheck.setChecked(true);
                            login();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_password, container, false);
        // The host must be a LoginActivity, or this cast throws.
        activity = (LoginActivity) getActivity();
        initViews();
        initAgreement();
        return rootView;
    }

    /**
     * Down switches the field to plain text; up or cancel switches it back to masked characters.
     */
    private class EyeTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (v.getId() == R.id.iv_eye) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        //显示密码
                        passwordEdit.setTransformationMethod(
                                HideReturnsTransformationMethod
                                        .getInstance()
                        );
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        //隐藏密码
                        passwordEdit.setTransformationMethod(
                                PasswordTransformationMethod
                                        .getInstance()
                        );
                        break;
                }
                //光标回到文本末尾
                passwordEdit.setSelection(
                        passwordEdit
                                .getText()
                                .length()
                );
            }

            // Returning true consumes the down event, which Android needs in order to keep sending
            // this gesture's up or cancel to the listener; with false the password would stay
            // visible.
            return true;
        }
    }
}
