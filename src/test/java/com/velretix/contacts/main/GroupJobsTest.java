/*
 * Drives the contact-group screens end to end under Robolectric. The groups tab of MainActivity
 * creates, renames and deletes groups, and ContactsByGroupActivity with
 * SelectContactsToGroupActivity removes, exports and adds members. Each test starts from the state
 * that Host.prepare and Host.addSample leave. Each UI step is followed by Host.waitFor on the
 * adapter or on groups(), so an assertion runs only after the reload it depends on has landed.
 * groups() reads groups through ContactGroupUtils rather than the list, so the assertions check
 * stored state and not only what is on screen.
 */
package com.velretix.contacts.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velretix.contacts.Host;
import com.velretix.contacts.R;
import com.velretix.contacts.base.bean.GroupInfo;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.utils.ContactGroupUtils;
import com.velretix.contacts.base.view.SideGameBar;
import com.velretix.contacts.main.activity.ContactsByGroupActivity;
import com.velretix.contacts.main.activity.SelectContactsToGroupActivity;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * Runs before each test. The first test expects this sample to hold exactly one group with one
     * member, and the second expects that group to come first from getGroups().
     */
    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Host.addSample();
    }

    /**
     * Confirms whichever dialog opened most recently. The cast throws ClassCastException if that
     * dialog is not an androidx AlertDialog, so call this only right after the click that opens a
     * confirm dialog.
     */
    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Joins each group's name and member count with no separator, in the order getGroups() returns
     * them. For example, a group named 客户 with one contact becomes "客户1". A new ContactGroupUtils
     * is made on every call.
     */
    private static List<String> groups() {
        List<String> titles = new ArrayList<>();
        for (GroupInfo group : new ContactGroupUtils(RuntimeEnvironment.getApplication()).getGroups()) {
            titles.add(group.getName() + group.getContactsCount());
        }
        return titles;
    }

    /**
     * Forces a measure and a 1080x1920 layout so the RecyclerView attaches its rows; before a
     * layout pass it has no children and getChildAt returns null. The position indexes attached
     * children, which matches the adapter position only while every row fits on screen, as it does
     * for these short lists.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    @Test
    public void groupsTabListsCountsCreatesRenamesAndDeletes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_group);
        View tab = null;
        // The lookup runs after the tab switch and keeps the last GroupListFragment found. If none
        // is attached, tab stays null and the next line throws NullPointerException.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof GroupListFragment) tab = f.getView();
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        // Waits for the single sample group. Its count label is expected as the count followed by
        // the 位 suffix.
        Host.waitFor(() -> adapter.getData().size() == 1);
        assertEquals("1位", ((TextView) row(list, 0).findViewById(R.id.tv_num)).getText().toString());

        // The floating button opens the name dialog, and the name goes into its et field before
        // the positive button saves it. A new group has zero members, hence "同事0" after "客户1".
        tab.findViewById(R.id.extended_fab).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et)).setText("同事");
        positive();
        Host.waitFor(() -> adapter.getData().size() == 2);
        assertEquals("[客户1, 同事0]", groups().toString());

        // Row 1 is the new group, the same order groups() reads. The adapter size does not change
        // on a rename, so the wait polls the stored names instead, and the count stays 0.
        row(list, 1).findViewById(R.id.bt_rename).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et)).setText("朋友");
        positive();
        Host.waitFor(() -> groups().toString().equals("[客户1, 朋友0]"));
        assertEquals("[客户1, 朋友0]", groups().toString());

        // Deleting row 0 removes the sample group itself, leaving only the renamed one. The wait
        // is on the list size and the assertion is on the stored groups.
        row(list, 0).findViewById(R.id.bt_delete).performClick();
        positive();
        Host.waitFor(() -> adapter.getData().size() == 1);
        assertEquals("[朋友0]", groups().toString());
    }

    @Test
    public void groupMembersAreListedRemovedExportedAndAdded() throws Exception {
        // With the VIP login in place, 赵六 is added to the 客户 group, so together with the sample
        // member that group holds two contacts.
        Host.logInVip();
        Host.add(Host.contact("赵六", "", "客户", "13600003333"));
        // Group 0 is the sample group, and its id and name are the extras this screen is started
        // with.
        long id = new ContactGroupUtils(RuntimeEnvironment.getApplication()).getGroups().get(0).getId();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsByGroupActivity.class).putExtra("id", id).putExtra("name", "客户");
        ContactsByGroupActivity activity = Robolectric.buildActivity(ContactsByGroupActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        @SuppressWarnings("unchecked")
        BaseQuickAdapter<ContactInfo, ?> adapter = (BaseQuickAdapter<ContactInfo, ?>) list.getAdapter();
        Host.waitFor(() -> adapter.getData().size() == 2);
        // The title combines the group name with the loaded member count, here 2.
        assertEquals("客户（2人)", activity.getSupportActionBar().getTitle().toString());

        // Clicking row 0 through the adapter's own listener marks it for the delete that follows.
        // Its name is kept to check that the exported sheet no longer lists it.
        adapter.getOnItemClickListener().onItemClick(adapter, row(list, 0), 0);
        String removed = adapter.getData().get(0).getName();
        activity.findViewById(R.id.mb_delete).performClick();
        positive();
        Host.waitFor(() -> adapter.getData().size() == 1);
        assertEquals("[客户1]", groups().toString());

        // Clicking cb chooses every remaining member before the export. Format entry 0 is taken,
        // and the file is read back as an XLSX workbook.
        activity.findViewById(R.id.cb).performClick();
        activity.findViewById(R.id.mb_export).performClick();
        ListView formats = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The chooser is captured so the wait can tell the result dialog apart from it. The export
        // counts as done once a different AlertDialog is the latest one.
        Dialog chooser = ShadowDialog.getLatestDialog();
        formats.performItemClick(formats.getChildAt(0), 0, 0);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != chooser && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Only the file name from the message is used, resolved against the activity's external
        // files directory.
        String path = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        try (XSSFWorkbook book = new XSSFWorkbook(new File(activity.getExternalFilesDir(null), new File(path).getName()))) {
            // Two physical rows are the header plus the one remaining member, and row 1, cell 0
            // must not be the removed name.
            assertEquals(2, book.getSheetAt(0).getPhysicalNumberOfRows());
            assertTrue(!book.getSheetAt(0).getRow(1).getCell(0).toString().equals(removed));
        }

        // Robolectric records the started intent but does not launch it, so the selection screen
        // is built from that intent by hand.
        activity.findViewById(R.id.mb_add).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        SelectContactsToGroupActivity select = Robolectric.buildActivity(SelectContactsToGroupActivity.class, add).setup().get();
        @SuppressWarnings("unchecked")
        BaseQuickAdapter<ContactInfo, ?> candidates = (BaseQuickAdapter<ContactInfo, ?>) ((RecyclerView) select.findViewById(R.id.recyclerView)).getAdapter();
        // Four candidates are expected: five contacts in all, minus the one member still in the
        // group. The removed member is still a contact, only no longer in the group.
        Host.waitFor(() -> candidates.getData().size() == 4);
        // The letter overlay ends when the parent takes over the gesture (cancel), as it does on a lift.
        SideGameBar bar = select.findViewById(R.id.sc_game);
        // The side bar is given a fixed 40x780 size so the touch at (20, 10) lands inside it. The
        // down press should show the tv_game overlay.
        bar.layout(0, 0, 40, 780);
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(780, View.MeasureSpec.EXACTLY));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 10, 0));
        assertEquals(View.VISIBLE, select.findViewById(R.id.tv_game).getVisibility());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 20, 10, 0));
        assertEquals(View.GONE, select.findViewById(R.id.tv_game).getVisibility());
        // radioButtonAll chooses every candidate, and mb_add is expected to finish the screen with
        // RESULT_OK.
        select.findViewById(R.id.radioButtonAll).performClick();
        select.findViewById(R.id.mb_add).performClick();
        Host.waitFor(select::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The result is delivered back to the group screen by hand. Four added plus the one
        // remaining member gives five, both in the list and as "客户5".
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        Host.waitFor(() -> adapter.getData().size() == 5);
        assertEquals("[客户5]", groups().toString());
    }
}
