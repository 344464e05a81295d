package com.velretix.contacts.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.utils.ContactQueryUtils;

import java.util.List;

/**
 * Renames the contacts on a worker thread under a progress dialog, each name as
 * ContactPrefixTransformer gives it (a null name is skipped), and reports the counts on the main thread.
 */
public class PrefixBatchTask {

    public interface Callback {
        void onFinish(int success, int fail, int skipped);
    }

    public PrefixBatchTask(Activity activity, List<ContactInfo> targets, ContactPrefixTransformer.Mode mode,
                           String oldPrefix, String newPrefix, boolean avoidDuplicate, Callback callback) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle("正在修改姓名前缀");
        dialog.setMax(targets.size());
        dialog.show();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int success = 0, fail = 0, skipped = 0;
            for (int i = 0; i < targets.size(); i++) {
                ContactInfo contact = targets.get(i);
                String name = ContactPrefixTransformer.transformName(contact.getName(), mode, oldPrefix, newPrefix, avoidDuplicate);
                if (name == null) skipped++;
                else if (ContactQueryUtils.updateContactInfo(activity, contact.getContactId(), 3, name)) success++;
                else fail++;
                int done = i + 1;
                main.post(() -> dialog.setProgress(done));
            }
            int ok = success, failed = fail, none = skipped;
            main.post(() -> {
                dialog.dismiss();
                android.widget.Toast.makeText(activity, "已修改 " + ok + " 位，失败 " + failed + " 位，跳过 " + none + " 位",
                        android.widget.Toast.LENGTH_LONG).show();
                if (callback != null) callback.onFinish(ok, failed, none);
            });
        }).start();
    }
}
