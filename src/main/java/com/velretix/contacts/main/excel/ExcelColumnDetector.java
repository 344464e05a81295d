/*
 * Works out which contact field each column of a table of string rows holds, as int codes that
 * double as indices into FIELD_LABELS. detectColumns first picks a header row with findHeaderRow,
 * then assignFieldTypes maps header labels to codes through detectFieldType. Columns still
 * unassigned are then guessed from up to 100 rows of cell content using the regex patterns and
 * keyword counts. detectFields runs only the second step for a header row the caller chooses.
 * Helpers split cell text into emails, phones or separated values, partly delegating to
 * ContactTextUtils.
 */
package com.velretix.contacts.main.excel;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExcelColumnDetector {

    /**
     * Codes 0 to 13 line up with FIELD_LABELS positions. FIELD_NONE has no label, and none of this
     * class's methods return it.
     */
    public static final int FIELD_SKIP = 0;
    public static final int FIELD_NAME = 1;
    public static final int FIELD_PHONE = 2;
    public static final int FIELD_COMPANY = 3;
    public static final int FIELD_TITLE = 4;
    public static final int FIELD_ADDRESS = 5;
    public static final int FIELD_REMARK = 6;
    public static final int FIELD_BIRTHDAY = 7;
    public static final int FIELD_GROUP = 8;
    public static final int FIELD_EXTENSION = 9;
    public static final int FIELD_EMAIL = 10;
    public static final int FIELD_DEPARTMENT = 11;
    public static final int FIELD_WEBSITE = 12;
    public static final int FIELD_NICKNAME = 13;
    public static final int FIELD_NONE = -1;

    private static final int MAX_HEADER_SCAN_ROWS = 10;
    private static final int MAX_DATA_SCAN_ROWS = 100;

    /**
     * Order must match the FIELD_ codes, since a code is read as an index here; there are fourteen
     * entries for codes 0 to 13.
     */
    public static final String[] FIELD_LABELS = {
            "不导入", "姓名", "电话", "公司", "职位", "地址", "备注",
            "生日", "群组", "分机号", "邮箱", "部门", "网址", "昵称"
    };

    private static final String[] BIRTHDAY_KEYWORDS = {"生日", "出生", "birthday", "birth"};
    private static final String[] EMAIL_KEYWORDS = {"邮箱", "邮件", "电子邮箱", "电子邮件", "email", "e-mail", "mail"};
    private static final String[] WEBSITE_KEYWORDS = {"网址", "网站", "官网", "主页", "链接", "网店", "website", "url", "homepage", "site"};
    private static final String[] PHONE_KEYWORDS = {"电话", "手机", "号码", "联系方式", "座机", "固话", "tel", "phone", "mobile"};
    private static final String[] REMARK_KEYWORDS = {"备注", "说明", "remark", "note", "memo"};
    private static final String[] DEPARTMENT_KEYWORDS = {"部门", "科室", "处室", "事业部", "department", "dept"};
    private static final String[] TITLE_KEYWORDS = {"职位", "职务", "职称", "岗位", "title", "position", "job"};
    private static final String[] GROUP_KEYWORDS = {"群组", "分组", "分类", "类别", "标签", "group", "category"};
    private static final String[] NICKNAME_KEYWORDS = {"昵称", "别名", "外号", "简称", "网名", "nickname", "nick", "alias"};
    private static final String[] COMPANY_KEYWORDS = {"公司", "企业", "单位", "店铺", "门店", "商家", "机构", "学校", "company", "corp", "org"};
    private static final String[] ADDRESS_KEYWORDS = {"地址", "住址", "所在地", "地区", "位置", "address", "addr"};
    /**
     * Omits the two weaker name keywords in NAME_KEYWORDS. A header matched only by those becomes
     * a fallback name column and wins only when no primary-keyword header exists.
     */
    private static final String[] PRIMARY_NAME_KEYWORDS = {"姓名", "名字", "联系人", "法定代表人", "法人", "负责人", "称呼", "登记姓名"};

    private static final String[] NAME_KEYWORDS = {
            "姓名", "名字", "联系人", "法定代表人", "法人", "负责人",
            "客户", "称呼", "登记姓名", "name"
    };

    /**
     * A header containing one of these is normally skipped, and its column is kept out of content
     * guessing. That stops, for example, an ID-number column from being taken as phone numbers.
     */
    private static final String[] IDENTITY_KEYWORDS = {
            "qq", "微信", "wechat", "身份证", "证件", "信用代码",
            "注册号", "识别号", "税号", "邮编", "传真", "银行卡", "卡号"
    };

    /**
     * EMAIL_PATTERN is used with find, so an address inside longer text still counts. DATE_PATTERN
     * accepts forms such as 1990-5-3 or 1990/05/03. CHINESE_NAME_PATTERN accepts 2 to 5 CJK or
     * middle-dot characters plus an optional honorific suffix.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)^(https?://|www\\.)\\S+$");
    private static final Pattern DATE_PATTERN = Pattern.compile("^\\d{4}[-/.年]\\d{1,2}([-/.月]\\d{1,2}日?)?$");
    private static final Pattern CHINESE_NAME_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5·]{2,5}(先生|女士|小姐|总|经理|老师)?$");

    /**
     * Plain case-sensitive substring test. Callers pass lowercased headers from normalizeHeader,
     * so short keywords also hit inside longer words, as "mail" inside "email".
     */
    private static boolean containsAnyKeyword(String text, String[] keys) {
        for (String key : keys) {
            if (text.contains(key)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPhoneNumber(String value) {
        return ContactTextUtils.isPhoneNumber(value);
    }

    public static boolean isContactLikeField(int fieldType) {
        return fieldType == FIELD_PHONE
                || fieldType == FIELD_REMARK
                || fieldType == FIELD_EMAIL
                || fieldType == FIELD_WEBSITE;
    }

    /**
     * headerRow is -1 when no header was found; fields holds one code per column of the first row.
     */
    public static class Result {
        public int headerRow;
        public int[] fields;

        public Result() {
            headerRow = -1;
            fields = new int[0];
        }
    }

    @NonNull
    public static Result detectColumns(@NonNull List<List<String>> data) {
        Result result = new Result();
        // Column count comes from the first row only. Longer rows have their extra cells ignored,
        // and shorter rows read missing cells as empty.
        int colCount = data.isEmpty() ? 0 : data.get(0).size();
        result.fields = new int[colCount];

        int headerRow = findHeaderRow(data);
        result.headerRow = headerRow;
        assignFieldTypes(data, headerRow, result.fields);
        return result;
    }

    @NonNull
    public static int[] detectFields(@NonNull List<List<String>> rows, int headerRow) {
        int colCount = rows.isEmpty() ? 0 : rows.get(0).size();
        int[] fields = new int[colCount];
        assignFieldTypes(rows, headerRow, fields);
        return fields;
    }

    /**
     * Fills fields in two passes: header labels first, then content statistics for columns the
     * first pass left at FIELD_SKIP. The has* flags carry across both passes, so a field already
     * taken from a header is not guessed again.
     */
    private static void assignFieldTypes(@NonNull List<List<String>> data, int headerRow, @NonNull int[] fields) {
        int colCount = fields.length;
        boolean[] identityCols = new boolean[colCount];
        boolean hasName = false;
        boolean hasCompany = false;
        boolean hasDepartment = false;
        boolean hasTitle = false;
        boolean hasAddress = false;
        boolean hasBirthday = false;
        boolean hasGroup = false;
        boolean hasExtension = false;
        boolean hasNickname = false;

        if (headerRow != -1 && headerRow < data.size()) {
            List<String> header = data.get(headerRow);
            int fallbackNameCol = -1;
            int primaryNameCol = -1;
            for (int c = 0; c < colCount; c++) {
                // A header row shorter than the table yields an empty label, which detectFieldType
                // maps to FIELD_SKIP.
                String val = c < header.size() ? header.get(c) : "";
                identityCols[c] = isIdentityField(val);
                int ft = detectFieldType(val);
                // Name headers are deferred so only one column becomes FIELD_NAME, with a primary
                // keyword first and the earliest column within each tier. The rest stay FIELD_SKIP
                // and may still be guessed from content.
                if (ft == FIELD_NAME) {
                    if (containsAnyKeyword(normalizeHeader(val), PRIMARY_NAME_KEYWORDS)) {
                        if (primaryNameCol == -1) {
                            primaryNameCol = c;
                        }
                    } else if (fallbackNameCol == -1) {
                        fallbackNameCol = c;
                    }
                    continue;
                }
                // These fields keep only their first column; a later duplicate becomes FIELD_SKIP.
                // For example, with headers 公司 and 单位, the second column is skipped. Phone, email,
                // website and remark columns may repeat.
                if ((ft == FIELD_COMPANY && hasCompany)
                        || (ft == FIELD_DEPARTMENT && hasDepartment)
                        || (ft == FIELD_TITLE && hasTitle)
                        || (ft == FIELD_ADDRESS && hasAddress)
                        || (ft == FIELD_BIRTHDAY && hasBirthday)
                        || (ft == FIELD_GROUP && hasGroup)
                        || (ft == FIELD_EXTENSION && hasExtension)
                        || (ft == FIELD_NICKNAME && hasNickname)) {
                    ft = FIELD_SKIP;
                }
                fields[c] = ft;
                // Flags are set after the downgrade, so a skipped duplicate sets nothing.
                hasCompany |= ft == FIELD_COMPANY;
                hasDepartment |= ft == FIELD_DEPARTMENT;
                hasTitle |= ft == FIELD_TITLE;
                hasAddress |= ft == FIELD_ADDRESS;
                hasBirthday |= ft == FIELD_BIRTHDAY;
                hasGroup |= ft == FIELD_GROUP;
                hasExtension |= ft == FIELD_EXTENSION;
                hasNickname |= ft == FIELD_NICKNAME;
            }
            int selectedNameCol = primaryNameCol != -1 ? primaryNameCol : fallbackNameCol;
            if (selectedNameCol != -1) {
                hasName = true;
                fields[selectedNameCol] = FIELD_NAME;
            }
        }

        // Data starts below the header, or at row 0 without one, and at most MAX_DATA_SCAN_ROWS
        // rows are sampled.
        int scanStart = headerRow == -1 ? 0 : headerRow + 1;
        int scanEnd = Math.min(data.size(), scanStart + MAX_DATA_SCAN_ROWS);
        for (int c = 0; c < colCount; c++) {
            if (fields[c] != FIELD_SKIP || identityCols[c]) {
                continue;
            }
            int nonEmpty = 0;
            int phoneScore = 0;
            int nameScore = 0;
            int companyScore = 0;
            int addressScore = 0;
            int emailScore = 0;
            int urlScore = 0;
            int dateScore = 0;
            for (int r = scanStart; r < scanEnd; r++) {
                List<String> row = data.get(r);
                String val = c < row.size() ? row.get(c) : "";
                // Empty and "-" cells are left out of nonEmpty, so every ratio below is over
                // filled cells only.
                if (val.isEmpty() || "-".equals(val)) {
                    continue;
                }
                nonEmpty++;
                if (EMAIL_PATTERN.matcher(val).find()) {
                    emailScore++;
                }
                if (URL_PATTERN.matcher(val.trim()).matches()) {
                    urlScore++;
                }
                if (DATE_PATTERN.matcher(val).matches()) {
                    dateScore++;
                }
                if (isPhoneNumber(val)) {
                    phoneScore++;
                }
                if (CHINESE_NAME_PATTERN.matcher(val).matches()) {
                    nameScore++;
                }
                // Company and address hints need a minimum length plus a characteristic character,
                // so short cells do not count.
                if (val.length() >= 4 && (val.contains("公司") || val.contains("集团") || val.contains("厂")
                        || val.contains("店") || val.contains("中心") || val.contains("工作室")
                        || val.contains("合作社") || val.contains("事务所") || val.contains("医院")
                        || val.contains("学校") || val.contains("商行"))) {
                    companyScore++;
                }
                if (val.length() >= 5 && (val.contains("省") || val.contains("市") || val.contains("区")
                        || val.contains("县") || val.contains("路") || val.contains("街")
                        || val.contains("镇") || val.contains("村") || val.contains("号"))) {
                    addressScore++;
                }
            }
            // Columns where at least half the cells are dates stay unassigned, so birthdays are
            // never inferred from content. With 10 filled cells and 5 dates, the column is
            // skipped.
            if (nonEmpty == 0 || dateScore * 2 >= nonEmpty) {
                continue;
            }
            // Checks run in priority order. Email, website and phone need at least half the cells,
            // company and address strictly more than half, and name at least 60%. With 10 filled
            // cells, 5 phones give FIELD_PHONE, 5 company-like cells give nothing, and 6 names
            // give FIELD_NAME. Company, address and name are each assigned at most once.
            if (emailScore * 2 >= nonEmpty) {
                fields[c] = FIELD_EMAIL;
            } else if (urlScore * 2 >= nonEmpty) {
                fields[c] = FIELD_WEBSITE;
            } else if (phoneScore * 2 >= nonEmpty) {
                fields[c] = FIELD_PHONE;
            } else if (companyScore * 2 > nonEmpty && !hasCompany) {
                fields[c] = FIELD_COMPANY;
                hasCompany = true;
            } else if (addressScore * 2 > nonEmpty && !hasAddress) {
                fields[c] = FIELD_ADDRESS;
                hasAddress = true;
            } else if (nameScore * 10 >= nonEmpty * 6 && !hasName) {
                fields[c] = FIELD_NAME;
                hasName = true;
            }
        }
    }

    /**
     * Scores each of the first ten rows by how many cells detectFieldType recognises. A row
     * holding any phone-like cell counts as data and cannot win. Ties keep the earlier row, and a
     * score of zero never wins.
     */
    private static int findHeaderRow(@NonNull List<List<String>> data) {
        int maxScan = Math.min(MAX_HEADER_SCAN_ROWS, data.size());
        int bestRow = -1;
        int bestScore = 0;
        for (int r = 0; r < maxScan; r++) {
            int score = 0;
            boolean hasPhone = false;
            for (String cell : data.get(r)) {
                if (detectFieldType(cell) != FIELD_SKIP) {
                    score++;
                }
                if (isPhoneNumber(cell)) {
                    hasPhone = true;
                }
            }
            if (!hasPhone && score > bestScore) {
                bestScore = score;
                bestRow = r;
            }
        }
        if (bestRow != -1) {
            return bestRow;
        }
        // 无可识别的表头时：首行不含电话而后续几行含电话，则视首行为表头
        if (data.size() >= 2 && !containsPhone(data.get(0))) {
            // Only rows 1 to 3 are checked for phones.
            for (int r = 1; r < Math.min(4, data.size()); r++) {
                if (containsPhone(data.get(r))) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Returns matches in first-seen order, without duplicates; null or blank input gives an empty
     * list.
     */
    @NonNull
    public static List<String> extractEmails(String value) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (value == null || value.trim().isEmpty()) {
            return new ArrayList<>();
        }
        String normalized = ContactTextUtils.normalizeText(value);
        Matcher matcher = EMAIL_PATTERN.matcher(normalized);
        while (matcher.find()) {
            String email = matcher.group();
            if (email != null && !email.isEmpty()) {
                values.add(email);
            }
        }
        return new ArrayList<>(values);
    }

    @NonNull
    public static String normalizeNumber(String value) {
        return ContactTextUtils.normalizeNumber(value);
    }

    @NonNull
    public static List<String> extractPhones(String value) {
        return ContactTextUtils.extractPhones(value);
    }

    /**
     * Splits on ASCII and full-width commas and semicolons, the enumeration comma, and whitespace.
     * Empty and "-" items are dropped and duplicates removed in first-seen order, so "a，b; a"
     * gives [a, b].
     */
    @NonNull
    public static List<String> splitValues(String value) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (value == null || value.trim().isEmpty()) {
            return new ArrayList<>();
        }
        String normalized = ContactTextUtils.normalizeText(value);
        String[] parts = normalized.split("[,，;；、\\s]+");
        for (String part : parts) {
            String item = part.trim();
            if (!item.isEmpty() && !"-".equals(item)) {
                values.add(item);
            }
        }
        return new ArrayList<>(values);
    }

    /**
     * The order of checks decides overlapping headers. "邮箱地址" is email, not address. "公司地址" skips
     * the company branch because it contains 地址 and becomes address. The bare 号码 lets no identity
     * header escape the skip, so "QQ号码", "身份证号码" and "传真号码" are skipped, while "微信手机"
     * escapes through 手机 and becomes phone. "分机号" becomes extension before the phone check. A
     * normalised header over 16 characters is treated as data and skipped.
     */
    public static int detectFieldType(String header) {
        String h = normalizeHeader(header);
        if (h.isEmpty() || h.length() > 16) {
            return FIELD_SKIP;
        }

        if (containsAnyKeyword(h, BIRTHDAY_KEYWORDS)) {
            return FIELD_BIRTHDAY;
        }
        if (containsAnyKeyword(h, EMAIL_KEYWORDS)) {
            return FIELD_EMAIL;
        }
        if (containsAnyKeyword(h, WEBSITE_KEYWORDS)) {
            return FIELD_WEBSITE;
        }
        if (containsAnyKeyword(h, IDENTITY_KEYWORDS)
                && !containsAnyKeyword(h.replace("号码", ""), PHONE_KEYWORDS)
                && !containsAnyKeyword(h, NICKNAME_KEYWORDS)) {
            return FIELD_SKIP;
        }
        if (containsAnyKeyword(h, REMARK_KEYWORDS)) {
            return FIELD_REMARK;
        }
        // The regex must match the whole string, such as "ext", "extension" or "ext12".
        if (h.contains("分机") || h.matches("ext(ension)?\\d*")) {
            return FIELD_EXTENSION;
        }
        if (containsAnyKeyword(h, PHONE_KEYWORDS)) {
            return FIELD_PHONE;
        }
        if (containsAnyKeyword(h, DEPARTMENT_KEYWORDS)) {
            return FIELD_DEPARTMENT;
        }
        if (containsAnyKeyword(h, TITLE_KEYWORDS)) {
            return FIELD_TITLE;
        }
        if (containsAnyKeyword(h, GROUP_KEYWORDS)) {
            return FIELD_GROUP;
        }
        if (containsAnyKeyword(h, NICKNAME_KEYWORDS)) {
            return FIELD_NICKNAME;
        }
        if (containsAnyKeyword(h, COMPANY_KEYWORDS)
                && !h.contains("地址")) {
            return FIELD_COMPANY;
        }
        if (containsAnyKeyword(h, ADDRESS_KEYWORDS)) {
            return FIELD_ADDRESS;
        }
        if (containsAnyKeyword(h, NAME_KEYWORDS) || "名称".equals(h)) {
            return FIELD_NAME;
        }
        return FIELD_SKIP;
    }

    /**
     * Unlike detectFieldType, this does not exempt nickname headers. Those columns already get a
     * non-skip code, so the flag has no effect on them.
     */
    private static boolean isIdentityField(String header) {
        String h = normalizeHeader(header);
        return !h.isEmpty()
                && containsAnyKeyword(h, IDENTITY_KEYWORDS)
                && !containsAnyKeyword(h.replace("号码", ""), PHONE_KEYWORDS);
    }

    /**
     * Strips whitespace, ASCII and full-width asterisks and colons, then lowercases with
     * Locale.ROOT, so "* Phone：" becomes "phone" whatever the device locale.
     */
    private static String normalizeHeader(String header) {
        if (header == null) {
            return "";
        }
        return ContactTextUtils.normalizeText(header)
                .replaceAll("[\\s*＊:：]", "")
                .toLowerCase(Locale.ROOT);
    }

    private static boolean containsPhone(@NonNull List<String> row) {
        for (String cell : row) {
            if (isPhoneNumber(cell)) {
                return true;
            }
        }
        return false;
    }
}
