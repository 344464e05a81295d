/*
 * Extends ContactInfo with email and website lists, a department and a nickname. Every getter and
 * setter swaps null for an empty string or a new empty list, so callers never get null. Setters
 * store the given list itself and getters return the stored one, so edits to a returned list
 * change this contact.
 */
package com.velretix.contacts.main.excel;

import androidx.annotation.NonNull;

import com.velretix.contacts.base.contacts.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 在 ContactInfo 基础上扩展的详细联系人信息。
 */
public class RichContactInfo extends ContactInfo {

    private List<String> emails = new ArrayList<>();
    private String department = "";
    private List<String> websites = new ArrayList<>();
    private String nickname = "";

    @NonNull
    public String getDepartment() {
        return department == null ? "" : department;
    }

    @NonNull
    public List<String> getEmails() {
        return emails == null ? new ArrayList<>() : emails;
    }

    @NonNull
    public String getNickname() {
        return nickname == null ? "" : nickname;
    }

    @NonNull
    public List<String> getWebsites() {
        return websites == null ? new ArrayList<>() : websites;
    }

    public void setDepartment(String department) {
        this.department = department == null ? "" : department;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails == null ? new ArrayList<>() : emails;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname == null ? "" : nickname;
    }

    public void setWebsites(List<String> websites) {
        this.websites = websites == null ? new ArrayList<>() : websites;
    }
}
