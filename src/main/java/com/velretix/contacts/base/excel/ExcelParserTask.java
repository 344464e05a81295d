package com.velretix.contacts.base.excel;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.main.excel.ExcelColumnDetector;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads an xls or xlsx file on a worker thread: the sheet names, and the contacts of one sheet,
 * whose columns ExcelColumnDetector picks from the header or the content. Answers on the main thread.
 */
public class ExcelParserTask {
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
            try (Workbook workbook = open(context, uri)) {
                for (int i = 0; i < workbook.getNumberOfSheets(); i++) names.add(workbook.getSheetName(i));
                if (!names.isEmpty()) contacts = readSheet(workbook.getSheetAt(0));
            } catch (Exception e) {
                error = "无法读取" + fileType + "文件：" + e.getMessage();
            }
            List<ContactInfo> result = contacts;
            String message = error;
            MAIN.post(() -> callback.onResult(names, result, message));
        });
    }

    public static void parserTaskForSheet(Context context, Uri uri, String fileType, int sheetIndex, SheetParseCallback callback) {
        EXECUTOR.execute(() -> {
            List<ContactInfo> contacts = new ArrayList<>();
            String error = null;
            try (Workbook workbook = open(context, uri)) {
                contacts = readSheet(workbook.getSheetAt(sheetIndex));
            } catch (Exception e) {
                error = "无法读取" + fileType + "文件：" + e.getMessage();
            }
            List<ContactInfo> result = contacts;
            String message = error;
            MAIN.post(() -> callback.onResult(result, message));
        });
    }

    private static Workbook open(Context context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return WorkbookFactory.create(in);
        }
    }

    static List<ContactInfo> readSheet(Sheet sheet) {
        DataFormatter formatter = new DataFormatter();
        List<List<String>> rows = new ArrayList<>();
        int width = 0;
        for (Row row : sheet) width = Math.max(width, row.getLastCellNum());
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < width; c++) {
                Cell cell = row == null ? null : row.getCell(c);
                cells.add(cell == null ? "" : formatter.formatCellValue(cell).trim());
            }
            rows.add(cells);
        }
        List<ContactInfo> contacts = new ArrayList<>();
        if (rows.isEmpty()) return contacts;
        ExcelColumnDetector.Result columns = ExcelColumnDetector.detectColumns(rows);
        for (int r = columns.headerRow + 1; r < rows.size(); r++) {
            ContactInfo info = new ContactInfo();
            List<String> cells = rows.get(r);
            for (int c = 0; c < columns.fields.length; c++) {
                String value = cells.get(c);
                if (value.isEmpty()) continue;
                switch (columns.fields[c]) {
                    case ExcelColumnDetector.FIELD_NAME: info.setName(value); break;
                    case ExcelColumnDetector.FIELD_PHONE:
                        for (String phone : ExcelColumnDetector.extractPhones(value)) info.addPhoneNumber(phone);
                        break;
                    case ExcelColumnDetector.FIELD_COMPANY: info.setCompany(value); break;
                    case ExcelColumnDetector.FIELD_TITLE: info.setJobTitle(value); break;
                    case ExcelColumnDetector.FIELD_ADDRESS: info.setAddress(value); break;
                    case ExcelColumnDetector.FIELD_REMARK: info.setRemarks(value); break;
                    case ExcelColumnDetector.FIELD_BIRTHDAY: info.setBirthday(value); break;
                    case ExcelColumnDetector.FIELD_GROUP: info.setGroup(value); break;
                    default: break;
                }
            }
            if (!info.getPhoneNumbers().isEmpty()) contacts.add(info);
        }
        return contacts;
    }
}
