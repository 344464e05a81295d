/*
 * Covers three contact jobs on the four sample contacts with a VIP login. ContactsExportActivity
 * searches and exports to XLSX and vCard files, and the history screen then lists both exports.
 * ContactsDeleteActivity removes contacts whose names carry a saved prefix. ContactsQueryTask
 * keeps two overlapping searches apart. export() picks a format in the chooser, waits for the
 * result dialog and derives the file from its message, so exports must run one after another. The
 * delete test borrows positive() and column() from ImportJobsTest.
 */
package com.velretix.contacts.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velretix.contacts.Host;
import com.velretix.contacts.R;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.ContactsQueryTask;
import com.velretix.contacts.base.contacts.utils.ContactAddUtils;
import com.velretix.contacts.base.contacts.utils.ContactGroupUtils;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import prefs.ScreeningPrefs;

@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Host.logInVip();
        Host.addSample();
    }

    /**
     * Returns a sorted copy of the adapter's names, so assertions do not depend on display order.
     */
    private static List<String> names(BaseQuickAdapter<ContactInfo, ?> adapter) {
        List<String> names = new ArrayList<>();
        for (ContactInfo info : adapter.getData()) names.add(info.getName());
        names.sort(null);
        return names;
    }

    /**
     * Uses the activity's adapter field directly and waits until its size equals the expected
     * count before returning it.
     */
    private static <T extends ContactsExportActivity> BaseQuickAdapter<ContactInfo, ?> search(T activity, String keyword, int expected) throws Exception {
        ((EditText) activity.findViewById(R.id.et_keyword)).setText(keyword);
        activity.findViewById(R.id.mb_search).performClick();
        BaseQuickAdapter<ContactInfo, ?> adapter = activity.adapter;
        Host.waitFor(() -> adapter.getData().size() == expected);
        return adapter;
    }

    /** Picks a format in the export dialog and returns the file the export wrote. */
    private static File export(ContactsExportActivity activity, int format) throws Exception {
        activity.findViewById(R.id.mb_action).performClick();
        ListView formats = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The index serves as both position and id. In the test, 0 produces an XLSX file and 1 a
        // vCard file.
        formats.performItemClick(formats.getChildAt(format), format, format);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != chooser && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The message starts with the 文件路径： label. new File(message).getName() keeps only the text
        // after the last separator, so "文件路径：/dir/a.xlsx" yields "a.xlsx" as long as the path has
        // a directory.
        assertTrue(message, message.startsWith("文件路径："));
        return new File(activity.getExternalFilesDir(null), new File(message).getName());
    }

    @Test
    public void exportListsSearchesAndWritesTheProvidersContacts() throws Exception {
        ContactsExportActivity activity = Robolectric.buildActivity(ContactsExportActivity.class).setup().get();
        assertEquals("[张三]", names(search(activity, "张", 1)).toString());
        assertEquals("[张三, 李四, 没号码, 王五]", names(search(activity, "", 4)).toString());
        ((CheckBox) activity.findViewById(R.id.cb)).setChecked(true);

        try (XSSFWorkbook book = new XSSFWorkbook(export(activity, 0))) {
            Sheet sheet = book.getSheetAt(0);
            // Five physical rows are a header plus the four contacts. Columns 0, 1 and 7 hold the
            // name, the numbers and the group, with several numbers joined by a comma and blank
            // cells printing as empty text.
            assertEquals(5, sheet.getPhysicalNumberOfRows());
            List<String> rows = new ArrayList<>();
            for (int r = 1; r < 5; r++) rows.add(sheet.getRow(r).getCell(0) + " " + sheet.getRow(r).getCell(1) + " " + sheet.getRow(r).getCell(7));
            rows.sort(null);
            assertEquals("[张三 13812345678 客户, 李四 13900001111,02166778899 , 没号码  , 王五 13700002222 ]", rows.toString());
        }
        String vcf = new String(Files.readAllBytes(export(activity, 1).toPath()), StandardCharsets.UTF_8);
        // Splitting on BEGIN:VCARD gives one more piece than there are cards, hence the minus one.
        // The card text uses CRLF line ends.
        assertEquals(4, vcf.split("BEGIN:VCARD").length - 1);
        assertTrue(vcf, vcf.contains("FN:张三\r\nTEL;TYPE=CELL:13812345678\r\nORG:甲公司\r\nEND:VCARD"));

        ContactsExportListActivity history = Robolectric.buildActivity(ContactsExportListActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // The history lists one entry per export made above, two in all.
        Host.waitFor(() -> ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size() == 2);
        assertEquals(2, ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size());
    }

    @Test
    public void deleteByPrefixListsTheMatchesAndRemovesThemWithTheirRows() throws Exception {
        // Adds 甲 in the 客户 group and 乙 in no group. The names listed below show that the VIP
        // argument becomes the prefix VIP-.
        ContactAddUtils.BatchAddContact2(Arrays.asList(Host.contact("甲", "", "客户", "13100000001"), Host.contact("乙", "", "", "13100000002")),
                RuntimeEnvironment.getApplication(), "VIP", -1);
        // The saved nickname prefix decides which contacts the delete screen lists, here only the
        // two VIP- contacts.
        ScreeningPrefs.setNicknamePrefix("VIP");
        ContactsDeleteActivity activity = Robolectric.buildActivity(ContactsDeleteActivity.class).setup().get();
        BaseQuickAdapter<ContactInfo, ?> adapter = activity.adapter;
        Host.waitFor(() -> adapter.getData().size() == 2);
        assertEquals("[VIP-乙, VIP-甲]", names(adapter).toString());
        ((CheckBox) activity.findViewById(R.id.cb)).setChecked(true);
        activity.findViewById(R.id.mb_action).performClick();
        ImportJobsTest.positive();
        // The delete is done when the list is empty and the provider is back to the four sample
        // contacts.
        Host.waitFor(() -> adapter.getData().isEmpty() && Host.all().size() == 4);

        assertEquals(4, Host.all().size());
        // The group count returns to its sample value of one. The phone data rows hold only the
        // sample numbers, so the deleted contacts' data rows went with them.
        assertEquals(1, new ContactGroupUtils(activity).getGroups().get(0).getContactsCount());
        List<String> phones = ImportJobsTest.column(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phones.sort(null);
        assertEquals("[02166778899, 13700002222, 13812345678, 13900001111]", phones.toString());
    }

    @Test
    public void anEarlierSearchNeverReceivesTheContactsOfALaterOne() throws Exception {
        // One task runs both searches, and the second is issued before the first can finish,
        // twenty times over to give overlap a chance. The first callback may see nothing or only
        // 张三, but never 李四's results. cleanup runs once after all rounds.
        ContactsQueryTask task = new ContactsQueryTask(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 20; i++) {
            List<String> first = new ArrayList<>();
            boolean[] second = {false};
            task.fetchContacts("张三", result -> {
                for (ContactInfo info : result) first.add(info.getName());
            });
            task.fetchContacts("李四", result -> second[0] = true);
            Host.waitFor(() -> second[0]);
            assertTrue(first.toString(), first.isEmpty() || first.equals(Arrays.asList("张三")));
        }
        task.cleanup();
    }
}
