/*
 * Runs each ContactGroupUtils operation off the main thread and hands its result to a Callback on
 * the main thread. Every call makes its own single-thread executor, submits one task, and shuts
 * the executor down; the submitted task still runs to completion. Because each call has its own
 * executor, separate calls can run at the same time and may finish in any order, so a caller
 * needing an order must chain calls from inside the callbacks.
 */
package com.velretix.contacts.base.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velretix.contacts.base.bean.GroupInfo;
import com.velretix.contacts.base.contacts.utils.ContactGroupUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @description: 通讯录分组
 */

public class ContactsGroupsTask {
    private ContactGroupUtils utils;
    private Handler handler;

    public ContactsGroupsTask(Context context) {
        this.utils = new ContactGroupUtils(context);
        // Bound to the main looper, so callbacks run on the UI thread whichever thread built this
        // object.
        this.handler = new Handler(Looper.getMainLooper());
    }

    // 异步获取所有群组
    public void fetchGroups(ContactsGroupsTask.Callback<List<GroupInfo>> callback) {
        // A fresh executor per call means this call is not queued behind others made through this
        // object.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<GroupInfo> groups = utils.getGroups();
            // If utils.getGroups() throws, this post is never reached and the callback is not
            // called; the same holds for every method here.
            handler.post(() -> callback.onResult(groups));
        });
        // shutdown() accepts no new tasks but lets the one already submitted finish.
        executor.shutdown();
    }

    // 异步创建群组
    public void createGroup(String title, ContactsGroupsTask.Callback<Long> callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            long result = utils.createGroup(title);
            handler.post(() -> callback.onResult(result));
        });
        executor.shutdown();
    }

    // 异步重命名群组
    public void renameGroup(long groupId, String newName, ContactsGroupsTask.Callback<Boolean> callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean result = utils.renameGroup(groupId, newName);
            handler.post(() -> callback.onResult(result));
        });
        executor.shutdown();
    }

    // 异步删除群组
    public void deleteGroup(long groupId, ContactsGroupsTask.Callback<Boolean> callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean result = utils.deleteGroup(groupId);
            handler.post(() -> callback.onResult(result));
        });
        executor.shutdown();
    }

    // 异步获取群组内的所有联系人
    public void fetchContactsByGroupId(long groupId, ContactsGroupsTask.Callback<List<ContactInfo>> callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Both queries run in order on the same worker thread: first the member ids, then the
            // contacts for those ids.
            List<Long> ids = utils.getContactIdsByGroupId(groupId);
            List<ContactInfo> contacts = utils.getContactsByIds(ids);
            handler.post(() -> callback.onResult(contacts));
        });
        executor.shutdown();
    }

    // 异步将联系人添加到群组
    public void addContactToGroup(long groupId, ContactInfo info, ContactsGroupsTask.Callback<Boolean> callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<ContactInfo> contacts = new ArrayList<>();
            contacts.add(info);
            // Wraps the single contact in a list; the result is true when the returned count is
            // positive.
            boolean result = utils.addContactsToGroup(groupId, contacts) > 0;
            handler.post(() -> callback.onResult(result));
        });
        executor.shutdown();
    }

    // 异步将联系人列表添加到群组
    public void addContactsToGroup(long groupId, List<ContactInfo> contacts, ContactsGroupsTask.Callback<Integer> callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            int result = utils.addContactsToGroup(groupId, contacts);
            handler.post(() -> callback.onResult(result));
        });
        executor.shutdown();
    }

    // 异步将联系人从群组删除
    public void removeContactsFromGroup(long groupId, List<ContactInfo> contacts, ContactsGroupsTask.Callback<Boolean> callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean result = utils.removeContactsFromGroup(groupId, contacts);
            handler.post(() -> callback.onResult(result));
        });
        executor.shutdown();
    }

    /**
     * Called once per request on the main thread, with the value ContactGroupUtils returned.
     */
    public interface Callback<T> {
        void onResult(T result);
    }
}
