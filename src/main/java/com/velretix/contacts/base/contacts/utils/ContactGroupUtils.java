/*
 * Manages contact groups through the Android Contacts Provider on the caller's thread, using the
 * Context's ContentResolver for every query, insert, update and delete. Groups are rows in the
 * Groups table, and membership is a GroupMembership row in the Data table whose DATA1 holds the
 * group id. getGroups lists groups not flagged as deleted and runs one extra count query per
 * group. getContactIdsByGroupId and getContactsByIds can be chained to load a group's members with
 * their names, phones, notes, organisation and address. Adding writes membership rows against a
 * raw contact id, while removing deletes them by contact id.
 */
package com.velretix.contacts.base.contacts.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.velretix.contacts.base.bean.GroupInfo;
import com.velretix.contacts.base.contacts.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人组管理类
 * 用于管理联系人分组，包括获取所有组、获取分组联系人数量、添加和删除联系人等操作
 */
public class ContactGroupUtils {
    private Context context;

    public ContactGroupUtils(Context context) {
        this.context = context;
    }




    /**
     * 获取分组中联系人的数量
     *
     * @param groupId 分组ID
     * @return 分组内联系人数量，如果查询失败则返回0
     */
    private int getGroupContactsCount(long groupId) {
        // Counts Data rows, not distinct contacts: a contact with two raw contacts in the same
        // group counts as 2. A null cursor yields 0.
        int count = 0;
        // 联系人数据表的URI
        Uri uri = ContactsContract.Data.CONTENT_URI;

        ContentResolver contentResolver = context.getContentResolver();
        // 查询指定分组中的所有联系人记录
        Cursor cursor = contentResolver.query(
                uri,
                null,
                ContactsContract.CommonDataKinds.GroupMembership.DATA1 + " = ? AND " +
                ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = ?",
                new String[]{String.valueOf(groupId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                null
        );


        if (cursor != null) {
            // 获取查询结果的总数
            count = cursor.getCount();
            // 关闭游标，释放资源
            cursor.close();
        }
        return count;
    }

    // 添加联系人到分组，返回成功添加的数量
    public int addContactsToGroup(long groupId, List<ContactInfo> contacts) {
        // Counts only inserts that returned a row URI, so 3 contacts where one has no raw contact
        // and the other two insert fine gives 2. A null list throws.
        int successCount = 0;
        ContentResolver contentResolver = context.getContentResolver();
        for (ContactInfo contact : contacts) {
            long contactId = contact.getContactId();
            // 获取联系人的RawContactId
            Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;
            // Membership rows belong to raw contacts, so the contact id must first be resolved
            // through the RawContacts table.
            Cursor rawContactCursor = contentResolver.query( rawContactsUri, new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + "=?",
                    new String[]{String.valueOf(contactId)}, null);
            if (rawContactCursor != null && rawContactCursor.moveToFirst()) {
                // Only the first raw contact returned for the contact is used; any others linked
                // to the same contact are not added.
                long rawContactId = rawContactCursor.getLong(0);
                rawContactCursor.close();
                // 准备要插入的数据
                ContentValues values = new ContentValues();
                values.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.CommonDataKinds.GroupMembership.DATA1, groupId);
                values.put(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                
                // No check is made for an existing membership, so adding a contact already in the
                // group inserts another row.
                Uri uri = contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);

                if (uri != null) {
                    successCount++;
                }
            }
            // Reached for every contact, including those with no raw contact, where moveToFirst()
            // was false and the cursor is still open.
            if (rawContactCursor != null) {
                rawContactCursor.close();
            }
        }
        return successCount;
    }

    // 创建分组
    public long createGroup(String groupName) {
        // 准备要插入的数据
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, groupName);
        // A value of 1 marks the new group as visible in contact lists.
        values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        
        // 插入数据
        Uri uri = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
        
        // 返回新创建分组的ID
        if (uri != null) {
            // The new group's id is the last path segment of the URI returned by the insert.
            return ContentUris.parseId(uri);
        }
        // -1 is the failure value when the provider returns no URI.
        return -1;
    }


    // 删除分组
    public boolean deleteGroup(long groupId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupId);
        // true only if the provider reports at least one deleted row, so an unknown id gives
        // false.
        return context.getContentResolver().delete(uri, null, null) > 0;
    }

    /**
     * 获取指定分组中的所有联系人ID
     *
     * @param groupId 分组ID
     * @return 包含所有联系人ID的列表
     */
    public List<Long> getContactIdsByGroupId(long groupId) {
        List<Long> contactIds = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        
        // 构建查询条件
        String[] projection = {ContactsContract.Data.CONTACT_ID};
        // DATA1 of a GroupMembership row holds the group row id, so matching both DATA1 and the
        // MIME type picks out exactly this group's membership rows.
        String[] selectionArgs = {String.valueOf(groupId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
        
        // 查询指定分组中的所有联系人
        Cursor cursor = cr.query(
            ContactsContract.Data.CONTENT_URI,
            projection,
            ContactsContract.CommonDataKinds.GroupMembership.DATA1 + " = ? AND " +
            ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = ?",
            selectionArgs,
            null
        );
        
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(
                        cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID)
                    );
                    // One id is added per membership row, so a contact whose raw contacts share
                    // the group appears more than once; duplicates are not removed.
                    contactIds.add(contactId);
                }
            } finally {
                cursor.close();
            }
        }
        
        return contactIds;
    }

    /**
     * 根据联系人ID列表获取联系人详细信息
     *
     * @param contactIds 联系人ID列表
     * @return 包含联系人详细信息的列表
     */
    public List<ContactInfo> getContactsByIds(List<Long> contactIds) {
        List<ContactInfo> contacts = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        
        // Returning early avoids building an empty "IN ()" clause. A null list throws here.
        if (contactIds.isEmpty()) {
            return contacts;
        }
        
        // 构建查询条件
        StringBuilder selection = new StringBuilder();
        // Ids are longs appended straight into the SQL text, e.g. [4, 9] becomes "contact_id IN
        // (4,9)", so no selection arguments are passed.
        selection.append(ContactsContract.Data.CONTACT_ID + " IN (");
        for (int i = 0; i < contactIds.size(); i++) {
            selection.append(contactIds.get(i));
            if (i < contactIds.size() - 1) {
                selection.append(",");
            }
        }
        selection.append(")");
        
        // 构建查询列（第5列为职位）
        String[] projection = {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Note.NOTE,
            ContactsContract.CommonDataKinds.Organization.TITLE,
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS
        };
        
        Cursor cursor = cr.query(
            ContactsContract.Data.CONTENT_URI,
            projection,
            selection.toString(),
            null,
            ContactsContract.Data.CONTACT_ID
        );
        
        Map<Long, ContactInfo> contactMap = new HashMap<>();
        
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Indexes follow the projection order; index 2 is read as the generic data value
                // for every MIME type, index 3 supplies the initial name when a contact is first
                // seen, and index 5 is read as the job title.
                long contactId = cursor.getLong(0);
                String mimeType = cursor.getString(1);
                String data1 = cursor.getString(2);
                String displayName = cursor.getString(3);
                
                ContactInfo contactInfo;
                // Each contact arrives as several Data rows, one per MIME type, so the map merges
                // them into one ContactInfo per contact id.
                if (contactMap.containsKey(contactId)) {
                    contactInfo = contactMap.get(contactId);
                } else {
                    contactInfo = new ContactInfo();
                    contactInfo.setContactId(contactId);
                    contactInfo.setName(displayName);
                    contactMap.put(contactId, contactInfo);
                }
                
                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        // For a name row, the index 2 value overwrites the name set when the entry
                        // was created.
                        contactInfo.setName(data1);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        // Phone rows accumulate, so a contact with two numbers gets both; note and
                        // address rows instead overwrite, so the last row read wins.
                        contactInfo.addPhoneNumber(data1);
                        break;
                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        contactInfo.setRemarks(data1);
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        // Null company or title values are skipped so they never clear a value
                        // already set by an earlier organisation row.
                        if (data1 != null) {
                            contactInfo.setCompany(data1);
                        }
                        String jobTitle = cursor.getString(5);
                        if (jobTitle != null) {
                            contactInfo.setJobTitle(jobTitle);
                        }
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        contactInfo.setAddress(data1);
                        break;
                }
            }
            cursor.close();
        }
        
        // Result order follows HashMap iteration, not the CONTACT_ID sort order of the cursor.
        contacts.addAll(contactMap.values());
        return contacts;
    }

    /**
     * 获取所有分组信息，包括每个分组中的联系人数量
     *
     * @return 包含所有分组信息的列表
     */
    public List<GroupInfo> getGroups() {
        List<GroupInfo> groups = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        
        // 构建查询所有分组的条件
        String[] projection = {
            ContactsContract.Groups._ID,
            ContactsContract.Groups.TITLE,
            ContactsContract.Groups.DELETED
        };
        
        // 查询条件：过滤掉已删除的分组
        String selection = ContactsContract.Groups.DELETED + " = 0";
        
        Cursor cursor = contentResolver.query(
            ContactsContract.Groups.CONTENT_URI,
            projection,
            selection,
            null,
            null
        );
        
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long groupId = cursor.getLong(
                    cursor.getColumnIndexOrThrow(ContactsContract.Groups._ID)
                );
                String groupName = cursor.getString(
                    cursor.getColumnIndexOrThrow(ContactsContract.Groups.TITLE)
                );
                
                // 获取该分组中的联系人数量
                int contactCount = getGroupContactsCount(groupId);
                
                groups.add(new GroupInfo(groupId, groupName, contactCount));
            }
            cursor.close();
        }
        
        return groups;
    }

    /**
     * Removes multiple contacts from a specified group
     *
     * @param groupId The ID of the group to remove contacts from
     * @param contacts List of ContactInfo objects to be removed from the group
     * @return boolean Returns false if an exception occurred while removing, true otherwise
     */
    public boolean removeContactsFromGroup(long groupId, List<ContactInfo> contacts) {
        ContentResolver contentResolver = context.getContentResolver();
        // Stays true when delete calls match no rows; it turns false only when an exception is
        // thrown.
        boolean success = true;

        try {
            for (ContactInfo contact : contacts) {
                // Unlike addContactsToGroup, this matches by contact id, so membership rows of
                // every raw contact belonging to that contact are deleted.
                String where = ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + " = ? AND " +
                        ContactsContract.CommonDataKinds.GroupMembership.DATA1 + " = ? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?";
                String[] whereArgs = new String[]{
                        String.valueOf(contact.getContactId()),
                        String.valueOf(groupId),
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                };

                // The returned count is ignored; when an exception stops the loop, deletions
                // already done for earlier contacts are kept.
                contentResolver.delete(
                        ContactsContract.Data.CONTENT_URI,
                        where,
                        whereArgs
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    // 修改分组名称
    public boolean renameGroup(long groupId, String newGroupName) {
        // 准备更新URI
        Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupId);
        
        // 准备更新数据
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, newGroupName);
        
        // 执行更新
        return context.getContentResolver().update(uri, values, null, null) > 0;
    }
}
