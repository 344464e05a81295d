/*
 * Adds a list of contacts in the background while a progress dialog is shown. The constructor
 * prepares the dialog, keeps the screen on and starts the AsyncTask right away. The worker splits
 * the list into chunks of 50 and passes each to ContactAddUtils.BatchAddContact2 with prefix and
 * selectedIndex, stopping at the first chunk that returns 0. On the main thread, progress updates
 * move the bar and a handler refreshes the elapsed seconds in the title every second. At the end a
 * result dialog clears keep-screen-on, and its OK button reports success to the listener.
 */
package com.velretix.contacts.base.contacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.velretix.contacts.base.contacts.utils.ContactAddUtils;

import java.util.List;

/**
 * @description: 通讯录添加
 */

public class ContactsAddTask {
    private static final int CHUNK_SIZE = 50;
    private Activity activity;
    private String prefix;
    private int selectedIndex;
    private OnContactsAddListener listener;
    /**
     * Set in onPreExecute before the timer starts and again in doInBackground on the worker thread,
     * and read on the main thread by the timer runnable and onPostExecute.
     */
    volatile long startTime;
    Handler handler;

    private ProgressDialog progressDialog;

    private class AddressBookAsyncTask extends AsyncTask<List<ContactInfo>, Integer, Integer> {
        /**
         * Both exceptions are printed and mapped to 0, which sublist treats as a failed batch.
         */
        private int add(List<ContactInfo> dataList) {
            try {
                return ContactAddUtils.BatchAddContact2(dataList, activity, prefix, selectedIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown before the timer starts, because the timer runnable stops
            // rescheduling once the dialog is no longer showing.
            progressDialog.show();
            startTime = System.currentTimeMillis();
            startElapsedTimeUpdater();
            super.onPreExecute();
        }


        /**
         * Returns 1 when every chunk succeeds and 0 otherwise. With 120 contacts, loop is 3 and
         * the chunks are [0,50), [50,100) and [100,120). With 100 contacts, state is true, so the
         * third pass breaks after publishing progress. With 0 contacts, it publishes 0, breaks,
         * and returns 1.
         */
        public int sublist(List<ContactInfo> dataList) {
            int count = dataList.size();
            int loop = count / CHUNK_SIZE + 1;
            boolean state = count % CHUNK_SIZE == 0;
            int l;
            for (l = 0; l < loop; l++) {
                // Published before the chunk is added, so the value counts completed chunks, not
                // the current one.
                publishProgress(l); //显示进度
                List<ContactInfo> mList;
                if (l == (loop - 1)) {
                    if (state) {
                        break;
                    } else {
                        mList = dataList.subList(l * CHUNK_SIZE, count);
                    }

                } else {
                    int end = CHUNK_SIZE * (l + 1);
                    mList = dataList.subList(l * CHUNK_SIZE, end);
                }
                int added = add(mList);
                //批量加入失败
                if (added == 0) {
                    return 0;
                }
            }
            return 1;
        }

        @Override
        protected Integer doInBackground(List<ContactInfo>... lists) {
            // Each run starts with an empty shared group cache.
            ContactAddUtils.groupCache.clear();
            startTime = System.currentTimeMillis();
            // The bar's unit is one contact, matching progress * CHUNK_SIZE in onProgressUpdate.
            progressDialog.setMax(lists[0].size());
            return sublist(lists[0]);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            progressDialog.dismiss();
            // Stops the elapsed-time runnable that startElapsedTimeUpdater keeps reposting.
            handler.removeCallbacksAndMessages(null);
            long endTime = System.currentTimeMillis();
            // Integer division drops the remainder, so 2999 ms shows as 2 seconds.
            long seconds = (endTime - startTime) / 1000;
            // sublist only returns 1 or 0, so any positive value means success.
            resultDialog(integer > 0, seconds);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];  // 当前进度
            // Chunk index times the chunk size of 50 gives contacts finished before this chunk.
            // For 120 contacts the bar shows 0, 50 and 100, and the dialog is dismissed without
            // reaching 120.
            progressDialog.setProgress(progress * CHUNK_SIZE);
        }
    }

    public ContactsAddTask(Activity activity, List<ContactInfo> mList, String prefix, int selectedIndex, OnContactsAddListener listener) {
        this.activity = activity;
        this.prefix = prefix;
        this.selectedIndex = selectedIndex;
        this.listener = listener;
        initProgressDialog();
        this.handler = new Handler();
        // Cleared again in resultDialog once the run ends.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 启动AsyncTask执行批量添加操作
        new AddressBookAsyncTask().execute(mList);
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("正在创建联系人，请耐心等待");
    }

    private void resultDialog(boolean state, long time) {
        // Keep-screen-on is cleared on both success and failure.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String msg = state ?
                "同步成功！请到通讯录中查看\n用时：" + time + " 秒" : "同步失败！请联系软件客服";
        new AlertDialog.Builder(activity)
                .setTitle("提示").setMessage(msg).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The listener is optional; without one, OK only closes the dialog.
                        if (null != listener) {
                            listener.onContactsAdd(state);
                        }
                    }
                }).create().show();
    }

    public interface OnContactsAddListener {
        /**
         * 操作监听器
         */
        void onContactsAdd(boolean result);
    }

    /**
     * The first tick comes after 1000 ms. Each tick reposts itself while the dialog is showing,
     * and onPostExecute removes any pending tick.
     */
    private void startElapsedTimeUpdater() {
        // 启动一个定时器更新进度对话框中的已用时间
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    long currentTime = System.currentTimeMillis();
                    long elapsedTime = (currentTime - startTime) / 1000; // 转换为秒
                    StringBuilder sb = new StringBuilder();
                    sb.append("正在创建联系人，").append("\n");
                    sb.append("用时").append(elapsedTime).append("秒");
                    progressDialog.setTitle(sb.toString());
                    handler.postDelayed(this, 1000); // 每秒更新一次
                }
            }
        }, 1000);
    }

}
