/*
 * Runs contact queries from ContactQueryUtils off the caller's thread and hands each resulting
 * list to a callback on the Android main thread. Each fetch method first cancels the previous
 * unfinished query held in the shared currentTask field. It then submits the new query to a
 * single-thread executor and starts a plain helper thread that blocks on that query's own Future and
 * posts the result through a main-looper Handler. After cleanup() shuts the executor down, later submits are
 * rejected by the executor, so cleanup belongs at the end of the object's use.
 */
package com.velretix.contacts.base.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velretix.contacts.base.contacts.utils.ContactQueryUtils;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 联系人查询任务类
 */
public class ContactsQueryTask {
    /**
     * Single-threaded, so queries run one at a time in submission order, and a new query waits
     * behind one that is still running.
     */
    private ExecutorService executorService;
    private Context context;
    /**
     * Future of the most recently submitted query, shared by all three fetch methods; each call
     * replaces it, which is how a newer request can cancel an older unfinished one.
     */
    private Future<List<ContactInfo>> currentTask;

    public ContactsQueryTask(Context context) {
        this.context = context;
        // 创建一个单线程的线程池
        this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // 关闭线程池
        executorService.shutdown();
    }

    /**
     * 获取联系人详细信息，带回调
     */
    public void fetchContacts(String searchName, ContactsFetchCallback callback) {
        // 如果之前有未完成的任务，取消它
        if (currentTask != null && !currentTask.isDone()) {
            // cancel(true) interrupts the worker if the query has already started, or stops it
            // from running if it is still queued; a cancelled query never reaches the callback.
            currentTask.cancel(true);
        }

        // 提交新的任务
        currentTask = executorService.submit(() -> ContactQueryUtils.getContactDetails(context, searchName));
        Future<List<ContactInfo>> task = currentTask;

        // 启动一个线程来获取结果并在主线程中调用回调
        new Thread(() -> {
            try {
                // get() blocks only this helper thread, never the caller of fetchContacts, until
                // the query finishes, fails or is cancelled.
                List<ContactInfo> contacts = task.get();
                // 在主线程中调用回调
                new Handler(Looper.getMainLooper()).post(() -> {
                    // A null callback is allowed; the result is then simply dropped on the main
                    // thread.
                    if (callback != null) {
                        callback.onContactsFetched(contacts);
                    }
                });
            } catch (CancellationException e) {
                // On cancellation, failure or interruption, only a log entry is written and the
                // callback is never invoked, so callers get no signal for these outcomes.
                Log.e("ContactsQueryTask", "任务被取消", e);
            } catch (ExecutionException e) {
                Log.e("ContactsQueryTask", "任务执行失败", e);
                e.printStackTrace();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get() cleared when it threw, so the helper
                // thread still reports as interrupted.
                Log.e("ContactsQueryTask", "任务被中断", e);
                // 恢复中断状态
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    /**
     * 获取联系人详细信息，带时间范围和回调
     */
    public void fetchContactsByTimeRange(String searchName, Long startTimestamp, Long endTimestamp, ContactsFetchCallback callback) {
        // 如果之前有未完成的任务，取消它
        if (currentTask != null && !currentTask.isDone()) {
            currentTask.cancel(true);
        }

        // 提交新的任务
        currentTask = executorService.submit(() -> {
            // 如果没有时间范围，则直接查询联系人详细信息
            if (startTimestamp == null && endTimestamp == null) {
                // Only when both bounds are null is the time filter skipped; if either one is set,
                // the range query runs and receives the other bound even when it is null.
                return ContactQueryUtils.getContactDetails(context, searchName);
            } else {
                // 按时间范围查询联系人
                return ContactQueryUtils.queryContactsByTimeRange(context, searchName, startTimestamp, endTimestamp, true);
            }
        });
        Future<List<ContactInfo>> task = currentTask;

        // 启动一个线程来获取结果并在主线程中调用回调
        new Thread(() -> {
            try {
                List<ContactInfo> contacts = task.get();
                // 在主线程中调用回调
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) {
                        callback.onContactsFetched(contacts);
                    }
                });
            } catch (CancellationException e) {
                Log.e("ContactsQueryTask", "任务被取消", e);
            } catch (ExecutionException e) {
                Log.e("ContactsQueryTask", "任务执行失败", e);
                e.printStackTrace();
            } catch (InterruptedException e) {
                Log.e("ContactsQueryTask", "任务被中断", e);
                // 恢复中断状态
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    /**
     * 获取联系人详细信息的回调接口
     */
    public interface ContactsFetchCallback {
        /**
         * Called on the main thread, and only when the query completes normally.
         */
        void onContactsFetched(List<ContactInfo> contacts);
    }
    /**
     * 获取未分组联系人信息，带回调
     * @param searchName 搜索关键词
     * @param callback 回调接口
     */
    public void getUngroupedContacts(String searchName, ContactsFetchCallback callback) {
        // 如果之前有未完成的任务，取消它
        if (currentTask != null && !currentTask.isDone()) {
            currentTask.cancel(true);
        }

        // 提交新的任务
        currentTask = executorService.submit(() -> 
            ContactQueryUtils.getUngroupedContacts(context, searchName)
        );
        Future<List<ContactInfo>> task = currentTask;

        // 启动一个线程来获取结果并在主线程中调用回调
        new Thread(() -> {
            try {
                List<ContactInfo> contacts = task.get();
                // 在主线程中调用回调
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) {
                        callback.onContactsFetched(contacts);
                    }
                });
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                // Unlike the other two fetch methods, every failure kind here is only printed to
                // stderr; the callback is likewise not called.
                e.printStackTrace();
            }
        }).start();
    }
}
