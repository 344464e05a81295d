/*
 * Small string helpers: a null-or-empty check and 3-4-4 grouping of eleven-character phone
 * numbers.
 */
package com.velretix.contacts.base.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * 13812345678 becomes 138 1234 5678; other lengths stay as they are.
     */
    public static String formatPhoneNumber(String phone) {
        // null comes back as null. The check counts characters, so a number with a country prefix
        // or spaces is returned as given.
        if (phone == null || phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7);
    }
}
