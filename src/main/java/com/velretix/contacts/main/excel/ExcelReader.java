/*
 * Both public methods open the whole workbook from a content Uri through WorkbookFactory, which
 * picks the xls or xlsx reader from the data itself, and close it with try-with-resources.
 * fileType is used only in error text. readSheet first finds the widest row, then returns one list
 * per row index from 0 to the last row, filling absent rows and cells with empty strings. As a
 * result, rows.get(r).get(c) matches sheet row r and column c.
 */
package com.velretix.contacts.main.excel;

import android.content.Context;
import android.net.Uri;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads xls and xlsx files (Apache POI): the sheet names, and one sheet as rows of cell texts, every
 * row as wide as the widest one.
 */
public class ExcelReader {

    public static List<String> readSheetNames(Context context, Uri uri, String fileType) throws IOException {
        try (Workbook workbook = open(context, uri, fileType)) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) names.add(workbook.getSheetName(i));
            return names;
        }
    }

    public static List<List<String>> readSheet(Context context, Uri uri, String fileType, int index) throws IOException {
        try (Workbook workbook = open(context, uri, fileType)) {
            // A bad index is reported as IOException, the same type callers already handle.
            if (index < 0 || index >= workbook.getNumberOfSheets()) throw new IOException("工作表不存在");
            Sheet sheet = workbook.getSheetAt(index);
            // DataFormatter returns each cell as displayed text, so numeric cells come back as
            // strings.
            DataFormatter formatter = new DataFormatter();
            int width = 0;
            // getLastCellNum is one past the last cell index (-1 for a row without cells), so
            // width is the column count; the iterator visits only rows that exist.
            for (Row row : sheet) width = Math.max(width, row.getLastCellNum());
            List<List<String>> rows = new ArrayList<>();
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < width; c++) {
                    Cell cell = row == null ? null : row.getCell(c);
                    cells.add(cell == null ? "" : formatter.formatCellValue(cell).trim());
                }
                rows.add(cells);
            }
            return rows;
        }
    }

    private static Workbook open(Context context, Uri uri, String fileType) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("无法打开文件");
            return WorkbookFactory.create(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("无法读取" + fileType + "文件：" + e.getMessage());
        }
    }
}
