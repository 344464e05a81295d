/*
 * Immutable value for one contacts group: its row id, its title and its member count, all set once
 * in the constructor.
 */
package com.velretix.contacts.base.bean;

/**
 * A contacts group with the number of its members.
 */
public class GroupInfo {
    /**
     * ContactAddUtils treats an id of 0 or below as "no such group".
     */
    private final long id;
    private final String name;
    private final int contactsCount;

    public GroupInfo(long id, String name, int contactsCount) {
        this.id = id;
        this.name = name;
        this.contactsCount = contactsCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getContactsCount() {
        return contactsCount;
    }
}
