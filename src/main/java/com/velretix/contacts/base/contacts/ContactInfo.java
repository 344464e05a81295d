/*
 * A contact record that can be serialized, sorted, and shown as item type 1 in a multi-item list
 * adapter. setName derives pinyin and an uppercase firstLetter, forcing "#" when no A to Z letter
 * comes out. Most String getters turn empty values into "". compareTo puts the most recently
 * updated contacts first. Among equal times it places letter groups before "#", then orders by
 * pinyin ignoring case.
 */
package com.velretix.contacts.base.contacts;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.github.promeg.pinyinhelper.Pinyin;
import com.velretix.contacts.base.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serializable, so every field that is not transient, phoneNumbers and followUpRecords included,
 * is written out with the object.
 */
public class ContactInfo implements Serializable, Comparable<ContactInfo>, MultiItemEntity {
    private long id;
    private String name;
    /**
     * 职位
     */
    private String jobTitle;
    private String company;
    private String remarks;
    private String address;
    private String birthday;
    private long contactId;
    private String group;

    /**
     * 汉字转换成拼音
     */
    public String pinyin = "";
    /**
     * 首字母
     */
    public String firstLetter = "#";
    /**
     * Main sort key in compareTo; a larger value sorts earlier.
     */
    private long updateTime;
    private List<String> followUpRecords;


    /**
     * Appends to phoneNumbers, which starts as an empty ArrayList; duplicates are kept.
     */
    public void addPhoneNumber(String phoneNumber) {
        phoneNumbers.add(phoneNumber);
    }

    public String getAddress() {
        return StringUtils.isEmpty(address) ? "" : address;
    }

    public String getBirthday() {
        return StringUtils.isEmpty(birthday) ? "" : birthday;
    }

    public String getCompany() {
        return StringUtils.isEmpty(company) ? "" : company;
    }

    public long getContactId() {
        return contactId;
    }

    /**
     * firstLetter is a public field and can be set directly, so the getter also falls back to "#"
     * when it is empty.
     */
    public String getFirstLetter() {
        return StringUtils.isEmpty(firstLetter) ? "#" : firstLetter;
    }

    public List<String> getFollowUpRecords() {
        return followUpRecords;
    }

    public String getGroup() {
        return StringUtils.isEmpty(group) ? "" : group;
    }

    public long getId() {
        return id;
    }

    @Override
    public int getItemType() {
        // Fixed type 1 for every contact, telling the multi-item adapter which layout to use.
        return 1;
    }

    /**
     * Unlike the other String getters, this returns the raw value, which may be null.
     */
    public String getJobTitle() {
        return jobTitle;
    }

    public String getName() {
        return StringUtils.isEmpty(name) ? "" : name;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getRemarks() {
        return StringUtils.isEmpty(remarks) ? "" : remarks;
    }

    public long getUpdateTime() {
        return updateTime;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    /**
     * Replaces an empty value with "#" but, unlike setName, does not check for a single A to Z
     * letter.
     */
    public void setFirstLetter(String firstLetter) {
        this.firstLetter = StringUtils.isEmpty(firstLetter) ? "#" : firstLetter;
    }

    public void setFollowUpRecords(List<String> followUpRecords) {
        this.followUpRecords = followUpRecords;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    /**
     * Recomputes pinyin and firstLetter on every call. For example, "alice" gives pinyin "alice"
     * and letter "A". A name whose pinyin starts with a digit, such as "123", fails the [A-Z]
     * check and gets "#".
     */
    public void setName(String name) {
        this.name = name;
        if (!StringUtils.isEmpty(name)) {
            pinyin = Pinyin.toPinyin(name, "");
            if (pinyin == null) {
                pinyin = "";
            }
            // Locale.ROOT keeps the uppercase mapping independent of the device locale.
            this.firstLetter = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase(Locale.ROOT);
        } else {
            pinyin = "";
            firstLetter = "#";
        }

        // 校验 firstLetter 是否有效
        if (StringUtils.isEmpty(firstLetter) || !firstLetter.matches("[A-Z]")) {
            // Anything that is not one uppercase ASCII letter is grouped under "#".
            firstLetter = "#";
        }
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    /**
     * Does not touch firstLetter, so the two sort keys can disagree if only pinyin is changed.
     */
    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Initialized at construction, so addPhoneNumber works on a freshly built object.
     */
    private List<String> phoneNumbers = new ArrayList<>();

    public ContactInfo() {
    }

    @Override
    public String toString() {
        return "ContactInfo{" +
                "name='" + name + '\'' +
                ", company='" + company + '\'' +
                ", address='" + address + '\'' +
                ", remarks='" + remarks + '\'' +
                ", phoneNumbers=" + phoneNumbers +
                ", followUpRecords=" + followUpRecords +
                '}';
    }

    /**
     * Example: updateTime 200 comes before 100. With equal times, a contact under "B" comes before
     * one under "#". Two letter-grouped contacts then compare by pinyin, so "bob" and "BOB" are
     * equal.
     */
    @Override
    public int compareTo(@NonNull ContactInfo another) {
        // 首先按 updateTime 降序比较（updateTime 大的排在前面）
        if (this.updateTime != another.updateTime) {
            return Long.compare(another.updateTime, this.updateTime);
        }

        // 如果 updateTime 相同，按 firstLetter 排序
        // 检查 firstLetter 是否为 "#"
        boolean thisIsHashFirstLetter = "#".equals(this.getFirstLetter());
        boolean otherIsHashFirstLetter = "#".equals(another.getFirstLetter());

        // 如果其中一个 firstLetter 是 "#"，则该对象排在后面
        if (thisIsHashFirstLetter != otherIsHashFirstLetter) {
            return thisIsHashFirstLetter ? 1 : -1;
        }

        // 否则按 pinyin 进行正常比较
        String thisPinyin = this.pinyin;
        String anotherPinyin = another.pinyin;

        // pinyin is null only if it was set that way through setPinyin or the public field; null
        // values sort last.
        if (thisPinyin == null && anotherPinyin == null) {
            return 0;
        } else if (thisPinyin == null) {
            return 1; // null 的对象排在后面
        } else if (anotherPinyin == null) {
            return -1; // null 的对象排在后面
        } else {
            return thisPinyin.compareToIgnoreCase(anotherPinyin);
        }
    }

}
