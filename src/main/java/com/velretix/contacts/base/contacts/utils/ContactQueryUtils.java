/*
 * Reads contacts from the Android contacts provider into ContactInfo objects and writes single
 * fields back. The read methods query Data rows and switch on each row's MIME type to fill one
 * ContactInfo per contact id, then resolve group titles through getGroupNameById.
 * getUngroupedContacts reuses getContactDetails and filters it with the id set from
 * getGroupedContactIds. queryContactsByTimeRange first picks contact ids from the Contacts table,
 * then loads their Data rows. updateContactInfo finds the contact's first raw contact and sends
 * one update or insert through applyBatch; the class keeps no state between calls.
 */
package com.velretix.contacts.base.contacts.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.velretix.contacts.base.contacts.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Only static helpers and no fields, so calls share nothing and may be made in any order, each
 * working from the Context or ContentResolver it is given.
 */
public class ContactQueryUtils {
    // 根据联系人ID获取联系人信息
    public static ContactInfo getContactById(Context context, long contactId) {
        // Non-positive ids are rejected before any query is made, returning null as for an unknown
        // contact.
        if (contactId <= 0) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setContactId(contactId);
        // 查询联系人基本信息
        String[] projection = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA1,
                ContactsContract.CommonDataKinds.Organization.TITLE,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
        };

        // The loop reads columns by index into the projection above: 1 is the MIME type, 2 and 3
        // are both DATA1, and 5 is the organization title. The selection matches every Data row of
        // the contact, whatever its type.
        String selection = ContactsContract.Data.CONTACT_ID + " = ?";
        String[] selectionArgs = {String.valueOf(contactId)};

        // Stays false when the query returns null or no rows, which is how an id without data is
        // told apart from a real contact.
        boolean hasData = false;
        Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );
        if (cursor != null) {
            while (cursor.moveToNext()) {
                hasData = true;
                // Column 3 is DATA1 again, so data3 always holds the same value as data1 for the
                // row.
                String mimeType = cursor.getString(1);
                String data1 = cursor.getString(2);
                String data3 = cursor.getString(3);

                // 设置姓名
                if (contactInfo.getName().isEmpty() && data3 != null) {
                    // The first row with a non-null DATA1 sets the name while getName() is still
                    // empty, whatever that row's MIME type. A later StructuredName row overwrites
                    // it in the switch below.
                    contactInfo.setName(data3);
                }

                // Row types without a case, such as email or group membership, are ignored. Later
                // rows of one type overwrite remarks, company, title and address, while
                // addPhoneNumber collects every phone row.
                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        if (data1 != null) {
                            // For StructuredName rows DATA1 is the display name, so this replaces
                            // whatever the first-row rule above set.
                            contactInfo.setName(data1);
                        }
                      break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        if (data1 != null) {
                            contactInfo.addPhoneNumber(data1);
                        }
                      break;
                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        if (data1 != null) {
                            contactInfo.setRemarks(data1);
                        }
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        if (data1 != null) {
                            // For Organization rows DATA1 is the company column.
                            contactInfo.setCompany(data1);
                        }
                        // 公司职务
                        String title = cursor.getString(5);
                        // Column 5 is Organization.TITLE. A null title leaves any earlier value in
                        // place.
                        if (title != null) {
                            contactInfo.setJobTitle(title);
                        }
                      break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        if (data1 != null) {
                            // For StructuredPostal rows DATA1 is the formatted address.
                            contactInfo.setAddress(data1);
                        }
                      break;
                }
            }
            cursor.close();
        }
        // Returning null here also skips the group query for ids that matched no Data rows.
        if (!hasData) {
            return null;
        }
        // 查询分组信息
        projection = new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID};
        // This second query reads only group membership rows of the same contact.
        selection = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?";
        selectionArgs = new String[]{
                String.valueOf(contactId),
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
        };

        cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );

        // Only the first membership row is read. A contact in several groups gets whichever one
        // the provider returns first, since no sort order is given.
        if (cursor != null && cursor.moveToFirst()) {
            long groupId = cursor.getLong(0);
            // Each call does one extra query for the title. A null title leaves the group unset.
            String groupTitle = getGroupNameById(contentResolver, groupId);
            if (groupTitle != null) {
                contactInfo.setGroup(groupTitle);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return contactInfo;
    }

    /**
     * 根据条件查询联系人详细信息
     * @param context 上下文
     * @param condition 查询条件（姓名或电话号码）
     * @return 符合条件的联系人详细信息列表
     */
    public static List<ContactInfo> getContactDetails(Context context, String condition) {
        // Matching happens in SQL. A row is returned if it is a phone row whose number contains
        // condition, or any row whose display name contains it. For example, condition "138"
        // returns phone rows with 138 in the number plus every row of contacts whose name contains
        // 138. A name match brings in all of that contact's rows, while a number-only match brings
        // only the matching phone rows. Any "%" or "_" inside condition acts as a LIKE wildcard.
        List<ContactInfo> contactDetailsList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();

        // 构建查询条件
        String[] selectionArgs = {
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                "%" + condition + "%",  // 在电话号码中搜索
                "%" + condition + "%"   // 在显示名称中搜索
        };

        // 定义要查询的数据列
        String[] projection = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.DATA1,
                ContactsContract.CommonDataKinds.Organization.TITLE,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
        };

        // 查询联系人基本信息
        Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                "(" + ContactsContract.Data.MIMETYPE + " = ? AND " +
                        ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?) OR " +
                        "(" + ContactsContract.Data.DISPLAY_NAME + " LIKE ?)",
                selectionArgs,
                ContactsContract.Data.CONTACT_ID
        );

        // Rows come sorted by contact id. This map merges them into one ContactInfo per contact,
        // keyed by that id.
        Map<Long, ContactInfo> contactInfoMap = new HashMap<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                String mimeType = cursor.getString(1);
                String data1 = cursor.getString(2);
                // Unlike the other projections, column 3 here is DISPLAY_NAME, so a real display
                // name is available on every row.
                String displayName = cursor.getString(3);

                ContactInfo contactInfo;
                if (contactInfoMap.containsKey(contactId)) {
                    contactInfo = contactInfoMap.get(contactId);
                    // 如果已存在的记录没有名称，而当前数据有名称，则更新名称
                    if (contactInfo.getName().isEmpty() && displayName != null && !displayName.isEmpty()) {
                        contactInfo.setName(displayName);
                    }
                } else {
                    contactInfo = new ContactInfo();
                    // A missing display name becomes an empty string rather than null, so the
                    // isEmpty check above can run on later rows.
                    contactInfo.setName(displayName != null ? displayName : "");
                    contactInfo.setContactId(contactId);
                    contactInfoMap.put(contactId, contactInfo);
                }

                // 设置不同类型的数据
                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        // Here DATA1 goes to the setters even when null, except for the company.
                        contactInfo.addPhoneNumber(data1);
                        break;
                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        contactInfo.setRemarks(data1);
                        break;
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        // A StructuredName row replaces the display-name default with its own
                        // DATA1.
                        contactInfo.setName(data1);
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        if (data1 != null) {
                            contactInfo.setCompany(data1);
                        }
                        // 公司职务
                        contactInfo.setJobTitle(cursor.getString(5));
                        // The job title is set from column 5 even when it is null, so a later
                        // Organization row can clear a title set by an earlier one.
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        contactInfo.setAddress(data1);
                        break;
                }
            }
            cursor.close();
        }

        
        // 首先获取所有分组信息并缓存
        Map<Long, String> groupNameCache = new HashMap<>();
        // Memberships are read for every contact in the provider, not only the matches, and are
        // filtered through contactInfoMap below. One query over all memberships replaces one query
        // per contact.
        String[] groupProjection = new String[]{
                ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
        };
        
        Cursor groupCursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                groupProjection,
                ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                null
        );
        
        if (groupCursor != null) {
            while (groupCursor.moveToNext()) {
                long contactId = groupCursor.getLong(0);
                // Column 0 is the member contact's id and column 1 the group row id.
                long groupId = groupCursor.getLong(1);
                
                // 从缓存中获取分组名称，如果没有则查询并缓存
                String groupTitle = groupNameCache.get(groupId);
                // Each group id is looked up once while its title is non-null. A group whose
                // lookup returns null gets null stored, which get cannot tell from a missing key,
                // so it is queried again on each of its rows.
                if (groupTitle == null) {
                    groupTitle = getGroupNameById(contentResolver, groupId);
                    groupNameCache.put(groupId, groupTitle);
                }
                
                // 将分组信息设置到对应的联系人
                if (contactInfoMap.containsKey(contactId)) {
                    ContactInfo contactInfo = contactInfoMap.get(contactId);
                    contactInfo.setGroup(groupTitle);
                }
            }
            groupCursor.close();
        }
        
        // The list order follows HashMap iteration over contact ids, not the sort order of the
        // first query.
        contactDetailsList.addAll(contactInfoMap.values());
        return contactDetailsList;
    }

    // 获取分组名称
    private static String getGroupNameById(ContentResolver contentResolver, long groupId) {
        Cursor cursor = contentResolver.query(
                ContactsContract.Groups.CONTENT_URI,
                new String[]{
                        ContactsContract.Groups._ID,
                        ContactsContract.Groups.TITLE
                },
                ContactsContract.Groups._ID + " = ?",
                new String[]{String.valueOf(groupId)},
                null
        );

        String title = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(1);
            }
            cursor.close();
        }
        return title;
    }

    // 获取所有已分组的联系人ID
    private static HashSet<Long> getGroupedContactIds(ContentResolver contentResolver) {
        // Holds every contact id with at least one membership row in any group. A contact in
        // several groups appears once, because the set drops duplicates.
        HashSet<Long> groupedContactIds = new HashSet<>();
        
        Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                null
        );
        
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                // Column 0 is the membership row's CONTACT_ID.
                groupedContactIds.add(contactId);
            }
            cursor.close();
        }
        
        return groupedContactIds;
    }

    /**
     * 获取未分组的联系人列表
     * @param queryText 查询关键词
     * @return 未分组的联系人列表
     */
    public static List<ContactInfo> getUngroupedContacts(Context context, String queryText) {
        // A contact counts as ungrouped only if no membership row exists for it at all.
        List<ContactInfo> ungroupedContacts = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        
        // 获取所有已分组的联系人ID
        HashSet<Long> groupedContactIds = getGroupedContactIds(contentResolver);
        
        // 获取符合条件的联系人
        List<ContactInfo> allContacts;
        // getContactDetails does its own full membership scan to fill group titles. That work is
        // separate from the membership set read above.
        allContacts = getContactDetails(context, queryText);
        
        // 过滤出未分组的联系人
        for (ContactInfo contact : allContacts) {
            // Contacts with any membership are dropped, including those whose group title lookup
            // returned null.
            if (!groupedContactIds.contains(contact.getContactId())) {
                ungroupedContacts.add(contact);
            }
        }

        return ungroupedContacts;
    }
    
    /**
     * 检查联系人是否在任何分组中
     * @return 如果联系人在任何分组中，返回true；否则返回false
     */
    private static boolean isContactInAnyGroup(ContentResolver contentResolver, long contactId) {
        // Selects membership rows of one contact. Whether any row exists is the whole answer.
        Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID},
                ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{
                    String.valueOf(contactId),
                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                },
                null
        );
        
        boolean inGroup = false;
        if (cursor != null) {
            // moveToFirst is true only when at least one membership row exists. A null cursor
            // counts as not in any group.
            inGroup = cursor.moveToFirst();
            cursor.close();
        }
        
        return inGroup;
    }

    /**
     * 精确查询指定时间范围内的联系人
     * @param context 上下文
     * @param queryText 可选的通讯录内容检索条件
     * @param startTime 起始时间（毫秒时间戳），可为null
     * @param endTime 结束时间（毫秒时间戳），可为null
     * @param sortByTimeDesc 是否按修改时间排序，true表示从新到旧，false表示按名称排序
     * @return 符合条件的联系人列表
     */
    public static List<ContactInfo> queryContactsByTimeRange(Context context, String queryText, Long startTime, Long endTime, boolean sortByTimeDesc) {
        // Works in two phases: the Contacts table filters by name and update time to pick ids,
        // then Data rows for those ids fill in the details.
        List<ContactInfo> contactList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        
        // 用于存储联系人ID到更新时间的映射
        // Linked, so the ids keep the provider's sort order.
        Map<Long, Long> updateTimeMap = new LinkedHashMap<>();
        
        // 定义要查询的投影列 - 只查询ID和更新时间戳
        String[] contactProjection = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
        };
        
        // 构建时间范围查询条件
        StringBuilder selectionBuilder = new StringBuilder();
        // The selection grows piece by piece, with one argument per "?". For example, queryText
        // "Li" with only startTime 1000 gives "display_name LIKE ? AND
        // contact_last_updated_timestamp >= ?" and arguments "%Li%" and "1000".
        List<String> selectionArgsList = new ArrayList<>();
        
        // 如果有搜索条件，首先添加到查询中
        if (queryText != null && !queryText.trim().isEmpty()) {
            // Text that is blank after trimming adds no name filter. Otherwise the untrimmed text
            // is wrapped in "%" wildcards.
            selectionBuilder.append(ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?");
            selectionArgsList.add("%" + queryText + "%");
        }
        
        // Both bounds are inclusive and compared in milliseconds against the contact's
        // last-updated timestamp. Null means that side has no bound.
        if (startTime != null || endTime != null) {
            if (selectionBuilder.length() > 0) {
                selectionBuilder.append(" AND ");
            }
            
            if (startTime != null) {
                selectionBuilder.append(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " >= ?");
                selectionArgsList.add(String.valueOf(startTime));
            }
            
            if (endTime != null) {
                // The second AND is needed only when a start bound was written just before; the
                // first AND above joins the time part to the name filter.
                if (startTime != null) {
                    selectionBuilder.append(" AND ");
                }
                selectionBuilder.append(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " <= ?");
                selectionArgsList.add(String.valueOf(endTime));
            }
        }
        
        // 设置排序方式
        String sortOrder = sortByTimeDesc ? 
            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " DESC" : 
            ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        
        // 执行查询以获取联系人基本信息
        Cursor cursor = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            contactProjection,
            selectionBuilder.length() > 0 ? selectionBuilder.toString() : null,
            selectionArgsList.size() > 0 ? selectionArgsList.toArray(new String[0]) : null,
            sortOrder
        );
        
        // With no filter at all, selection and arguments are passed as null, so every contact row
        // is read. Rows come in sortOrder, which updateTimeMap keeps.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                // Column 1 is CONTACT_LAST_UPDATED_TIMESTAMP, stored per id for setUpdateTime
                // later.
                long updateTime = cursor.getLong(1);
                
                // 存储联系人ID和更新时间的映射
                updateTimeMap.put(contactId, updateTime);
            }
            cursor.close();
        }
        
        // 如果没有找到联系人，直接返回空列表
        if (updateTimeMap.isEmpty()) {
            // This early return also avoids building an empty "IN ()" clause below.
            return contactList;
        }
        
        // 构建ID列表查询条件
        StringBuilder idSelection = new StringBuilder();
        List<String> idSelectionArgs = new ArrayList<>();
        
        // The ids become a literal list. For example, ids 7 and 42 give "contact_id IN (7,42)";
        // they are longs, so only digits and commas are appended.
        idSelection.append(ContactsContract.Data.CONTACT_ID + " IN (");
        StringBuilder idList = new StringBuilder();
        for (Long id : updateTimeMap.keySet()) {
            if (idList.length() > 0) {
                idList.append(",");
            }
            // 直接将ID作为数字添加，而不是使用参数
            idList.append(id);
        }
        idSelection.append(idList.toString());
        idSelection.append(")");
        
        // 添加搜索条件
        if (queryText != null && !queryText.trim().isEmpty()) {
            // The name filter is applied again on the Data view's DISPLAY_NAME. This keeps the
            // single "?" argument matched to its placeholder.
            idSelection.append(" AND " + ContactsContract.Data.DISPLAY_NAME + " LIKE ?");
            idSelectionArgs.add("%" + queryText + "%");
        }
        
        // 定义要查询的数据列
        String[] dataProjection = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA1,
                ContactsContract.CommonDataKinds.Organization.TITLE,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
        };
        
        // 查询联系人详细信息
        Cursor dataCursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            dataProjection,
            idSelection.toString(),
            idSelectionArgs.size() > 0 ? idSelectionArgs.toArray(new String[0]) : null,
            null
        );
        
        // Merges the Data rows into one ContactInfo per id. The projection index 3 read below is
        // DATA1 again, not a display name.
        Map<Long, ContactInfo> contactInfoMap = new HashMap<>();
        
        if (dataCursor != null) {
            while (dataCursor.moveToNext()) {
                long contactId = dataCursor.getLong(0);
                String mimeType = dataCursor.getString(1);
                String data1 = dataCursor.getString(2);
                // Despite its name, this holds the row's DATA1 value.
                String displayName = dataCursor.getString(3);
                
                ContactInfo contactInfo;
                if (contactInfoMap.containsKey(contactId)) {
                    contactInfo = contactInfoMap.get(contactId);
                } else {
                    contactInfo = new ContactInfo();
                    // A new contact's name starts as the DATA1 of its first row, whatever its
                    // type. A StructuredName row later replaces it.
                    contactInfo.setName(displayName);
                    contactInfo.setContactId(contactId);
                    
                    // 设置更新时间
                    Long updateTime = updateTimeMap.get(contactId);
                    // Every id this query returns is a key of updateTimeMap, because the IN list
                    // was built from those keys.
                    if (updateTime != null) {
                        contactInfo.setUpdateTime(updateTime);
                    }
                    
                    contactInfoMap.put(contactId, contactInfo);
                }
                
                // 根据数据类型填充联系人信息
                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        // Phone numbers accumulate. Remarks, name, title and address below take
                        // the last row of their type.
                        contactInfo.addPhoneNumber(data1);
                        break;
                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        contactInfo.setRemarks(data1);
                        break;
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        contactInfo.setName(data1);
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        if (data1 != null) {
                            contactInfo.setCompany(data1);
                        }
                        // 公司职务
                        contactInfo.setJobTitle(dataCursor.getString(5));
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        contactInfo.setAddress(data1);
                        break;
                }
            }
            dataCursor.close();
        }
                
        // 将联系人信息添加到结果列表
        // In the first phase's order, which the sort flag chose.
        for (Long id : updateTimeMap.keySet()) {
            if (contactInfoMap.containsKey(id)) contactList.add(contactInfoMap.get(id));
        }
        
        // A contact from the first phase appears only if at least one of its Data rows passes this
        // query.
        return contactList;
    }

    /**
     * 更新联系人信息
     * @param context 应用上下文
     * @param contactId 联系人ID
     * @param infoType 信息类型 (0=备注, 1=单位, 2=住址, 3=姓名, 4=电话)
     * @param newValue 新的值
     * @return 更新是否成功
     */
    public static boolean updateContactInfo(Context context, long contactId, int infoType, String newValue) {
        // Returns false without touching the provider for non-positive ids.
        if (contactId <= 0) {
            return false;
        }

        ContentResolver contentResolver = context.getContentResolver();
        // The operations for this call are collected here and sent in one applyBatch call. Each
        // branch below adds at most one.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        try {
            // 先获取联系人的原始ID
            Cursor cursor = contentResolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(contactId)},
                    null);

            // Only the first raw contact of the aggregate is edited. Any other raw contacts of the
            // same contact keep their old values.
            if (cursor != null && cursor.moveToFirst()) {
                long rawContactId = cursor.getLong(0);
                // Closed here on the success path; the path with no raw contact closes it after
                // this block. For infoType 3 only an update is built: it rewrites
                // StructuredName.DISPLAY_NAME on this raw contact's name rows and inserts nothing,
                // so without a name row it changes no row and returns false.
                cursor.close();

                // 根据不同的信息类型，构建不同的更新操作
                if (infoType == 3) { // 姓名
                    // 更新已有的姓名记录

                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                    new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newValue)
                            .build());

                } else if (infoType == 1) { // 单位（对应组织字段）
                    // 检查是否已存在组织记录
                    Uri orgUri = ContactsContract.Data.CONTENT_URI;
                    // This query only decides between update and insert. The update selects by raw
                    // contact id and MIME type, so when several Organization rows exist, all of
                    // them get the new company.
                    Cursor orgCursor = contentResolver.query(orgUri,
                            new String[]{ContactsContract.Data._ID},
                            ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                            null);

                    if (orgCursor != null && orgCursor.moveToFirst()) {
                        // 更新已有的组织记录
                        operations.add(ContentProviderOperation.newUpdate(orgUri)
                                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                        new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE})
                                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, newValue)
                                .build());
                    } else {
                        // 创建新的组织记录
                        operations.add(ContentProviderOperation.newInsert(orgUri)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, newValue)
                                .build());
                    }

                    // Closed after its result has been used to choose the operation.
                    if (orgCursor != null) {
                        orgCursor.close();
                    }

                } else if (infoType == 2) { // 住址
                    // 检查是否已存在地址记录
                    Uri addrUri = ContactsContract.Data.CONTENT_URI;
                    // Same update-or-insert pattern for the address, written to FORMATTED_ADDRESS.
                    // Every existing postal row of this raw contact is overwritten.
                    Cursor addrCursor = contentResolver.query(addrUri,
                            new String[]{ContactsContract.Data._ID},
                            ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE},
                            null);

                    if (addrCursor != null && addrCursor.moveToFirst()) {
                        // 更新已有的地址记录
                        operations.add(ContentProviderOperation.newUpdate(addrUri)
                                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                        new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE})
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, newValue)
                                .build());
                    } else {
                        // 创建新的地址记录
                        operations.add(ContentProviderOperation.newInsert(addrUri)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, newValue)
                                .build());
                    }

                    if (addrCursor != null) {
                        addrCursor.close();
                    }

                } else if (infoType == 0) { // 备注
                    // 检查是否已存在备注记录
                    Uri noteUri = ContactsContract.Data.CONTENT_URI;
                    // Same pattern for the remark, stored in Note.NOTE. Every note row of this raw
                    // contact is rewritten.
                    Cursor noteCursor = contentResolver.query(noteUri,
                            new String[]{ContactsContract.Data._ID},
                            ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},
                            null);

                    if (noteCursor != null && noteCursor.moveToFirst()) {
                        // 更新已有的备注记录
                        operations.add(ContentProviderOperation.newUpdate(noteUri)
                                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                        new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE})
                                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, newValue)
                                .build());
                    } else {
                        // 创建新的备注记录
                        operations.add(ContentProviderOperation.newInsert(noteUri)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, newValue)
                                .build());
                    }

                    if (noteCursor != null) {
                        noteCursor.close();
                    }

                } else if (infoType == 4) { // 电话
                    // 检查是否已存在电话记录
                    Uri phoneUri = ContactsContract.Data.CONTENT_URI;
                    // An update rewrites every phone row of this raw contact. For example, a raw
                    // contact with two numbers ends with both rows holding newValue. An insert
                    // adds one number typed as mobile.
                    Cursor phoneCursor = contentResolver.query(phoneUri,
                            new String[]{ContactsContract.Data._ID},
                            ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                            null);
                    
                    if (phoneCursor != null && phoneCursor.moveToFirst()) {
                        // 更新已有的电话记录
                        operations.add(ContentProviderOperation.newUpdate(phoneUri)
                                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                        new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newValue)
                                .build());
                    } else {
                        // 创建新的电话记录
                        operations.add(ContentProviderOperation.newInsert(phoneUri)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newValue)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                .build());
                    }

                    if (phoneCursor != null) {
                        phoneCursor.close();
                    }
                }

                // 如果有操作需要执行
                if (!operations.isEmpty()) {
                    // True when the operation inserted a row or updated at least one.
                    ContentProviderResult[] results = contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
                    return results[0].uri != null || (results[0].count != null && results[0].count > 0);
                }
                // An infoType outside 0 to 4 adds no operation, so nothing is written and false is
                // returned.
                return false;
            }

            // Reached only when no raw contact matched or the query returned null.
            if (cursor != null) {
                cursor.close();
            }

        } catch (RemoteException | OperationApplicationException e) {
            // Only these two checked exceptions are caught. Runtime exceptions, such as a
            // SecurityException when contact permissions are missing, propagate to the caller.
            e.printStackTrace();
        }

        // Reached after a caught exception or when no raw contact was found.
        return false;
    }
}
