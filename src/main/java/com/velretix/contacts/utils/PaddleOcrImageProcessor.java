package com.velretix.contacts.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.txt.TxtParserTask;
import com.velretix.contacts.main.excel.ContactTextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads contacts from photos on a worker thread: each image's text comes from the OCR engine, then either
 * every number found becomes a contact without a name, or the text is read as a pasted list
 * (TxtParserTask.readTxt), so names pair with numbers. Progress and the result are posted to the main thread.
 */
public class PaddleOcrImageProcessor {

    public interface OcrResultCallback {
        void onProgress(int current, int total);

        void onComplete(List<ContactInfo> contacts, String errorMessage);
    }

    public void extractContactsFromImages(Context context, List<String> imagePaths, boolean extractPhoneOnly, OcrResultCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        List<String> paths = new ArrayList<>(imagePaths);
        new Thread(() -> {
            List<ContactInfo> contacts = new ArrayList<>();
            Set<String> numbers = new LinkedHashSet<>();
            String error = null;
            for (int i = 0; i < paths.size(); i++) {
                int current = i + 1;
                main.post(() -> callback.onProgress(current, paths.size()));
                String text;
                try {
                    text = PaddleOcrEngine.recognize(paths.get(i));
                } catch (IOException e) {
                    contacts.clear();
                    error = "文字识别引擎无法运行，无法识别图片：" + e.getMessage();
                    break;
                }
                if (!extractPhoneOnly) {
                    contacts.addAll(TxtParserTask.readTxt(text));
                    continue;
                }
                for (String line : text.split("\n")) {
                    for (String phone : ContactTextUtils.extractPhones(line)) {
                        if (!numbers.add(phone)) continue;
                        ContactInfo contact = new ContactInfo();
                        contact.addPhoneNumber(phone);
                        contacts.add(contact);
                    }
                }
            }
            String message = error;
            main.post(() -> callback.onComplete(contacts, message));
        }).start();
    }
}
