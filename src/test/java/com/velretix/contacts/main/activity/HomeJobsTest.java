/*
 * Covers three home-side flows under Robolectric: counting pasted numbers in InputPhoneActivity,
 * carrying a nickname prefix set on the home screen into the paste import dialog, and listing and
 * deleting export records in ContactsExportListActivity. Database work runs on a separate thread
 * through off, and the list checks poll with waitFor because loading is asynchronous.
 */
package com.velretix.contacts.main.activity;

import static com.velretix.contacts.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velretix.contacts.R;
import com.velretix.contacts.main.MainActivity;
import com.velretix.contacts.main.room.AppDatabase;
import com.velretix.contacts.main.room.ExportFileRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /** Room refuses the main thread. */
    private static <T> T off(java.util.concurrent.Callable<T> work) throws Exception {
        // A new single-thread executor is made for each call; get() blocks until the work ends and
        // rethrows any failure wrapped in an ExecutionException.
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void pastedNumbersAreCountedForImport() {
        InputPhoneActivity activity = Robolectric.buildActivity(InputPhoneActivity.class).setup().get();
        TextView save = activity.findViewById(R.id.mb_save);
        ((EditText) activity.findViewById(R.id.ed_text)).setText("张三 13812345678\n没有号码\n李四 13900001111");
        // 2 counts the lines 张三 and 李四; the line 没有号码 holds no number and is not counted.
        assertEquals("导入到通讯录（2）", save.getText().toString());
        assertTrue(save.isEnabled());
        // Clearing the text brings the count to 0, and at 0 the save button must be disabled.
        activity.findViewById(R.id.mb_clear).performClick();
        assertEquals("导入到通讯录（0）", save.getText().toString());
        assertFalse(save.isEnabled());
    }

    @Test
    public void theHomeNicknamePrefixPrefillsThePasteImportDialog() throws Exception {
        // Host state and a VIP login are set up before MainActivity is built.
        com.velretix.contacts.Host.prepare();
        com.velretix.contacts.Host.logInVip();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The floating button opens a dialog with an et field, and its positive button stores the
        // typed prefix.
        main.findViewById(R.id.extended_fab).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et)).setText("VIP客户-");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A separate paste screen is built after the home dialog is closed, so the prefill below
        // only passes if the prefix outlives the dialog that set it.
        InputPhoneActivity paste = Robolectric.buildActivity(InputPhoneActivity.class).setup().get();
        ((EditText) paste.findViewById(R.id.ed_text)).setText("张三 13812345678");
        paste.findViewById(R.id.mb_save).performClick();
        assertEquals("VIP客户-", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et)).getText().toString());
    }

    @Test
    public void exportHistoryListsAndDeletesRecords() throws Exception {
        ExportFileRecord record = new ExportFileRecord();
        record.setFileName("联系人导出_1.xlsx");
        record.setFilePath("/sdcard/Download/联系人导出/联系人导出_1.xlsx");
        record.setCreateTime(System.currentTimeMillis());
        // Room rejects queries on the main thread, so the record is inserted through off.
        off(() -> AppDatabase.getInstance(RuntimeEnvironment.getApplication()).exportFileRecordDao().insert(record));

        ContactsExportListActivity activity = Robolectric.buildActivity(ContactsExportListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list loads from the database asynchronously, so this waits for exactly one record
        // before laying the list out.
        waitFor(() -> ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("联系人导出_1.xlsx", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        // The delete icon asks for confirmation first; nothing is removed until the positive
        // button is clicked.
        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().isEmpty());
        // Checks the database as well as the adapter, so a delete that only removes the row from
        // the list would fail here.
        assertTrue(off(() -> AppDatabase.getInstance(activity).exportFileRecordDao().getAll()).isEmpty());
    }
}
