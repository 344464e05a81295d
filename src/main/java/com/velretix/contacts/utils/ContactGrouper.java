package com.velretix.contacts.utils;

import android.content.Context;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.utils.ContactQueryUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The address book's contacts with their update times, grouped by the day they were last updated.
 */
public final class ContactGrouper {

    public static final class DateGroup {
        /** yyyy-MM-dd, the key the screen filters by. */
        public String dayKey;
        public String label;
        public int existingCount;
        /** How many of that day's contacts the app itself imported; the address book does not tell, so 0. */
        public int importedCount;
    }

    private ContactGrouper() {
    }

    public static List<ContactInfo> fetchContacts(Context context, boolean sortByTimeDesc) {
        return ContactQueryUtils.queryContactsByTimeRange(context, null, null, null, sortByTimeDesc);
    }

    /**
     * One group per day that has contacts with an update time, newest day first.
     */
    public static List<DateGroup> groupByDate(List<ContactInfo> contacts) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Map<String, DateGroup> groups = new LinkedHashMap<>();
        for (ContactInfo contact : contacts) {
            if (contact.getUpdateTime() <= 0L) continue;
            String day = format.format(new Date(contact.getUpdateTime()));
            DateGroup group = groups.get(day);
            if (group == null) {
                group = new DateGroup();
                group.dayKey = day;
                group.label = day;
                groups.put(day, group);
            }
            group.existingCount++;
        }
        List<DateGroup> result = new ArrayList<>(groups.values());
        result.sort((a, b) -> b.dayKey.compareTo(a.dayKey));
        return result;
    }

    /**
     * Whether the lower-case keyword is in the name, its pinyin or one of the numbers.
     */
    public static boolean matchesKeyword(ContactInfo contact, String lowerKeyword) {
        if (contact.getName().toLowerCase(Locale.ROOT).contains(lowerKeyword)) return true;
        if (contact.getPinyin() != null && contact.getPinyin().toLowerCase(Locale.ROOT).contains(lowerKeyword)) return true;
        for (String phone : contact.getPhoneNumbers()) {
            if (phone != null && phone.contains(lowerKeyword)) return true;
        }
        return false;
    }
}
