/*
 * Stand-in for the on-device OCR engine (Paddle OCR, native models), which cannot be had here. It
 * walks the images and reports progress as the engine would, but recognises no text: it always
 * completes with no contacts and a message saying so.
 */
package com.velretix.contacts.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velretix.contacts.base.contacts.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class PaddleOcrImageProcessor {

    public interface OcrResultCallback {
        void onProgress(int current, int total);

        void onComplete(List<ContactInfo> contacts, String errorMessage);
    }

    public void extractContactsFromImages(Context context, List<String> imagePaths, boolean extractPhoneOnly, OcrResultCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        int total = imagePaths.size();
        for (int i = 1; i <= total; i++) {
            int current = i;
            main.post(() -> callback.onProgress(current, total));
        }
        main.post(() -> callback.onComplete(new ArrayList<>(), "本机没有文字识别引擎，无法识别图片"));
    }
}
