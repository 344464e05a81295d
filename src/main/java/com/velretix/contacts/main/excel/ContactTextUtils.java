/*
 * normalizeText folds full-width characters to ASCII and trims. The phone helpers build on it:
 * they keep only digits and a leading plus, accept 7 to 15 digits, and collect each valid number
 * once in first-seen order.
 */
package com.velretix.contacts.main.excel;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for cell values: full-width characters folded to ASCII, phone numbers found and
 * reduced to digits with an optional leading "+".
 */
public class ContactTextUtils {
    /**
     * An optional plus, a digit, 5 to 18 digits, spaces or hyphens, then a digit, so a run is 7 to
     * 20 characters after any plus, such as "138 0000 0000".
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("\\+?\\d[\\d\\s-]{5,18}\\d");

    @NonNull
    public static String normalizeText(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\u3000') c = ' ';
            else if (c >= '\uFF01' && c <= '\uFF5E') c = (char) (c - 0xFEE0);
            sb.append(c);
        }
        return sb.toString().trim();
    }

    @NonNull
    public static String normalizeNumber(String value) {
        String text = normalizeText(value);
        String digits = text.replaceAll("\\D", "");
        // "+86 138-0000-0000" gives "+8613800000000", and a plus with no digits gives "".
        return text.startsWith("+") && !digits.isEmpty() ? "+" + digits : digits;
    }

    public static boolean isPhoneNumber(String value) {
        return normalizeNumber(value).matches("\\+?\\d{7,15}");
    }

    @NonNull
    public static List<String> extractPhones(String value) {
        LinkedHashSet<String> phones = new LinkedHashSet<>();
        Matcher matcher = PHONE_PATTERN.matcher(normalizeText(value));
        while (matcher.find()) {
            String number = normalizeNumber(matcher.group());
            if (isPhoneNumber(number)) phones.add(number);
        }
        return new ArrayList<>(phones);
    }
}
