/*
 * Room database for the export_file_record table, kept as one instance per process. Double-checked
 * locking on the volatile field builds it once, from the application context so it holds no
 * activity.
 */
package com.velretix.contacts.main.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {ExportFileRecord.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract ExportFileRecordDao exportFileRecordDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "contacts.db").build();
                }
            }
        }
        return instance;
    }
}
