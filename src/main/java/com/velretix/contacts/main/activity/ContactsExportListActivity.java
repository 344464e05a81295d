/*
 * Loads the export records newest first through ExportFileRepository into a list the adapter
 * displays, with an empty-state view when there are none. A row's share icon passes the stored
 * path to FileUtils.shareFile. Its delete icon asks for confirmation, deletes the database record
 * and reloads. Every change goes through load(), which refills the same list in place.
 */
package com.velretix.contacts.main.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velretix.contacts.R;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.utils.FileUtils;
import com.velretix.contacts.base.view.CustomView;
import com.velretix.contacts.main.adapter.ExportFileAdapter;
import com.velretix.contacts.main.room.AppDatabase;
import com.velretix.contacts.main.room.ExportFileRecord;
import com.velretix.contacts.main.room.ExportFileRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The export history: each exported file can be shared again or its record deleted.
 */
public class ContactsExportListActivity extends BaseActivity {
    private final List<ExportFileRecord> records = new ArrayList<>();
    private ExportFileAdapter adapter;
    private ExportFileRepository repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initTitleBar("导出历史", true);
        initViews();
    }

    @Override
    public void initViews() {
        repository = new ExportFileRepository(AppDatabase.getInstance(this).exportFileRecordDao());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ExportFileAdapter(R.layout.item_export_file, records);
        adapter.setEmptyView(new CustomView(this, "还没有导出记录"));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemChildClickListener((a, view, position) -> {
            // position indexes records directly, since the adapter was built over that list.
            ExportFileRecord record = records.get(position);
            if (view.getId() == R.id.iv_share) {
                FileUtils.shareFile(this, record.getFilePath(), getPackageName());
            } else if (view.getId() == R.id.iv_delete) {
                new AlertDialog.Builder(this).setTitle("删除这条导出记录？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", (d, w) -> repository.deleteRecord(record, v -> load()))
                        .show();
            }
        });
        load();
    }

    private void load() {
        // The callback arrives on the main thread, where the adapter may be changed.
        repository.getAllRecords(list -> {
            records.clear();
            records.addAll(list);
            adapter.notifyDataSetChanged();
        });
    }
}
