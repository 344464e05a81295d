/*
 * Runs whole import jobs from files, pasted text and a column-mapped workbook into the contacts
 * provider, then reads back what was stored. Each test starts from Host.prepare, a VIP login and
 * one seeded contact in group 客户. The helpers build a one-sheet workbook, drive a screen through
 * save, its confirm dialog and the optional result dialog, and then read contacts by name or raw
 * Data rows by MIME type. The name prefix and suffix set in ScreeningPrefs decide the shown names
 * that the asserts look up.
 */
package com.velretix.contacts.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.velretix.contacts.Host;
import com.velretix.contacts.R;
import com.velretix.contacts.base.bean.GroupInfo;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.utils.ContactGroupUtils;
import com.velretix.contacts.main.excel.ExcelImportActivity;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prefs.ScreeningPrefs;

@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Host.logInVip();
        // The seeded contact counts toward the totals below: five contacts in the first test are
        // four imported plus this one, and 客户2 in the second test is this one plus 孙七.
        Host.add(Host.contact("老客户", "", "客户", "13000000000"));
    }

    /**
     * Takes ownership of the given workbook and closes it with the stream, so either an
     * XSSFWorkbook or an HSSFWorkbook can be passed; all cells go into one sheet, 联系人.
     */
    static File workbook(Workbook workbook, String name, String[]... cells) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (Workbook book = workbook; FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet("联系人");
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) row.createCell(c).setCellValue(cells[r][c]);
            }
            book.write(out);
        }
        return file;
    }

    /**
     * Assumes the latest dialog is an androidx AlertDialog; any other dialog type fails here with
     * a ClassCastException.
     */
    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits for the save button to become enabled, which happens once parsing is done, before
     * picking the choice; rb_2 is the choice that ends with a result dialog.
     */
    private static void importFile(File file, int choice) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreeningNumberActivity.class).setData(Uri.fromFile(file));
        ScreeningNumberActivity activity = Robolectric.buildActivity(ScreeningNumberActivity.class, intent).setup().get();
        Host.waitFor(() -> activity.findViewById(R.id.mb_save).isEnabled());
        activity.findViewById(choice).performClick();
        activity.findViewById(R.id.mb_save).performClick();
        positive();
        finish(activity, choice == R.id.rb_2);
    }

    /** The first choice closes the screen when done; the second asks to confirm its result first. */
    private static void finish(Activity activity, boolean resultDialog) throws Exception {
        // The confirm dialog is captured first so the wait below needs a newer AlertDialog;
        // otherwise positive() could hit the dialog that was already answered.
        if (resultDialog) {
            android.app.Dialog confirm = ShadowDialog.getLatestDialog();
            Host.waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog);
            positive();
        }
        Host.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    /**
     * Keyed by shown name, so two contacts with the same name keep only the last one.
     */
    private static Map<String, ContactInfo> byName() {
        Map<String, ContactInfo> map = new HashMap<>();
        for (ContactInfo info : Host.all()) map.put(info.getName(), info);
        return map;
    }

    /** DATA1 of each row of the kind, followed by the given columns, space-separated. */
    static List<String> column(String mimeType, String... more) {
        List<String> values = new ArrayList<>();
        List<String> projection = new ArrayList<>(Arrays.asList(more));
        // DATA1 is put at index 0 so that cursor column 0 is always DATA1 and the extra columns
        // follow in the order given.
        projection.add(0, ContactsContract.Data.DATA1);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection.toArray(new String[0]), ContactsContract.Data.MIMETYPE + " = ?", new String[]{mimeType}, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(cursor.getString(0));
                // A null column is appended as the text "null", because StringBuilder.append turns
                // a null String into that word.
                for (int i = 1; i < projection.size(); i++) row.append(' ').append(cursor.getString(i));
                values.add(row.toString());
            }
        }
        return values;
    }

    @Test
    public void filesAndPastedTextLandWithTheShownNamesThroughEitherChoice() throws Exception {
        // With prefix VIP and suffix index 0, a row 张三 of company 甲公司 is stored as VIP-张三-甲公司; a
        // text line has no company, so 王五 becomes VIP-王五- with a trailing dash.
        ScreeningPrefs.setPrefix("VIP");
        ScreeningPrefs.setSuffixIndex(0);
        String[] header = {"姓名", "手机号码", "公司", "职位", "地址", "备注", "生日", "群组"};
        // The spaced number 138 1234 5678 is expected back as 13812345678.
        importFile(workbook(new XSSFWorkbook(), "a.xlsx", header,
                new String[]{"张三", "138 1234 5678", "甲公司", "经理", "上海路1号", "老朋友", "1990-01-02", "客户"}), R.id.rb_1);
        importFile(workbook(new HSSFWorkbook(), "b.xls", header,
                new String[]{"李四", "13900001111", "乙公司", "", "", "", "", "新组"}), R.id.rb_2);
        File txt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.txt");
        // The second line has no number and must be skipped, so only 王五 is imported from this
        // file.
        Files.write(txt.toPath(), "王五 13700002222\n没有号码\n".getBytes(StandardCharsets.UTF_8));
        importFile(txt, R.id.rb_1);

        InputPhoneActivity paste = Robolectric.buildActivity(InputPhoneActivity.class).setup().get();
        ((EditText) paste.findViewById(R.id.ed_text)).setText("赵六 13600003333");
        paste.findViewById(R.id.mb_save).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et)).setText("粘贴");
        positive();
        finish(paste, true);

        Map<String, ContactInfo> contacts = byName();
        // 5 is 张三, 李四, 王五 and 赵六 plus the seeded 老客户.
        assertEquals(5, contacts.size());
        ContactInfo zhang = contacts.get("VIP-张三-甲公司");
        assertEquals("[13812345678]", zhang.getPhoneNumbers().toString());
        assertEquals("经理", zhang.getJobTitle());
        assertEquals("上海路1号", zhang.getAddress());
        assertEquals("老朋友", zhang.getRemarks());
        assertEquals("客户", zhang.getGroup());
        // The birthday is stored as an Event row with TYPE_BIRTHDAY, and column() appends that
        // type after the date.
        assertEquals("[1990-01-02 " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + "]",
                column(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Event.TYPE).toString());
        assertEquals("新组", contacts.get("VIP-李四-乙公司").getGroup());
        assertEquals("[13700002222]", contacts.get("VIP-王五-").getPhoneNumbers().toString());
        assertEquals("[13600003333]", contacts.get("粘贴-赵六").getPhoneNumbers().toString());
    }

    @Test
    public void mappedExcelColumnsLandAndGroupsAreReusedOrMadeOnce() throws Exception {
        // An empty prefix and suffix index -1 leave names as they are in the sheet, so 孙七 is
        // looked up as is.
        ScreeningPrefs.setPrefix("");
        ScreeningPrefs.setSuffixIndex(-1);
        // Two rows share 同事, which does not exist yet, and one row uses 客户, which the seeded
        // contact already has.
        File file = workbook(new XSSFWorkbook(), "d.xlsx", new String[]{"姓名", "电话", "邮箱", "所属"},
                new String[]{"孙七", "13500004444", "sun@example.com", "客户"}, new String[]{"周八", "13400005555", "", "同事"},
                new String[]{"吴九", "13300006666", "", "同事"});
        ExcelImportActivity activity = Robolectric.buildActivity(ExcelImportActivity.class,
                ExcelImportActivity.createIntent(RuntimeEnvironment.getApplication(), Uri.fromFile(file), "xlsx")).setup().get();
        LinearLayout mapping = activity.findViewById(R.id.ll_mapping_row);
        // Mapping rows are added once the file is read, so this waits for five children before
        // clicking the fifth.
        Host.waitFor(() -> mapping.getChildCount() == 5);
        mapping.getChildAt(4).performClick();
        ListView fields = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks item 8 of the field list for that column; the getGroup and group-count asserts
        // below depend on this pick.
        fields.performItemClick(fields.getChildAt(8), 8, 8);
        Host.waitFor(() -> activity.findViewById(R.id.mb_save).isEnabled());
        activity.findViewById(R.id.mb_save).performClick();
        positive();
        finish(activity, false);

        Map<String, ContactInfo> contacts = byName();
        assertEquals("客户", contacts.get("孙七").getGroup());
        assertEquals("同事", contacts.get("吴九").getGroup());
        // Only 孙七 has an e-mail, and the empty cells of the other rows must add no Email rows.
        assertEquals("[sun@example.com]", column(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).toString());
        List<String> titles = new ArrayList<>();
        for (GroupInfo group : new ContactGroupUtils(activity).getGroups()) titles.add(group.getName() + group.getContactsCount());
        // 客户2 is 老客户 plus 孙七, so the existing group was reused; 同事2 is 周八 plus 吴九 in one group, so
        // 同事 was made only once.
        assertEquals("[客户2, 同事2]", titles.toString());
    }
}
