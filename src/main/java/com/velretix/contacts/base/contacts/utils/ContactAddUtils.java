/*
 * Turns ContactInfo records into ContentProviderOperations and applies each list as one batch
 * against the contacts provider. Every contact gets one raw-contact insert, followed by data rows
 * that point to it by its index in the batch, so each record's rows attach to its own raw contact.
 * Group titles are resolved to ids through ContactGroupUtils, which creates any group that is
 * missing. The ids are kept in groupCache across calls until a caller clears it, as
 * ContactsAddTaskV2 does at the start of a run.
 */
package com.velretix.contacts.base.contacts.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.utils.StringUtils;
import com.velretix.contacts.main.excel.RichContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes contacts into the address book in one batch each; a RichContactInfo (Excel import) also gets its
 * emails, websites, nickname and department.
 */
public class ContactAddUtils {

    /**
     * Group title to group id, shared by the batches of one import run and cleared at its start.
     */
    public static final Map<String, Long> groupCache = new HashMap<>();

    /**
     * The name is written as prefix-name-suffix, the suffix being the field picked by selectedIndex
     * (0 company, 1 job title, 2 address, 3 group, 4 remarks; -1 none), as the screening list shows
     * it. Returns the number of operations applied, 0 for an empty list.
     */
    public static int BatchAddContact2(List<ContactInfo> list, Context context, String prefix, int selectedIndex)
            throws RemoteException, OperationApplicationException {
        // One list for the whole batch, so a back-reference index is a position within this list.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (ContactInfo info : list) {
            // The index the raw-contact insert below will take. If the first contact produced 5
            // operations, the second contact's back is 5.
            int back = ops.size();
            // Null account type and name make a local contact on the device, not tied to any
            // synced account.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
            // The display name comes from fullName, so the prefix and the chosen suffix are stored
            // as part of the name.
            add(ops, back, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    CommonDataKinds.StructuredName.DISPLAY_NAME, fullName(info, prefix, selectedIndex));
            for (String phone : info.getPhoneNumbers()) {
                add(ops, back, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, phone);
            }
            // Only RichContactInfo records carry the extra fields; for any other record the
            // department counts as empty.
            RichContactInfo rich = info instanceof RichContactInfo ? (RichContactInfo) info : null;
            String department = rich == null ? "" : rich.getDepartment();
            // One organization row holds company, title and department. It is skipped when all
            // three are empty, and an empty department is stored as null.
            if (!StringUtils.isEmpty(info.getCompany()) || !StringUtils.isEmpty(info.getJobTitle()) || !department.isEmpty()) {
                ops.add(row(back, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Organization.COMPANY, info.getCompany())
                        .withValue(CommonDataKinds.Organization.TITLE, info.getJobTitle())
                        .withValue(CommonDataKinds.Organization.DEPARTMENT, department.isEmpty() ? null : department).build());
            }
            if (rich != null) {
                for (String email : rich.getEmails()) add(ops, back, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, email);
                for (String url : rich.getWebsites()) add(ops, back, CommonDataKinds.Website.CONTENT_ITEM_TYPE, CommonDataKinds.Website.URL, url);
                // add skips an empty nickname, so no blank row is written for it.
                add(ops, back, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.NAME, rich.getNickname());
            }
            // Address and note rows are likewise dropped by add when their value is empty.
            add(ops, back, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, info.getAddress());
            add(ops, back, CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, info.getRemarks());
            // The birthday is stored as a birthday event exactly as given; its format is not
            // checked.
            if (!StringUtils.isEmpty(info.getBirthday())) {
                ops.add(row(back, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY)
                        .withValue(CommonDataKinds.Event.START_DATE, info.getBirthday()).build());
            }
            if (!StringUtils.isEmpty(info.getGroup())) {
                // May query the provider and create a group. A result of 0 or below means there is
                // no usable group, and the membership row is left out.
                long groupId = groupId(context, info.getGroup());
                if (groupId > 0) {
                    add(ops, back, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                            CommonDataKinds.GroupMembership.GROUP_ROW_ID, String.valueOf(groupId));
                }
            }
        }
        // With nothing to apply, returning 0 makes ContactsAddTaskV2 treat the batch as failed.
        if (ops.isEmpty()) return 0;
        // applyBatch throws on failure rather than returning part of the results, so on success
        // the count equals ops.size().
        ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        return results.length;
    }

    /**
     * Example: prefix "A", name "Li", selectedIndex 0 and company "X" give "A-Li-X". An empty
     * prefix gives "Li-X", and an index outside 0-4 gives "A-Li". An empty chosen field still adds
     * the dash, as in "A-Li-".
     */
    static String fullName(ContactInfo info, String prefix, int selectedIndex) {
        StringBuilder name = new StringBuilder();
        if (!StringUtils.isEmpty(prefix)) name.append(prefix).append("-");
        name.append(info.getName());
        String[] suffixes = {info.getCompany(), info.getJobTitle(), info.getAddress(), info.getGroup(), info.getRemarks()};
        if (selectedIndex >= 0 && selectedIndex < suffixes.length) name.append("-").append(suffixes[selectedIndex]);
        return name.toString();
    }

    private static void add(List<ContentProviderOperation> ops, int back, String mimeType, String column, String value) {
        // A value that StringUtils.isEmpty reports as empty produces no row.
        if (StringUtils.isEmpty(value)) return;
        ops.add(row(back, mimeType).withValue(column, value).build());
    }

    /** A data row of the given kind for the raw contact inserted at operation index back. */
    private static ContentProviderOperation.Builder row(int back, String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    private static long groupId(Context context, String title) {
        // A cached id is reused for the rest of the run without asking the provider again.
        Long cached = groupCache.get(title);
        if (cached != null) return cached;
        ContactGroupUtils groups = new ContactGroupUtils(context);
        long id = -1;
        // The loop does not stop at a match, so when several groups share the title, the last one
        // listed wins.
        for (com.velretix.contacts.base.bean.GroupInfo group : groups.getGroups()) {
            if (title.equals(group.getName())) id = group.getId();
        }
        // Creates the group when none matched. Whatever createGroup returns is cached, so a
        // non-positive result is not retried until the cache is cleared.
        if (id <= 0) id = groups.createGroup(title);
        groupCache.put(title, id);
        return id;
    }
}
