/*
 * Exercises ScreeningNumberActivity as it is opened on a file URI and reads numbers from it, under
 * Robolectric. The first test writes a two-sheet workbook, waits for the rows to load, then checks
 * the sheet bar, the import count and the first row's text. The second test checks that the hint
 * on a file of unknown type keeps its text when the activity is recreated. The third test holds
 * AsyncTask work back until the screen is destroyed, then lets a text-file read finish.
 */
package com.velretix.contacts.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velretix.contacts.R;
import com.velretix.contacts.base.excel.BottomSheetParseException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileImportTest {

    @Test
    public void anExcelFileListsTheRowsThatHoldANumber() throws Exception {
        // The file goes in the app's cache dir, so the activity can read it back through a file
        // URI with no storage permission.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "contacts.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("客户");
            // A fax column is no phone column, though its header holds 号码: 李四 stays without a number.
            String[][] cells = {{"姓名", "手机号码", "公司", "传真号码"}, {"张三", "138 1234 5678", "甲公司", ""},
                    {"李四", "无", "", "02166778899"}, {"王五", "13900001111", "", ""}};
            // Row 0 is the header and each later row is one contact, all stored as string cells.
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) row.createCell(c).setCellValue(cells[r][c]);
            }
            // The second, empty sheet gives the workbook more than one sheet, and the assert on
            // layout_sheet_bar expects the sheet bar to be shown for that.
            workbook.createSheet("空表");
            workbook.write(out);
        }
        ScreeningNumberActivity activity = Robolectric.buildActivity(ScreeningNumberActivity.class, open(file)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Parsing finishes off the main thread, so this polls up to 200 times at 25 ms (about 5 s)
        // and idles the main looper each time so posted results reach the adapter; it stops once
        // two items are listed.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_sheet_bar).getVisibility());
        // 2 counts 张三 and 王五; 李四 has only "无" in the mobile column.
        assertEquals("导入通讯录（2）", ((TextView) activity.findViewById(R.id.mb_save)).getText().toString());
        assertTrue(activity.findViewById(R.id.mb_save).isEnabled());
        // Without a measure and layout pass the RecyclerView creates no child views, and
        // getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("姓名：张三", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("公司：甲公司", ((TextView) list.getChildAt(0).findViewById(R.id.tv_company)).getText().toString());
    }

    /**
     * Puts the file's URI in the intent data, which is where the activity looks for the file to
     * read.
     */
    private static Intent open(File file) {
        return new Intent(RuntimeEnvironment.getApplication(), ScreeningNumberActivity.class).setData(Uri.fromFile(file));
    }

    @Test
    public void theHintOnAFileOfUnknownTypeKeepsItsTextWhenTheScreenIsRecreated() {
        // This file is never written and has no extension, so the activity cannot tell its type
        // and shows the hint.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "contacts");
        ActivityController<ScreeningNumberActivity> controller = Robolectric.buildActivity(ScreeningNumberActivity.class, open(file)).setup();
        // The test expects two hint sheets after recreation, and each must show the URI string, so
        // a sheet restored by the fragment manager has to keep its text.
        controller.recreate();
        int sheets = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (!(f instanceof BottomSheetParseException)) continue;
            sheets++;
            assertEquals(Uri.fromFile(file).toString(), ((TextView) f.getView().findViewById(R.id.tv_content)).getText().toString());
        }
        assertEquals(2, sheets);
    }

    @Test
    public void aTextFileReadEndingAfterTheScreenClosedIsDropped() {
        // A paused executor queues AsyncTask work until runAll, so the read can be made to finish
        // after the activity is gone.
        PausedExecutorService reader = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(reader);
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.txt");
        ActivityController<ScreeningNumberActivity> controller = Robolectric.buildActivity(ScreeningNumberActivity.class, open(missing)).setup();
        // Destroys the screen before the read has run, then runs the read and idles the looper;
        // the test passes only if delivering the late result does not throw.
        controller.pause().stop().destroy();
        reader.runAll();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isDestroyed());
    }
}
