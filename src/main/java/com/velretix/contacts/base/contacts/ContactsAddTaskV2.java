/*
 * Inserts a list of contacts into the address book off the main thread. Each slice of up to 100
 * goes to ContactAddUtils.BatchAddContact2 with the same name prefix and suffix choice. A
 * horizontal progress dialog that cannot be cancelled counts the contacts added so far, and the
 * screen stays on while the worker runs. The first failed slice ends the run. The listener then
 * gets, on the main thread, false, the number of contacts added by earlier slices and the elapsed
 * milliseconds. start must be called on the main thread because it builds and shows the dialog.
 */
package com.velretix.contacts.base.contacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.velretix.contacts.base.contacts.utils.ContactAddUtils;

import java.util.List;

/**
 * Adds the contacts on a worker thread in batches of 100 under a progress dialog, and reports on
 * the main thread whether all went in, how many did and how long it took in milliseconds.
 */
public class ContactsAddTaskV2 {
    /**
     * Number of contacts sent in each applyBatch call.
     */
    private static final int BATCH = 100;
    private final Activity activity;
    private final List<ContactInfo> contacts;
    private final String prefix;
    private final int selectedIndex;
    private final OnFinishListener listener;
    /**
     * Posts progress and the final callback back to the main thread, the only thread where the
     * dialog and the window may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnFinishListener {
        void onFinish(boolean success, int successCount, long duration);
    }

    public ContactsAddTaskV2(Activity activity, List<ContactInfo> contacts, String prefix, int selectedIndex, OnFinishListener listener) {
        this.activity = activity;
        this.contacts = contacts;
        this.prefix = prefix;
        this.selectedIndex = selectedIndex;
        this.listener = listener;
    }

    public void start() {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle("正在创建联系人，请耐心等待");
        // The bar counts contacts, not batches.
        dialog.setMax(contacts.size());
        dialog.show();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(() -> {
            long start = System.currentTimeMillis();
            // Group ids cached by an earlier run are dropped, so this run looks its groups up
            // again.
            ContactAddUtils.groupCache.clear();
            int added = 0;
            boolean success = true;
            // Example: 250 contacts give slices 0-99, 100-199 and 200-249. If the second slice
            // fails, added stays at 100 and the third is never tried. An empty list skips the loop
            // and reports success with 0 added.
            for (int from = 0; from < contacts.size() && success; from += BATCH) {
                // subList is a view of contacts, so the list must not change while the worker
                // runs.
                List<ContactInfo> batch = contacts.subList(from, Math.min(from + BATCH, contacts.size()));
                try {
                    // BatchAddContact2 returns how many operations were applied, so a result of 0
                    // counts as failure, and so does any exception it throws.
                    success = ContactAddUtils.BatchAddContact2(batch, activity, prefix, selectedIndex) > 0;
                } catch (Exception e) {
                    success = false;
                }
                if (success) added += batch.size();
                // Copied into an effectively final local so the posted lambda sees this
                // iteration's value.
                int progress = added;
                handler.post(() -> dialog.setProgress(progress));
            }
            boolean result = success;
            int count = added;
            long duration = System.currentTimeMillis() - start;
            handler.post(() -> {
                dialog.dismiss();
                // Cleared together with the dismissal, so the keep-screen-on flag set in start
                // does not outlive the task.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (listener != null) listener.onFinish(result, count, duration);
            });
        }).start();
    }
}
