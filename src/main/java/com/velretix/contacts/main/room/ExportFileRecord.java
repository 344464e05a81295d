/*
 * Room maps each private field to a column through these getters and setters. id stays 0 until
 * insert, when Room generates it, and the DAO's delete matches rows by id. createTime holds epoch
 * milliseconds and sets the newest-first order of the history list.
 */
package com.velretix.contacts.main.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One exported contacts file: its name, where it was copied to and when.
 */
@Entity(tableName = "export_file_record")
public class ExportFileRecord {
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String fileName;
    private String filePath;
    private long createTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
