/*
 * All operations run on one static single-thread executor shared by every repository instance, so
 * they run one at a time in the order they are submitted; a delete followed by a reload sees the
 * row gone. Results are posted through a main-looper Handler. A null callback still runs the work
 * but posts nothing.
 */
package com.velretix.contacts.main.room;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the export record queries off the main thread and answers on it.
 */
public class ExportFileRepository {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExportFileRecordDao dao;

    public interface Callback<T> {
        void onResult(T value);
    }

    public ExportFileRepository(ExportFileRecordDao dao) {
        this.dao = dao;
    }

    public void insertRecord(ExportFileRecord record, Callback<Long> callback) {
        EXECUTOR.execute(() -> answer(callback, dao.insert(record)));
    }

    public void getAllRecords(Callback<List<ExportFileRecord>> callback) {
        EXECUTOR.execute(() -> answer(callback, dao.getAll()));
    }

    public void deleteRecord(ExportFileRecord record, Callback<Void> callback) {
        EXECUTOR.execute(() -> {
            dao.delete(record);
            // Void callbacks receive null, only to signal completion.
            answer(callback, null);
        });
    }

    private <T> void answer(Callback<T> callback, T value) {
        if (callback != null) mainHandler.post(() -> callback.onResult(value));
    }
}
