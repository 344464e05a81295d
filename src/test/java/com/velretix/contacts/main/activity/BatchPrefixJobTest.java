/*
 * Exercises ContactsBatchPrefixActivity on the four sample contacts with a VIP login. A prefix is
 * added to all of them, replaced on all of them, then removed from one chosen contact. Each
 * change() waits for both the provider, read through Host.all(), and the reloaded adapter, so
 * every step starts from the stored result of the step before. Names are compared sorted, so list
 * order does not affect those checks.
 */
package com.velretix.contacts.main.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velretix.contacts.Host;
import com.velretix.contacts.R;
import com.velretix.contacts.base.contacts.ContactInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatchPrefixJobTest {

    /**
     * Sorts in natural String order (null comparator). By code point, "张三" sorts after "客户-王五"
     * because 客 is U+5BA2 and 张 is U+5F20.
     */
    private static String names(List<ContactInfo> contacts) {
        List<String> names = new ArrayList<>();
        for (ContactInfo info : contacts) names.add(info.getName());
        names.sort(null);
        return names.toString();
    }

    /**
     * Opens the prefix dialog on the selection, picks the mode, fills the prefixes and confirms;
     * then waits until the provider and the reloaded list both hold the expected names.
     */
    private static void change(ContactsBatchPrefixActivity activity, BaseQuickAdapter<ContactInfo, ?> adapter,
                               int mode, String oldPrefix, String newPrefix, String expected) throws Exception {
        activity.findViewById(R.id.mb_apply).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(mode).performClick();
        ((EditText) dialog.findViewById(R.id.et_old_prefix)).setText(oldPrefix);
        ((EditText) dialog.findViewById(R.id.et_new_prefix)).setText(newPrefix);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polling both sources stops the check from passing on the provider before the list has
        // reloaded, or the reverse.
        Host.waitFor(() -> names(Host.all()).equals(expected) && names(adapter.getData()).equals(expected));
        assertEquals(expected, names(Host.all()));
    }

    @Test
    public void aPrefixIsAddedReplacedAndRemovedOnTheChosenContacts() throws Exception {
        Host.prepare();
        Host.logInVip();
        Host.addSample();
        ContactsBatchPrefixActivity activity = Robolectric.buildActivity(ContactsBatchPrefixActivity.class).setup().get();
        @SuppressWarnings("unchecked")
        BaseQuickAdapter<ContactInfo, ?> adapter = (BaseQuickAdapter<ContactInfo, ?>) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
        Host.waitFor(() -> adapter.getData().size() == 4);
        // Listed in the provider's name order (it sorts by code point here), not by contact id.
        List<String> listed = new ArrayList<>();
        for (ContactInfo info : adapter.getData()) listed.add(info.getName());
        assertEquals("[张三, 李四, 没号码, 王五]", listed.toString());
        CheckBox all = activity.findViewById(R.id.cb);

        // The cb box is clicked before each of the first two changes. The third change acts only
        // on one contact picked by a row click.
        all.performClick();
        change(activity, adapter, R.id.tv_mode_add, "", "VIP-", "[VIP-张三, VIP-李四, VIP-没号码, VIP-王五]");
        all.performClick();
        change(activity, adapter, R.id.tv_mode_replace, "VIP-", "客户-", "[客户-张三, 客户-李四, 客户-没号码, 客户-王五]");
        // The row of 客户-张三 is searched for rather than assumed. If it is absent, the loop runs
        // past the end and throws IndexOutOfBoundsException. Clicking it through the item listener
        // chooses only that contact, so the other three keep 客户- and 张三 becomes bare.
        int zhang = 0;
        while (!adapter.getData().get(zhang).getName().equals("客户-张三")) zhang++;
        adapter.getOnItemClickListener().onItemClick(adapter, activity.findViewById(R.id.recyclerView), zhang);
        change(activity, adapter, R.id.tv_mode_remove, "客户-", "", "[客户-李四, 客户-没号码, 客户-王五, 张三]");
    }
}
