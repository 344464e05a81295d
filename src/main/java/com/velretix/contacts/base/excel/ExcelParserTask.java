/*
 * Runs spreadsheet parsing off the main thread on one shared single-thread executor, so requests
 * queue and finish in the order they were submitted. Both public entry points go through
 * readSheet, which reads the raw rows, finds the header row and field columns, and builds contacts
 * from them. parserTaskLoadSheets reads the sheet names and then parses sheet 0.
 * parserTaskForSheet parses the sheet the caller picks. Each one collects a result and an
 * exception message on the worker thread and hands them to the callback through a main-looper
 * Handler.
 */
package com.velretix.contacts.base.excel;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.main.excel.ExcelColumnDetector;
import com.velretix.contacts.main.excel.ExcelImportHelper;
import com.velretix.contacts.main.excel.ExcelReader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads an xls or xlsx file on a worker thread (ExcelReader): the sheet names, and the contacts of one
 * sheet, whose columns ExcelColumnDetector picks from the header or the content. Answers on the main thread,
 * unless the screen was destroyed (closed or rotated) meanwhile.
 */
public class ExcelParserTask {
    /**
     * Static and single-threaded: a second request waits until the first has finished, even when
     * the two come from different screens.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface LoadSheetsCallback {
        void onResult(List<String> sheetNames, List<ContactInfo> initialContacts, String errorMessage);
    }

    public interface SheetParseCallback {
        void onResult(List<ContactInfo> contacts, String errorMessage);
    }

    public static void parserTaskLoadSheets(Context context, Uri uri, String fileType, LoadSheetsCallback callback) {
        EXECUTOR.execute(() -> {
            List<String> names = new ArrayList<>();
            List<ContactInfo> contacts = new ArrayList<>();
            String error = null;
            try {
                names.addAll(ExcelReader.readSheetNames(context, uri, fileType));
                // Only the first sheet is parsed up front. A workbook that has no sheets gives
                // empty names, empty contacts and no error.
                if (!names.isEmpty()) contacts = readSheet(context, uri, fileType, 0);
            } catch (Exception e) {
                // If readSheetNames succeeds and readSheet throws, the callback gets the names, an
                // empty contact list and the message. errorMessage is null on success and also
                // when the exception carries no message.
                error = e.getMessage();
            }
            // contacts and error are reassigned above, so effectively final copies are needed for
            // the posted lambda to capture them.
            List<ContactInfo> result = contacts;
            String message = error;
            MAIN.post(() -> {
                // The check runs when the post executes on the main thread, not when the work is
                // submitted.
                if (alive(context)) callback.onResult(names, result, message);
            });
        });
    }

    public static void parserTaskForSheet(Context context, Uri uri, String fileType, int sheetIndex, SheetParseCallback callback) {
        EXECUTOR.execute(() -> {
            List<ContactInfo> contacts = new ArrayList<>();
            String error = null;
            try {
                contacts = readSheet(context, uri, fileType, sheetIndex);
            } catch (Exception e) {
                error = e.getMessage();
            }
            List<ContactInfo> result = contacts;
            String message = error;
            MAIN.post(() -> {
                if (alive(context)) callback.onResult(result, message);
            });
        });
    }

    private static boolean alive(Context context) {
        // Only a destroyed Activity counts as gone. An application or service context always
        // passes.
        return !(context instanceof Activity && ((Activity) context).isDestroyed());
    }

    private static List<ContactInfo> readSheet(Context context, Uri uri, String fileType, int index) throws Exception {
        List<List<String>> rows = ExcelReader.readSheet(context, uri, fileType, index);
        ExcelColumnDetector.Result columns = ExcelColumnDetector.detectColumns(rows);
        // Wrapping the result in a new ArrayList gives the caller a list it can modify, whatever
        // list type buildContacts returns.
        return new ArrayList<>(ExcelImportHelper.buildContacts(rows, columns.headerRow, columns.fields));
    }
}
