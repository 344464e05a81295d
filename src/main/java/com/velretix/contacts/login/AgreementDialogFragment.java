/*
 * Builds an AlertDialog whose message is a TextView in which the two bracketed titles are links.
 * Each link opens its document in the in-app web page through CommonUtils.openWebPage. Only the
 * positive button reports to the listener, with 1, and the negative button just dismisses. The
 * listener is a plain field set by setOptionListener and is not saved, so after the fragment is
 * recreated it is null until set again.
 */
package com.velretix.contacts.login;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velretix.contacts.R;
import com.velretix.contacts.base.utils.CommonUtils;
import com.velretix.contacts.base.utils.SpanUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for consent to the agreement and the privacy policy before a login without the box ticked;
 * agreeing tells the listener.
 */
public class AgreementDialogFragment extends DialogFragment {

    public interface OptionClickListener {
        /**
         * 1 is the only value sent, and it means the user agreed.
         */
        void onOptionClicked(int result);
    }

    private OptionClickListener optionListener;

    public void setOptionListener(OptionClickListener listener) {
        this.optionListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> titles = Arrays.asList("《用户协议》", "《隐私政策》");
        Map<String, android.view.View.OnClickListener> links = new HashMap<>();
        // The keys must be exactly the substrings of the message text, because SpanUtils finds
        // each range with indexOf.
        links.put(titles.get(0), v -> CommonUtils.openWebPage(requireContext(), "用户协议", "https://www.vendor.example/app/contacts/yhxy.html"));
        links.put(titles.get(1), v -> CommonUtils.openWebPage(requireContext(), "隐私政策", "https://www.vendor.example/app/contacts/yszc.html"));
        TextView message = new TextView(requireContext());
        // Converts 20 dp to pixels. At a density of 3.0 that is 60 px.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        // The bottom padding is 0 because the dialog's buttons follow directly below.
        message.setPadding(pad, pad, pad, 0);
        // Without LinkMovementMethod, taps on the ClickableSpans would not run their listeners.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setText(SpanUtils.buildClickableText("请阅读并同意《用户协议》和《隐私政策》", titles,
                getResources().getColor(R.color.colorPrimary), links));
        return new AlertDialog.Builder(requireContext())
                .setTitle("服务协议及隐私保护")
                .setView(message)
                .setPositiveButton("同意并登录", (d, w) -> {
                    if (optionListener != null) {
                        optionListener.onOptionClicked(1);
                    }
                })
                .setNegativeButton("不同意", (d, w) -> d.dismiss())
                .create();
    }
}
