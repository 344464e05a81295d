/*
 * Turns plain-text contact lists into ContactInfo records, one line per contact. Input comes
 * either from a content Uri or from an in-memory string. A Uri is read as UTF-8 on an AsyncTask
 * that shows a blocking progress dialog and reports back through SyncCallback on the main thread.
 * A string is read synchronously. Both readers trim each line, skip blank ones and pass it to
 * parseLine, which finds phone numbers through a cascade of patterns and takes the name from the
 * text left over.
 */
package com.velretix.contacts.base.txt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.excel.ExcelParseException;
import com.velretix.contacts.base.utils.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @describe 解析txt文件中的联系人
 */
public class TxtParserTask {
    /**
     * @describe 解析txt文件数据
     */
    public static void parserTask(Context context, Uri uri, SyncCallback callback) {
        // AsyncTask must be started from the main thread; the callback then also runs on the main
        // thread.
        new SyncTxtTask(context, uri, callback).execute();
    }


    /**
     * @describe 解析文件数据
     */
    public static List<ContactInfo> readTxt(Context context, Uri uri) throws ExcelParseException {
        List<ContactInfo> mSourceList = new ArrayList<>();
        // The stream is closed on every way out, a failed read included.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                // This exception is caught by the catch below and wrapped again, so the caller
                // sees its message behind the read-failure prefix.
                throw new ExcelParseException("无法打开文件");
            }
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader br = new BufferedReader(inputStreamReader);
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                ContactInfo contactInfo = parseLine(line);
                // parseLine already returns null when it finds no number, so this check repeats
                // that rule.
                if (contactInfo != null && contactInfo.getPhoneNumbers() != null && !contactInfo.getPhoneNumbers().isEmpty()) {
                    mSourceList.add(contactInfo);
                }
            }
            inputStream.close();
            br.close();
            return mSourceList;
        } catch (Exception e) {
            // 包装为ExcelParseException抛出
            throw new ExcelParseException("文件读取失败：" + e.getMessage());
        }
    }


    /**
     * @describe 解析文件数据
     */
    public static List<ContactInfo> readTxt(String content) {
        List<ContactInfo> mSourceList = new ArrayList<>();
        try {
            // Encodes and decodes with the same default charset, whereas the Uri reader uses
            // UTF-8.
            InputStream inputStream = new ByteArrayInputStream(content.getBytes());
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                ContactInfo contactInfo = parseLine(line);
                if (contactInfo != null && contactInfo.getPhoneNumbers() != null && !contactInfo.getPhoneNumbers().isEmpty()) {
                    mSourceList.add(contactInfo);
                }
            }
            inputStreamReader.close();
            br.close();
            return mSourceList;
        } catch (Exception e) {
            // Failures are only logged, and the lines parsed before the error are still returned,
            // so callers cannot tell a partial list from a complete one.
            e.printStackTrace();
            return mSourceList;
        }
    }


    /**
     * @param line
     * @return ContactInfo
     * @describe 解析单行联系人信息（支持多种格式）
     */
    private static ContactInfo parseLine(String line) {
        if (StringUtils.isEmpty(line)) {
            return null;
        }
        ContactInfo contactInfo = new ContactInfo();
        ArrayList<String> phoneNumbers = new ArrayList<>();
        String name = "";
        // 1. 使用正则匹配各类手机号（包括普通手机号和带前缀的）
        // 手机号正则：（+86或86前缀可选）+ 1开头 + 3-9任意 + 9位数字
        Pattern phonePattern = Pattern.compile("(\\+?86\\s?)?1[3-9]\\d{9}");
        // 固话正则：带区号的固话（031、0531、010、021、023、0755等）
        Pattern fixedPhonePattern = Pattern.compile("(0\\d{2,3}[-\\s]?\\d{7,8})");
        // 姓名正则：优先匹配各种姓名模式
        Pattern namePattern = Pattern.compile("[\\u4e00-\\u9fa5a-zA-Z\\s]+");// 包含中文、英文、空格的组合
        // 2. 匹配手机号
        Matcher phoneMatcher = phonePattern.matcher(line);
        // Example: in "Tom +86 13812345678" the whole "+86 13812345678" is matched and kept with
        // its prefix.
        while (phoneMatcher.find()) {
            String phone = phoneMatcher.group().trim();
            // 确保手机号有效（长度>=7）
            if (!StringUtils.isEmpty(phone) && phone.length() >= 7) {
                phoneNumbers.add(phone);
            }
        }
        // 3. 如果没有手机号，尝试匹配固话
        if (phoneNumbers.isEmpty()) {
            // Landlines are tried only when no mobile number was found. For example, "Office
            // 010-12345678" yields "010-12345678".
            Matcher fixedMatcher = fixedPhonePattern.matcher(line);
            while (fixedMatcher.find()) {
                String phone = fixedMatcher.group().trim();
                if (!StringUtils.isEmpty(phone) && phone.length() >= 7) {
                    phoneNumbers.add(phone);
                }
            }
        }
        // 4. 如果还是没有手机号，取第一个其他格式的电话号码
        if (phoneNumbers.isEmpty()) {
            // 匹配7-15位数字（可能有分隔符）
            Pattern generalPattern = Pattern.compile("(\\+?\\d{1,3}\\s?)?\\d{7,}([-\\s]?\\d+)?");
            // This is the last resort, and only the first match whose digits, with separators
            // removed, number 7 to 15 is kept. For example, "ID 1234567" keeps "1234567".
            Matcher generalMatcher = generalPattern.matcher(line);
            while (generalMatcher.find()) {
                String phone = generalMatcher.group().trim();
                // 清理分隔符后检查长度
                String digitsOnly = phone.replaceAll("[^\\d]", "");
                if (digitsOnly.length() >= 7 && digitsOnly.length() <= 15) {
                    phoneNumbers.add(phone);
                    break;
                }
            }
        }
        // 5. 从原始行中移除所有电话号码
        String remainingLine = line;
        for (String phone : phoneNumbers) {
            // Removes one literal occurrence per number, and Pattern.quote stops "+" in a number
            // from being read as regex syntax.
            remainingLine = remainingLine.replaceFirst(Pattern.quote(phone), "");
        }
        // 6. 提取姓名
        remainingLine = remainingLine.trim();
        // The name is the first run matched by namePattern in the text left over. For example,
        // "Tom 13812345678" leaves "Tom ", which is trimmed to "Tom".
        Matcher nameMatcher = namePattern.matcher(remainingLine);
        if (nameMatcher.find()) {
            // A single inner space stays, so "Tom Lee" is kept whole.
            name = nameMatcher.group().trim();
            // 清理姓名（去除多余空格）
            if (name.contains("  ")) {
                // 如果有多个连续空格，取第一个部分（可能是姓名）
                String[] parts = name.split("\\s{2,}");
                // For example, "Tom  Lee" with two spaces is cut down to "Tom".
                if (parts.length > 0) {
                    name = parts[0].trim();
                }
            }
        }
        // 7. 如果没有找到姓名，尝试其他方式
        if (StringUtils.isEmpty(name) && phoneNumbers.isEmpty()) {
            // 如果连电话都没找到，可能是整个行都是姓名？或者没有有效信息
            // 尝试找到第一个数字的位置，前面的可能是姓名
            Pattern startPattern = Pattern.compile("\\d");
            // Reached only when the line gave neither a name nor a number. The line is split at
            // its first digit: the name is taken from the text before it, and one more attempt
            // with the general pattern is made on the rest.
            Matcher startMatcher = startPattern.matcher(line);
            if (startMatcher.find()) {
                int firstDigitIndex = startMatcher.start();
                String namePart = line.substring(0, firstDigitIndex).trim();
                String phonePart = line.substring(firstDigitIndex).trim();
                // 从namePart提取姓名
                if (!StringUtils.isEmpty(namePart)) {
                    Matcher nameMatcher2 = namePattern.matcher(namePart);
                    if (nameMatcher2.find()) {
                        name = nameMatcher2.group().trim();
                    }
                }
                // 从phonePart提取电话号码
                Pattern generalPattern = Pattern.compile("(\\+?\\d{1,3}\\s?)?\\d{7,}([-\\s]?\\d+)?");
                Matcher generalMatcher = generalPattern.matcher(phonePart);
                if (generalMatcher.find()) {
                    String phone = generalMatcher.group().trim();
                    String digitsOnly = phone.replaceAll("[^\\d]", "");
                    // Uses the same 7-to-15-digit bound as the general fallback above.
                    if (digitsOnly.length() >= 7 && digitsOnly.length() <= 15) {
                        phoneNumbers.add(phone);
                    }
                }
            } else {
                // 整个行都没有数字，可能只是姓名
                Matcher nameMatcher2 = namePattern.matcher(line);
                if (nameMatcher2.find()) {
                    name = nameMatcher2.group().trim();
                }
            }
        }
        // 8. 处理特殊格式：姓名和电话号码在同一位置的情况
        if (StringUtils.isEmpty(name) && !phoneNumbers.isEmpty()) {
            // 移除电话号码后，剩下的就是姓名
            String remaining = line;
            // Starts again from the original line, trimming after each removal instead of once at
            // the end.
            for (String phone : phoneNumbers) {
                remaining = remaining.replaceFirst(Pattern.quote(phone), "").trim();
            }
            if (!StringUtils.isEmpty(remaining)) {
                Matcher nameMatcher2 = namePattern.matcher(remaining);
                if (nameMatcher2.find()) {
                    name = nameMatcher2.group().trim();
                }
            }
        }
        // 9. 设置结果
        if (!phoneNumbers.isEmpty()) {
            // The name is set only when non-empty, so a line holding only a number gives a contact
            // whose name keeps ContactInfo's default.
            contactInfo.setPhoneNumbers(phoneNumbers);
            if (!StringUtils.isEmpty(name)) {
                contactInfo.setName(name);
            }
            return contactInfo;
        }
        // Null tells both readers to drop the line.
        return null;
    }


    public interface SyncCallback {
        void onSuccess(List<ContactInfo> list);

        void onError(String error);
    }

    /**
     * @describe 解析txt文件异步任务
     */
    private static class SyncTxtTask extends AsyncTask<Void, Void, List<ContactInfo>> {
        private Context context;
        private Uri uri;
        private ProgressDialog progressDialog;  // 加载进度框
        private SyncCallback callback;
        private String errorMessage; // 错误信息

        public SyncTxtTask(Context context, Uri uri, SyncCallback callback) {
            this.context = context;
            this.uri = uri;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 显示加载进度框
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在读取文件，请稍候...");
            // The user cannot cancel it, so it stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected List<ContactInfo> doInBackground(Void... voids) {
            try {
                // Runs off the main thread, and a parse failure becomes a null result plus a
                // message saved for onPostExecute.
                return readTxt(context, uri);
            } catch (ExcelParseException e) {
                errorMessage = e.getMessage(); // 保存错误信息
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ContactInfo> result) {
            super.onPostExecute(result);
            // A screen destroyed meanwhile (closed or rotated) has lost its dialog window and takes
            // no result.
            if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                return;
            }
            // 隐藏进度框
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // An empty list still counts as success, and only the null from a caught failure leads
            // to onError.
            if (result != null) {
                // 成功
                callback.onSuccess(result);
            } else {
                // 失败
                callback.onError(errorMessage != null ? errorMessage : "文件读取失败！");
            }
        }
    }
}
