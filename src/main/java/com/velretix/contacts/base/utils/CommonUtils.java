package com.velretix.contacts.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.velretix.contacts.base.activity.WebViewActivity;
import com.velretix.contacts.base.contacts.ContactsExportTask;
import com.velretix.contacts.main.activity.FileFormatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class CommonUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The device's Android id, sent with each login so that the server can list the devices.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return StringUtils.isEmpty(id) ? android.os.Build.MODEL : id;
    }

    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            android.widget.Toast.makeText(context, "未找到浏览器", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    public static void openWebPage(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String TEMPLATE_NAME = "通讯录导入模板.xlsx";

    /**
     * The lower-case extension of the file's display name (or of the Uri's last segment), "" when
     * it has none.
     */
    public static String getFileExtension(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) {
        }
        if (StringUtils.isEmpty(name)) name = uri.getLastPathSegment();
        if (name == null || name.lastIndexOf('.') < 0) return "";
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Opens the file format guide.
     */
    public static void openGuide(Context context) {
        context.startActivity(new Intent(context, FileFormatActivity.class));
    }

    /**
     * Lets the user pick an Excel or TXT file; the result comes back to the activity.
     */
    public static void selectFile(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{XLSX, "application/vnd.ms-excel", "text/plain"});
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Asks where to save the import template.
     */
    public static void createDocument(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(XLSX);
        intent.putExtra(Intent.EXTRA_TITLE, TEMPLATE_NAME);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Writes the import template, a header row of the columns the import reads, to the Uri.
     */
    public static boolean saveTemplate(Context context, Uri uri) {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            writeTemplate(out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void shareTemplate(Activity activity) {
        File file = new File(activity.getExternalFilesDir(null), TEMPLATE_NAME);
        try (OutputStream out = new FileOutputStream(file)) {
            writeTemplate(out);
        } catch (Exception e) {
            android.widget.Toast.makeText(activity, "模板生成失败", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        FileUtils.shareFile(activity, file.getAbsolutePath(), activity.getPackageName());
    }

    private static void writeTemplate(OutputStream out) throws java.io.IOException {
        // The template is an export with no contacts: the header row of the columns the import reads.
        ContactsExportTask.writeExcel(new java.util.ArrayList<>(), out);
    }
}
