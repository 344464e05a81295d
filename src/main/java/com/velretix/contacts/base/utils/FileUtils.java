/*
 * Copies a file from app-private storage into a subfolder of the public Downloads directory, and
 * shares an existing file through a chooser. copyPrivateToDownload picks the destination Uri: a
 * MediaStore Downloads entry on API 29 and above, or a plain file Uri below that. It then passes
 * the Uri to copySandFileToExternalUri to stream the bytes, and returns the resulting Downloads
 * path, or null. shareFile stands apart: it wraps an existing file in a FileProvider Uri and
 * launches a send chooser, or shows a toast when the file is absent.
 */
package com.velretix.contacts.base.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class FileUtils {
    public static String copyPrivateToDownload(Context context, String orgFilePath, String fileName, String dirName) {
        Uri externalUri = null;
        File newFile = null;
        // On API 29 and above, the MediaStore insert places the entry under Download/dirName
        // itself, so no directory is created here and newFile stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.TITLE, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + dirName);
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            externalUri = contentResolver.insert(uri, values);
        } else {
            // Older releases write straight into the public Downloads folder, so the subfolder
            // must exist before the file Uri is opened for writing.
            String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + dirName;
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            String filePath = dirPath + File.separator + fileName;
            newFile = new File(filePath);
            externalUri = Uri.fromFile(newFile);
        }

        boolean copied = copySandFileToExternalUri(context, orgFilePath, externalUri);
        if (copied) {
            // The returned path is built from dirName and fileName, not read back from the Uri;
            // dirName "contacts" and fileName "a.xls" give the Downloads path plus /contacts/a.xls
            // on either branch.
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + dirName + "/" + fileName;
        }
        return null;
    }

    /**
     * Returns false only when opening or copying throws; a failure while closing in finally is
     * logged but leaves the result true.
     */
    public static boolean copySandFileToExternalUri(Context context, String orgFilePath, Uri externalUri) {
        //获得contentResover对象
        ContentResolver contentResolver = context.getContentResolver();
        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The destination is opened before the source is checked, so a missing orgFilePath
            // leaves the destination empty and the method still returns true.
            outputStream = contentResolver.openOutputStream(externalUri);
            File file = new File(orgFilePath);
            if (file.exists()) {
                inputStream = new FileInputStream(file);
                // Copies in 1024-byte chunks; a 2500-byte file is read as 1024, 1024 and 452
                // bytes, and each write uses hasRead so the short last chunk is not padded.
                byte[] buffer = new byte[1024];
                int hasRead = 0;
                //循环每次读取长度
                while ((hasRead = inputStream.read(buffer)) != -1) {
                    //写操作
                    outputStream.write(buffer, 0, hasRead);
                    outputStream.flush();
                }
            }
        } catch (Exception e) {
            Log.e("", "copy SandFile To ExternalUri. e = " + e.toString());
            return false;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                Log.d("", " input stream and output stream close successful.");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("", " input stream and output stream close fail. e = " + e.toString());
            }
        }
        return true;
    }

    public static void shareFile(Context context, String outputFilePath, String applicationId) {
        File file = new File(outputFilePath);
        if (file.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The authority applicationId + ".provider" must match a FileProvider declared in the
            // manifest, otherwise getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, applicationId + ".provider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("application/vnd.ms-excel");
            // setFlags replaces every flag set so far, which drops the read grant added above;
            // that is why the grant is added again on the next line.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type is fixed to the Excel type whatever the file's actual extension is.
            context.startActivity(Intent.createChooser(shareIntent, "分享文件"));
        } else {
            Toast.makeText(context, "分享文件不存在", Toast.LENGTH_SHORT).show();
        }

    }
}
