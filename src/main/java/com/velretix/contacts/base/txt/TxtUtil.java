/*
 * Simpler line-by-line contact extraction from an in-memory string. Each non-empty line is matched
 * against one combined phone pattern. A line with a match becomes a contact holding that single
 * number and, when present, the first run of CJK characters as its name.
 */
package com.velretix.contacts.base.txt;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.utils.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TxtUtil {
    /**
     * @param line
     * @return ContactInfo
     * @describe 解析单行联系人信息（最简方法）
     */
    public static ContactInfo extractPhoneNumber2(String line) {
        ContactInfo contactInfo = new ContactInfo();
        // The first alternative needs a 3-4 digit group and then 7-8 digits, so "13812345678"
        // matches as "138" plus "12345678". The second alternative matches only when the whole
        // line is an optional +code followed by 7 or more digits.
        Pattern pattern = Pattern.compile("(\\+\\d{2})?(\\d{3,4})[-\\s]?(\\d{7,8})|" + // 固定电话
                "(^(\\+\\d{1,3})?\\d{7,}$)" // 手机号码
        );
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            // Only the first match is added, so a line with two numbers keeps one of them.
            contactInfo.addPhoneNumber(matcher.group());
            // 提取姓名（第一段中文字符）
            Pattern chinesePattern = Pattern.compile("[\\u4e00-\\u9fa5]+");
            Matcher chineseMatcher = chinesePattern.matcher(line);
            if (chineseMatcher.find()) {
                String name = chineseMatcher.group();
                contactInfo.setName(name);
            }
            return contactInfo;
        }
        return null;
    }

    /**
     * @describe 解析文件数据
     */
    public static ArrayList<ContactInfo> getList(String content) {
        ArrayList<ContactInfo> mSourceList = new ArrayList<>();
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String line = "";
            while ((line = br.readLine()) != null) {
                // Lines are not trimmed here, unlike in TxtParserTask, and a line with no match is
                // skipped.
                if (!StringUtils.isEmpty(line)) {
                    ContactInfo info = extractPhoneNumber2(line);
                    if (info != null) mSourceList.add(info);
                }
            }
            inputStreamReader.close();
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSourceList;
    }
}
