/*
 * Exports contacts to a file on a worker thread and hands the result back on the main thread. The
 * constructor starts the work itself. It shows a blocking progress dialog and trims the list for
 * users without VIP. It then writes either an .xlsx sheet through Apache POI or vCard 3.0 text
 * into the app's external files directory, and copies that file with
 * FileUtils.copyPrivateToDownload. The listener gets the path the copy returns, or null if any
 * step threw, together with the generated file name. writeExcel and writeVcf only write to the
 * stream they are given.
 */
package com.velretix.contacts.base.contacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.velretix.contacts.base.utils.FileUtils;
import com.velretix.contacts.base.utils.StringUtils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes the contacts to an Excel or vCard file in the app's files, copies it to
 * Download/prefixName and reports the public path and the file name (a null path when it failed).
 * Without VIP only the first two contacts are written.
 */
public class ContactsExportTask {
    /**
     * Chooses both the writer and the file extension.
     */
    public enum Type {Excel, Vcf}

    public interface OnContactsExportListener {
        void onContactsExport(String path, String fileName);
    }

    /**
     * The column order must match the values array that writeExcel builds for each contact.
     */
    private static final String[] HEADER = {"姓名", "电话", "公司", "职位", "地址", "备注", "生日", "群组"};

    /**
     * Must be called on the main thread, because it creates and shows the dialog and builds the
     * main-thread Handler straight away.
     */
    public ContactsExportTask(Activity activity, String prefixName, List<ContactInfo> contacts, int isVip, Type type,
                              OnContactsExportListener listener) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setMessage("正在生成文件，请稍候...");
        dialog.show();
        // Any isVip other than 1 limits the export to the first two contacts: 5 contacts with
        // isVip 0 give 2 written, and a list of 2 or fewer is written whole. The copy means the
        // worker does not hold a view of the caller's list.
        List<ContactInfo> targets = new ArrayList<>(isVip != 1 && contacts.size() > 2 ? contacts.subList(0, 2) : contacts);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The name is prefixName, an underscore, a 14-digit timestamp running from year to
            // second, and the extension, so two exports of one type in the same second get the
            // same name.
            String fileName = prefixName + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date())
                    + (type == Type.Excel ? ".xlsx" : ".vcf");
            String path = null;
            try {
                File file = new File(activity.getExternalFilesDir(null), fileName);
                // try-with-resources closes the stream before the copy starts, so the copied file
                // is complete.
                try (OutputStream out = new FileOutputStream(file)) {
                    if (type == Type.Excel) writeExcel(targets, out);
                    else writeVcf(targets, out);
                }
                // The path returned here is the one the listener receives.
                path = FileUtils.copyPrivateToDownload(activity, file.getAbsolutePath(), fileName, prefixName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Effectively final copy for use in the posted lambda.
            String result = path;
            main.post(() -> {
                dialog.dismiss();
                if (listener != null) listener.onContactsExport(result, fileName);
            });
        }).start();
    }

    public static void writeExcel(List<ContactInfo> contacts, OutputStream out) throws java.io.IOException {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("通讯录");
            Row header = sheet.createRow(0);
            // Row 0 holds the headers, and contact r goes into row r + 1.
            for (int i = 0; i < HEADER.length; i++) header.createCell(i).setCellValue(HEADER[i]);
            for (int r = 0; r < contacts.size(); r++) {
                ContactInfo c = contacts.get(r);
                // All of a contact's phone numbers share one cell, joined by commas: 123 and 456
                // become "123,456".
                String[] values = {c.getName(), String.join(",", c.getPhoneNumbers()), c.getCompany(), c.getJobTitle(),
                        c.getAddress(), c.getRemarks(), c.getBirthday(), c.getGroup()};
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < values.length; i++) row.createCell(i).setCellValue(values[i]);
            }
            // The whole workbook is built in memory and written to out only here;
            // try-with-resources then closes the workbook.
            workbook.write(out);
        }
    }

    static void writeVcf(List<ContactInfo> contacts, OutputStream out) throws java.io.IOException {
        // UTF-8 keeps non-ASCII names intact, and each line ends in CRLF, as vCard expects.
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (ContactInfo c : contacts) {
            // FN is always written and one TEL line follows for each phone number. The other
            // properties appear only when their field has text.
            w.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + c.getName() + "\r\n");
            for (String phone : c.getPhoneNumbers()) w.write("TEL;TYPE=CELL:" + phone + "\r\n");
            // isEmpty is called directly on company, address, remarks and birthday, so those
            // getters must not return null here. The job title is checked through
            // StringUtils.isEmpty instead.
            if (!c.getCompany().isEmpty()) w.write("ORG:" + c.getCompany() + "\r\n");
            if (!StringUtils.isEmpty(c.getJobTitle())) w.write("TITLE:" + c.getJobTitle() + "\r\n");
            // The whole address goes into ADR's street component, the third of its seven
            // semicolon-separated parts.
            if (!c.getAddress().isEmpty()) w.write("ADR:;;" + c.getAddress() + ";;;;\r\n");
            if (!c.getRemarks().isEmpty()) w.write("NOTE:" + c.getRemarks() + "\r\n");
            if (!c.getBirthday().isEmpty()) w.write("BDAY:" + c.getBirthday() + "\r\n");
            w.write("END:VCARD\r\n");
        }
        // Flushed so the writer's buffered text reaches out, but not closed, so closing the stream
        // is left to the caller.
        w.flush();
    }
}
