/*
 * Room generates this: insert returns the new row id, getAll lists newest first, and delete
 * matches by primary key.
 */
package com.velretix.contacts.main.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ExportFileRecordDao {
    @Insert
    long insert(ExportFileRecord record);

    @Query("SELECT * FROM export_file_record ORDER BY createTime DESC")
    List<ExportFileRecord> getAll();

    @Delete
    void delete(ExportFileRecord record);
}
