/*
 * readAll collapses the address book's entries by contact id into transfer contacts, each with its
 * numbers de-duplicated, and leaves out contacts without numbers. importBundle writes a bundle
 * back one contact at a time, counts each as imported, skipped or failed, and reports progress
 * after every contact. Duplicate checks use ContactTextUtils.normalizeNumber, so "+86
 * 138-0000-0000" and "+8613800000000" count as the same.
 */
package com.velretix.contacts.transfer;

import android.content.Context;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.utils.ContactAddUtils;
import com.velretix.contacts.base.contacts.utils.ContactQueryUtils;
import com.velretix.contacts.main.excel.ContactTextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the address book into transfer contacts, and writes a received bundle into it.
 */
public final class TransferContacts {

    public interface ProgressListener {
        void onProgress(int done, int total);
    }

    /**
     * Each contact of a bundle adds to exactly one count, so the three always sum to the bundle
     * size.
     */
    public static final class Result {
        public int imported;
        public int skipped;
        public int failed;
    }

    private TransferContacts() {
    }

    /**
     * Every contact that has a number, with its numbers in the order the address book gives.
     */
    public static List<TransferBundle.Contact> readAll(Context context) {
        // Keyed by contact id in first-seen order, so several entries with one id merge into a
        // single contact.
        Map<Long, TransferBundle.Contact> byId = new LinkedHashMap<>();
        for (ContactInfo info : ContactQueryUtils.getContactDetails(context, "")) {
            if (info.getPhoneNumbers().isEmpty()) continue;
            TransferBundle.Contact contact = byId.get(info.getContactId());
            if (contact == null) {
                contact = new TransferBundle.Contact();
                // The name comes from the first entry seen for that id.
                contact.name = info.getName();
                byId.put(info.getContactId(), contact);
            }
            for (String phone : info.getPhoneNumbers()) {
                // Exact string match here, so numbers that differ only in format are both kept.
                if (!contact.phones.contains(phone)) contact.phones.add(phone);
            }
        }
        return new ArrayList<>(byId.values());
    }

    /**
     * Adds each contact; with skipDuplicates a contact whose number is already in the address book
     * (or earlier in the bundle) is skipped.
     */
    public static Result importBundle(Context context, TransferBundle bundle, boolean skipDuplicates, ProgressListener listener) {
        Result result = new Result();
        // Holds normalized numbers, and is filled from the address book only when skipDuplicates
        // is set.
        Set<String> known = new HashSet<>();
        if (skipDuplicates) {
            for (ContactInfo info : ContactQueryUtils.getContactDetails(context, "")) {
                for (String phone : info.getPhoneNumbers()) known.add(ContactTextUtils.normalizeNumber(phone));
            }
        }
        int total = bundle.contacts.size();
        for (int i = 0; i < total; i++) {
            TransferBundle.Contact contact = bundle.contacts.get(i);
            // One known number is enough to skip the whole contact.
            if (skipDuplicates && isKnown(contact, known)) {
                result.skipped++;
            } else {
                ContactInfo info = new ContactInfo();
                info.setName(contact.name);
                info.setPhoneNumbers(new ArrayList<>(contact.phones));
                try {
                    // A return above 0 counts as imported; 0 or less, or an exception, counts as
                    // failed.
                    if (ContactAddUtils.BatchAddContact2(Collections.singletonList(info), context, "", -1) > 0) result.imported++;
                    else result.failed++;
                } catch (Exception e) {
                    result.failed++;
                }
                // The numbers join the known set whether or not the add worked, so a later contact
                // sharing one of them is skipped.
                for (String phone : contact.phones) known.add(ContactTextUtils.normalizeNumber(phone));
            }
            // Called on the caller's thread after every contact; three contacts report (1,3),
            // (2,3) and (3,3).
            if (listener != null) listener.onProgress(i + 1, total);
        }
        return result;
    }

    private static boolean isKnown(TransferBundle.Contact contact, Set<String> known) {
        for (String phone : contact.phones) {
            if (known.contains(ContactTextUtils.normalizeNumber(phone))) return true;
        }
        return false;
    }
}
