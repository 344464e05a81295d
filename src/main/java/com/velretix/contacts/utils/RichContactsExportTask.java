/*
 * Exports a snapshot of contacts to an Excel or vCard file on a single background thread while a
 * modal spinner is shown. The contacts are first converted to rich records and written into the
 * app's external files directory. A non-empty file is then copied to the public Downloads folder.
 * The download path and file name are posted back to the main thread, which dismisses the dialog
 * and calls the callback if the activity is still alive. The executor is shut down at the end of
 * the run, so each instance supports one startExport call.
 */
package com.velretix.contacts.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.utils.FileUtils;
import com.velretix.contacts.base.utils.TimeFormatUtils;
import com.velretix.contacts.main.excel.RichContactInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 联系人导出任务
 * 1) 后台生成 vCard 或 Excel 文件
 * 2) 自动保存并复制到公开下载目录
 * 3) 回调返回下载路径和文件名
 */
public class RichContactsExportTask {

    private static final String LOG_TAG = "RichContactsExportTask";

    public interface ExportCallback {
        void onExportFinished(@Nullable String downloadPath, @Nullable String fileName);
    }

    public enum Type {
        EXCEL,
        VCF
    }

    private final Activity activity;
    private final String prefixName;
    private final List<ContactInfo> contacts;
    private final int vipLevel;
    private final Type exportType;
    private final ExportCallback callback;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The executor is shut down after the first export. Reusing the same instance for a second
     * export would have the task rejected.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ProgressDialog progressDialog;

    public RichContactsExportTask(@NonNull Activity activity,
                                  @NonNull String prefixName,
                                  @NonNull List<ContactInfo> contacts,
                                  int vipLevel,
                                  @NonNull Type exportType,
                                  @Nullable ExportCallback callback) {
        this.activity = activity;
        this.prefixName = prefixName;
        // Takes a copy so that later changes to the caller's list do not affect the export.
        this.contacts = new ArrayList<>(contacts);
        this.vipLevel = vipLevel;
        this.exportType = exportType;
        this.callback = callback;
    }

    public void startExport() {
        // Returns without showing a dialog and without calling the callback.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在生成文件，请稍候...");
        progressDialog.show();

        // The background code uses the application context so the worker does not depend on the
        // activity's context.
        Context appContext = activity.getApplicationContext();

        executor.execute(() -> {
            String downloadPath = null;
            String fileName = null;
            try {
                List<ContactInfo> targets = contacts;
                // 非 VIP 只导出前两条
                if (vipLevel != 1 && contacts.size() > 2) {
                    targets = new ArrayList<>(contacts.subList(0, 2));
                }
                List<RichContactInfo> richList = ContactGrouper.toRichContacts(appContext, targets);

                // Can be null when external storage is unavailable. In that case no file is
                // written and both callback arguments stay null.
                File internalDir = appContext.getExternalFilesDir(null);
                if (internalDir != null) {
                    String ts = TimeFormatUtils.formatFileTime(new Date());
                    String suffix = exportType == Type.EXCEL ? ".xlsx" : ".vcf";
                    // For example, prefix "contacts" with an Excel export gives
                    // "contacts_<timestamp>.xlsx".
                    fileName = prefixName + "_" + ts + suffix;
                    File outputFile = new File(internalDir, fileName);
                    if (exportType == Type.EXCEL) {
                        RichContactsWriter.writeExcel(outputFile, richList);
                    } else {
                        RichContactsWriter.writeVcf(outputFile, richList);
                    }
                    // A missing or zero-length file skips the copy. The callback then gets a null
                    // path but still receives the file name.
                    if (outputFile.exists() && outputFile.length() > 0) {
                        downloadPath = FileUtils.copyPrivateToDownload(appContext, outputFile.getAbsolutePath(), fileName, prefixName);
                    }
                }
            } catch (Exception e) {
                // Failures are only logged. The callback still runs with whatever path and name
                // were set before the exception.
                Log.e(LOG_TAG, "导出联系人失败", e);
            }

            String finalDownloadPath = downloadPath;
            String finalFileName = fileName;
            mainHandler.post(() -> {
                // UI work is done on the main thread. The dialog is dismissed only if it is
                // showing and the activity is not destroyed, and the callback is skipped once the
                // activity is finishing.
                if (progressDialog != null && progressDialog.isShowing() && !activity.isDestroyed()) {
                    progressDialog.dismiss();
                }
                if (callback != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    callback.onExportFinished(finalDownloadPath, finalFileName);
                }
            });
            // Shuts the executor down from inside its own task. The main-thread runnable posted
            // above is unaffected.
            executor.shutdown();
        });
    }
}
