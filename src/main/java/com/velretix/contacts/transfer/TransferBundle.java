package com.velretix.contacts.transfer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The contacts one phone sends to another, with an id that the receiver signs to acknowledge them.
 */
public class TransferBundle {
    public String id = UUID.randomUUID().toString();
    public List<Contact> contacts = new ArrayList<>();

    public static class Contact {
        public String name;
        public List<String> phones = new ArrayList<>();
    }

    /**
     * Refuses an empty bundle and contacts without a number.
     */
    public void validate() throws IOException {
        if (id == null || id.isEmpty()) throw new IOException("传输数据无效");
        if (contacts == null || contacts.isEmpty()) throw new IOException("通讯录中没有可发送的联系人");
        for (Contact contact : contacts) {
            if (contact == null || contact.phones == null || contact.phones.isEmpty()) throw new IOException("传输数据无效");
            if (contact.name == null) contact.name = "";
        }
    }
}
