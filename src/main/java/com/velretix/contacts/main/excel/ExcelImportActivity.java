/*
 * Shows a spreadsheet file, given by the launching intent's URI and type, as a preview table. The
 * user picks the sheet, the header row, the contact field for each column and a name prefix and
 * suffix, and the built contacts are then handed to ContactsAddTaskV2. Sheet names and sheet
 * contents are read on a single-thread parse executor and applied on the main thread through
 * mainHandler. Each applied sheet sets sheetRows, headerRow and fieldMapping together, and
 * refreshTable then redraws the header rows and the adapter and starts a background count. That
 * count runs on a second executor and is tagged with loadVersion, so only the newest result
 * reaches the summary text and the save button.
 */
package com.velretix.contacts.main.excel;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.excel.BottomSheetParseException;
import com.velretix.contacts.base.permission.PermissionInterceptor;
import com.velretix.contacts.base.contacts.ContactsAddTaskV2;
import com.velretix.contacts.base.utils.CommonUtils;
import com.velretix.contacts.base.utils.StringUtils;
import com.velretix.contacts.login.LoginActivity;
import com.velretix.contacts.login.User;
import com.velretix.contacts.main.activity.BigImageActivity;
import com.velretix.contacts.pay.PayActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import prefs.ScreeningPrefs;

/**
 * Excel 选表格列页面。
 *
 * 读取文件中的工作表，自动识别标题行和各列对应的联系人字段，用户可手动调整；
 * 预览最多前 300 行，后台统计可导入的联系人数，确认后导入通讯录。
 */
public class ExcelImportActivity extends BaseActivity {

    /** 预览最多显示的数据行数。 */
    private static final int PREVIEW_ROW_LIMIT = 300;
    /** 选标题行弹窗展示前几行供用户确认。 */
    private static final int HEADER_PREVIEW_ROWS = 10;
    /**
     * Id of the header-row picker item, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_ID_HEADER = 1;
    /**
     * Index of the "电话" entry in SUFFIX_OPTIONS; startImport treats this suffix as a mode that
     * converts every contact with toPhoneOnlyContact and then passes -1, meaning no suffix, to the
     * importer.
     */
    private static final int MODE_CONTACT_INFO = 5;
    /**
     * suffixIndex indexes this array; -1 or any other out-of-range value means no suffix is set.
     */
    private static final String[] SUFFIX_OPTIONS = {"公司", "职位", "地址", "群组", "备注", "电话"};

    /**
     * Extra key for the file type string; createIntent sets it, and onCreate closes the page when
     * it is missing or empty.
     */
    public static final String FILE_TYPE_KEY = "fileType";

    /**
     * Both are read from the launching intent in onCreate and passed to ExcelReader on every sheet
     * read.
     */
    private Uri fileUri;
    private String fileType;

    private TabLayout sheetTabs;
    private TextView summaryText;
    private TextView emptyText;
    private View tableScroll;
    private LinearLayout mappingRow;
    private LinearLayout titleRow;
    private RecyclerView rowsView;
    private MaterialButton prefixButton;
    private MaterialButton suffixButton;
    private MaterialButton saveButton;

    /** 当前工作表读取到的全部行。 */
    private List<List<String>> sheetRows = new ArrayList<>();
    /**
     * Index into sheetRows of the header row, or -1 when there is none and data starts at row 0;
     * firstDataRowIndex and the title row are derived from it.
     */
    private int headerRow = -1;
    /**
     * One entry per displayed column, each an index into ExcelColumnDetector.FIELD_LABELS; 0 means
     * not imported and 2 means phone. Its length is the table's column count, so an empty array
     * shows the empty state.
     */
    private int[] fieldMapping = new int[0];
    /**
     * Sheet whose load was requested last, or -1 before any; it is set before reading starts so
     * that a late result for another sheet can be recognised and dropped.
     */
    private int currentSheet = -1;
    /**
     * Latest count for the current mapping; it is null while a count runs or when there is nothing
     * to count, and null keeps the save button disabled.
     */
    private ExcelImportHelper.ImportSummary importSummary;
    private String namePrefix;
    /**
     * Index into SUFFIX_OPTIONS, or -1 for none; loaded from and saved to ScreeningPrefs.
     */
    private int suffixIndex;
    /**
     * Pixel sizes computed once in initViews from 120, 44 and 8 dp, so every cell in the header
     * rows and the data rows uses the same widths.
     */
    private int columnWidth;
    private int rowNumberWidth;
    private int cellPadding;

    private ExcelRowAdapter rowAdapter;

    /**
     * The parse executor runs sheet reads and contact building; the import executor runs counts.
     * Each has one thread, so jobs of one kind run in submit order, and both are shut down in
     * onDestroy.
     */
    private final ExecutorService parseExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService importExecutor = Executors.newSingleThreadExecutor();
    /**
     * Raised by each startAnalysis call. A count job compares its captured value before it starts
     * and again before it publishes, so a job overtaken by a newer mapping has no effect. It is
     * volatile because it is read on the executor thread.
     */
    private volatile int loadVersion = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both contacts permissions are needed together; the request callback starts the import only
     * when both are granted.
     */
    private final IPermission[] permissions = new IPermission[]{
            PermissionLists.getWriteContactsPermission(), PermissionLists.getReadContactsPermission()
    };

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excel_import);
        initTitleBar("选择表格列", true);

        fileUri = getIntent().getData();
        fileType = getIntent().getStringExtra(FILE_TYPE_KEY);
        // With no URI or type there is nothing to read, so the page closes before any view is set
        // up.
        if (fileUri == null || TextUtils.isEmpty(fileType)) {
            finish();
            return;
        }
        // initViews must run first, because loadSheetTabs adds tabs to sheetTabs, and the listener
        // registered there triggers loadSheet.
        initViews();
        loadSheetTabs();
    }

    // 生成工作表页签；切换页签时才读取对应工作表。
    private void loadSheetTabs() {
        showLoading("正在读取文件，请稍候...");
        parseExecutor.execute(() -> {
            List<String> names;
            String error = null;
            try {
                names = ExcelReader.readSheetNames(this, fileUri, fileType);
            } catch (Exception e) {
                // On a read failure the list holds one name and the message is kept; the
                // main-thread step then shows the error sheet and returns before adding any tab.
                names = new ArrayList<>();
                names.add("Sheet1");
                error = e.getMessage();
            }
            // Copied into effectively final locals so the posted lambda can capture them.
            String finalError = error;
            List<String> finalNames = names;
            mainHandler.post(() -> {
                // The activity may have closed while the file was being read, in which case its
                // views are left alone.
                if (isFinishing() || isDestroyed()) return;
                hideLoading();
                if (finalError != null) {
                    showErrorSheet("温馨提示", finalError);
                    return;
                }
                for (String name : finalNames) {
                    // Tabs are added unselected (false), so adding them does not fire
                    // onTabSelected; only the explicit select below does.
                    sheetTabs.addTab(sheetTabs.newTab().setText(name), false);
                }
                // The tab strip is shown only when the file has more than one sheet.
                sheetTabs.setVisibility(finalNames.size() > 1 ? View.VISIBLE : View.GONE);
                TabLayout.Tab first = sheetTabs.getTabAt(0);
                // Selecting the first tab fires the listener, which calls loadSheet(0).
                if (first != null) first.select();
                // This runs only if the select above did not start a load; if it did, currentSheet
                // is already 0 and the call is skipped.
                if (currentSheet < 0) loadSheet(0);
            });
        });
    }

    // 读取目标工作表并自动识别标题行和各列字段，覆盖当前数据。
    private void loadSheet(int index) {
        // Reselecting the sheet already loaded, or a second call for it from loadSheetTabs,
        // returns without reading again.
        if (index == currentSheet) return;
        // Set before the read so the posted result can check that it is still the wanted sheet.
        currentSheet = index;
        showLoading("正在读取工作表...");
        parseExecutor.execute(() -> {
            List<List<String>> rows;
            String error = null;
            try {
                rows = ExcelReader.readSheet(this, fileUri, fileType, index);
            } catch (Exception e) {
                // After a read error the sheet counts as empty, so detection and the table run on
                // no rows and the empty hint shows beneath the error sheet.
                rows = new ArrayList<>();
                error = e.getMessage();
            }
            // Detection also runs on the executor thread, so the main thread only assigns its
            // results.
            ExcelColumnDetector.Result detect = ExcelColumnDetector.detectColumns(rows);
            List<List<String>> finalRows = rows;
            String finalError = error;
            mainHandler.post(() -> {
                // Drops the result if the user switched to another sheet during the read; the
                // newer load applies its own result.
                if (isFinishing() || isDestroyed() || index != currentSheet) return;
                hideLoading();
                if (finalError != null) {
                    showErrorSheet("温馨提示", finalError);
                }
                // These three must come from the same read, because headerRow indexes sheetRows
                // and fieldMapping's length sets the column count that refreshTable and the
                // adapter use.
                sheetRows = finalRows;
                headerRow = detect.headerRow;
                fieldMapping = detect.fields;
                refreshTable();
            });
        });
    }

    @Override
    public void initViews() {
        // Prefix and suffix start from the saved import settings.
        namePrefix = ScreeningPrefs.getPrefix();
        suffixIndex = ScreeningPrefs.getSuffixIndex();
        columnWidth = dp(120);
        rowNumberWidth = dp(44);
        cellPadding = dp(8);
        sheetTabs = findViewById(R.id.tab_sheets);
        summaryText = findViewById(R.id.tv_summary);
        emptyText = findViewById(R.id.tv_empty);
        tableScroll = findViewById(R.id.hsv_table);
        mappingRow = findViewById(R.id.ll_mapping_row);
        titleRow = findViewById(R.id.ll_title_row);
        rowsView = findViewById(R.id.rv_rows);
        prefixButton = findViewById(R.id.mb_left);
        suffixButton = findViewById(R.id.mb_suffix);
        saveButton = findViewById(R.id.mb_save);
        rowsView.setLayoutManager(new LinearLayoutManager(this));
        rowAdapter = new ExcelRowAdapter();
        rowsView.setAdapter(rowAdapter);
        // The activity's own onClick dispatches the three buttons by view id.
        prefixButton.setOnClickListener(this);
        suffixButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Shows the saved prefix and suffix on the buttons before any file data arrives.
        refreshPrefixSuffixButtons();
        sheetTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // The tab position is used directly as the sheet index passed to ExcelReader.
            @Override public void onTabSelected(TabLayout.Tab tab) { loadSheet(tab.getPosition()); }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            @Override public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mb_left) {
            showPrefixDialog();
        } else if (id == R.id.mb_suffix) {
            showSuffixDialog();
        } else if (id == R.id.mb_save) {
            onSaveClicked();
        }
    }

    private void refreshTable() {
        // The table counts as empty when there are no rows or no columns.
        boolean empty = sheetRows.isEmpty() || fieldMapping.length == 0;
        // 无数据时隐藏表格，显示空提示。
        tableScroll.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The options menu is rebuilt because the header-row item appears only when there is data,
        // and its title shows the current header row.
        invalidateOptionsMenu();

        // 表格用固定宽度，保持表头和数据列对齐。
        int tableWidth = rowNumberWidth + columnWidth * fieldMapping.length;
        ViewGroup.LayoutParams rows = rowsView.getLayoutParams();
        rows.width = tableWidth;
        rowsView.setLayoutParams(rows);

        refreshMappingRow();
        refreshTitleRow();
        rowAdapter.notifyDataSetChanged();
        // Returns to the first data row, because the content may now come from another sheet or
        // mapping.
        rowsView.scrollToPosition(0);
        // Every redraw restarts the count, so the summary and the save button follow the new data.
        startAnalysis();
    }

    /** 第一行：对应标签，显示 "姓名 ▾" */
    private void refreshMappingRow() {
        // The row is rebuilt from scratch on each call; its cells are not reused.
        mappingRow.removeAllViews();
        mappingRow.addView(createCell("对应", rowNumberWidth, true, false));
        for (int c = 0; c < fieldMapping.length; c++) {
            int field = fieldMapping[c];
            boolean contactField = field != ExcelColumnDetector.FIELD_SKIP;
            // The field index selects the label, and the appended down arrow marks the cell as a
            // picker.
            TextView cell = createCell(ExcelColumnDetector.FIELD_LABELS[field] + " \u25be",
                    columnWidth, true, false);
            cell.setTypeface(Typeface.DEFAULT_BOLD);
            cell.setTextColor(contactField ? Color.WHITE : ContextCompat.getColor(this, R.color.textColorSecondary));
            cell.setBackgroundColor(contactField ? ContextCompat.getColor(this, R.color.colorPrimary)
                    : ContextCompat.getColor(this, R.color.line));
            // Copy of the loop index for the click lambda, which opens showFieldDialog for this
            // column.
            int column = c;
            cell.setOnClickListener(v -> showFieldDialog(column));
            mappingRow.addView(cell);
        }
    }

    /** 第二行：原始标题 */
    private void refreshTitleRow() {
        titleRow.removeAllViews();
        titleRow.addView(createCell("#", rowNumberWidth, true, false));
        // With no header row, every title falls back to a column letter.
        List<String> header = headerRow == -1 ? null : sheetRows.get(headerRow);
        for (int c = 0; c < fieldMapping.length; c++) {
            // A header row can be shorter than the column count; cells past its end count as
            // empty.
            String title = header != null && c < header.size() ? header.get(c) : "";
            // For example, column index 2 with an empty title shows "第C列".
            if (TextUtils.isEmpty(title)) title = "第" + columnLetter(c) + "列";
            TextView cell = createCell(title, columnWidth, true,
                    fieldMapping[c] == ExcelColumnDetector.FIELD_SKIP);
            cell.setTypeface(Typeface.DEFAULT_BOLD);
            titleRow.addView(cell);
        }
    }

    /** 数据行适配器：最多预览前 300 行，超出时末尾显示一行提示。 */
    private class ExcelRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_ROW = 0;
        private static final int VIEW_TYPE_NOTICE = 1;

        @Override
        public int getItemCount() {
            // For example, 1000 data rows give 301 items, the last being the notice; exactly 300
            // rows give 300 items and no notice.
            int rows = dataRowCount();
            return rows == 0 ? 0
                    // 预览只渲染前 300 行，再加一行提示。
                    : rows > PREVIEW_ROW_LIMIT ? PREVIEW_ROW_LIMIT + 1 : rows;
        }

        @Override
        public int getItemViewType(int position) {
            // Because the count is capped at 301, only position 300 can be a notice.
            return position >= PREVIEW_ROW_LIMIT ? VIEW_TYPE_NOTICE : VIEW_TYPE_ROW;
        }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_NOTICE) {
                // The notice spans the full table width so it lines up with the rows above it.
                TextView notice = createCell("",
                        rowNumberWidth + columnWidth * fieldMapping.length,
                        false, true);
                return new RecyclerView.ViewHolder(notice) { };
            }
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Rows start empty; their cells are created at bind time to match the current column
            // count.
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == VIEW_TYPE_NOTICE) {
                // A recycled notice takes the width of the sheet now shown.
                holder.itemView.getLayoutParams().width = rowNumberWidth + columnWidth * fieldMapping.length;
                ((TextView) holder.itemView).setText("仅预览前 " + PREVIEW_ROW_LIMIT + " 行，"
                        + "导入时会处理全部 " + dataRowCount() + " 行");
                return;
            }
            LinearLayout row = (LinearLayout) holder.itemView;
            // A recycled row is rebuilt only when its cell count, one row-number cell plus one per
            // column, no longer matches, for example after switching to a sheet with a different
            // width. Otherwise its cells are reused and only their text and colour change.
            if (row.getChildCount() != fieldMapping.length + 1) {
                row.removeAllViews();
                row.addView(createCell("", rowNumberWidth, false, true));
                for (int column = 0; column < fieldMapping.length; column++) {
                    row.addView(createCell("", columnWidth, false, false));
                }
            }
            // Positions are relative to the first data row: with the header at index 0, position 0
            // reads sheetRows index 1.
            List<String> source = sheetRows.get(firstDataRowIndex() + position);
            ((TextView) row.getChildAt(0)).setText(String.valueOf(position + 1));
            for (int c = 0; c < fieldMapping.length; c++) {
                TextView cell = (TextView) row.getChildAt(c + 1);
                // Short rows show blanks in the columns they lack.
                cell.setText(c < source.size() ? source.get(c) : "");
                boolean ignored = fieldMapping[c] == ExcelColumnDetector.FIELD_SKIP;
                // Colour and alpha are set on every bind, because a reused cell may last have
                // shown an ignored column.
                cell.setTextColor(ContextCompat.getColor(ExcelImportActivity.this,
                        ignored ? R.color.textColorSecondary : R.color.textColorPrimary));
                cell.setAlpha(ignored ? 0.55f : 1f);
            }
        }

    }

    /**
     * Builds one fixed-width cell. Header cells are 40 dp tall and data cells 36 dp; ignored cells
     * get the secondary text colour and 0.55 alpha.
     */
    private TextView createCell(String text, int width, boolean header, boolean ignored) {
        TextView cell = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, dp(header ? 40 : 36));
        // The 1-pixel right and bottom margins separate neighbouring cells.
        params.setMargins(0, 0, 1, 1);
        cell.setLayoutParams(params);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setPadding(cellPadding, 0, cellPadding, 0);
        cell.setSingleLine(true);
        // Long text is cut to one line with an ellipsis, so row heights stay fixed.
        cell.setEllipsize(TextUtils.TruncateAt.END);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        cell.setText(text);
        cell.setBackgroundColor(ContextCompat.getColor(this, R.color.contentBackground));
        cell.setTextColor(ContextCompat.getColor(this,
                ignored ? R.color.textColorSecondary : R.color.textColorPrimary));
        if (ignored) cell.setAlpha(0.55f);
        return cell;
    }

    /** 后台统计可导入的联系人数和号码数；过期的结果会被丢弃。 */
    private void startAnalysis() {
        // Clearing the summary first makes updateSummary show the in-progress text and keep saving
        // disabled until the new count arrives.
        importSummary = null;
        // Without rows, columns or a phone column there is nothing to count, so no job is queued
        // and the summary explains why saving is off.
        if (sheetRows.isEmpty() || fieldMapping.length == 0 || !hasPhoneMapping()) {
            updateSummary();
            return;
        }
        // Claims a new version, so every job queued earlier fails its checks.
        int version = ++loadVersion;
        int header = headerRow;
        // The mapping is cloned because setFieldMapping changes fieldMapping in place while a job
        // may still run; the rows and the header index are captured for the same reason.
        int[] mapping = fieldMapping.clone();
        List<List<String>> rows = sheetRows;
        updateSummary();
        importExecutor.execute(() -> {
            // Skips the work if a newer request arrived while this job waited in the queue.
            if (version != loadVersion) return;
            ExcelImportHelper.ImportSummary summary =
                    ExcelImportHelper.summarize(rows, header, mapping);
            mainHandler.post(() -> {
                // Checked again on the main thread, because a newer request may have started
                // during summarize.
                if (version != loadVersion || isFinishing() || isDestroyed()) return;
                importSummary = summary;
                updateSummary();
            });
        });
    }

    /**
     * Picks one of three disabled states in order: no data, no phone column, count pending. Only a
     * finished count enables the button, and only if it found at least one contact.
     */
    private void updateSummary() {
        boolean hasData = !sheetRows.isEmpty() && fieldMapping.length > 0;
        if (!hasData || !hasPhoneMapping() || importSummary == null) {
            saveButton.setEnabled(false);
            saveButton.setText("导入通讯录（0）");
            if (!hasData) {
                summaryText.setText("没有可导入的数据");
                summaryText.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
            } else if (!hasPhoneMapping()) {
                summaryText.setText("请至少把一列设置为「电话」");
                summaryText.setTextColor(ContextCompat.getColor(this, R.color.import_orange));
            } else {
                summaryText.setText("共 " + dataRowCount() + " 行，正在识别...");
                summaryText.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
            }
            return;
        }
        int contacts = importSummary.contactCount;
        int numbers = importSummary.numberCount;
        summaryText.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
        // For example, 120 rows holding 100 contacts with 130 numbers also shows the number count;
        // when numbers do not exceed contacts, only the contact count is shown.
        if (numbers > contacts) {
            summaryText.setText("共 " + dataRowCount() + " 行，" + contacts + " 位联系人（"
                    + numbers + " 个号码）");
        } else {
            summaryText.setText("共 " + dataRowCount() + " 行，识别到 " + contacts + " 位联系人");
        }
        saveButton.setText("导入通讯录（" + contacts + "）");
        saveButton.setEnabled(contacts > 0);
    }

    private void refreshPrefixSuffixButtons() {
        prefixButton.setText(StringUtils.isEmpty(namePrefix) ? "姓名前缀" : "前缀：" + namePrefix);
        // Any out-of-range index, including -1, leaves the button with its plain label.
        String suffix = suffixIndex >= 0 && suffixIndex < SUFFIX_OPTIONS.length
                ? SUFFIX_OPTIONS[suffixIndex] : "";
        suffixButton.setText(suffix.isEmpty() ? "姓名后缀" : "后缀：" + suffix);
    }

    private void showPrefixDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edittext, null);
        EditText editText = view.findViewById(R.id.et);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(namePrefix);
        // Puts the cursor at the end of the existing prefix.
        if (namePrefix != null) editText.setSelection(namePrefix.length());
        editText.setHint("请输入姓名前缀");
        // Limits the prefix to 15 characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        editText.setSingleLine(true);
        editText.setMaxLines(1);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(view)
                .setTitle("姓名前缀")
                .setPositiveButton("保存", (dialog, which) -> {
                    // The text is trimmed, so an entry of only spaces becomes empty and the button
                    // shows the prefix as unset.
                    namePrefix = editText.getText().toString().trim();
                    ScreeningPrefs.setPrefix(namePrefix);
                    refreshPrefixSuffixButtons();
                })
                .setNegativeButton("取消", null)
                .setNeutralButton("了解昵称前缀", (dialog, which) ->
                        startActivity(new Intent(this, BigImageActivity.class)))
                .show();
    }

    private void showSuffixDialog() {
        // One-element array so the choice lambda can write to it; suffixIndex changes only when
        // the user confirms.
        int[] selected = {suffixIndex};
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("选择姓名后缀")
                .setSingleChoiceItems(SUFFIX_OPTIONS, suffixIndex, (dialog, which) -> selected[0] = which)
                .setPositiveButton("确定", (dialog, which) -> {
                    suffixIndex = selected[0];
                    ScreeningPrefs.setSuffixIndex(suffixIndex);
                    refreshPrefixSuffixButtons();
                })
                .setNegativeButton("取消", null)
                .setNeutralButton("都不选", (dialog, which) -> {
                    // "都不选" stores -1, the value treated as no suffix everywhere else.
                    suffixIndex = -1;
                    ScreeningPrefs.setSuffixIndex(-1);
                    refreshPrefixSuffixButtons();
                })
                .show();
    }

    private void setFieldMapping(int column, int field) {
        // 可重复的字段允许多列同时对应；其它字段只保留一列，原先对应的列改为不导入。
        if (field != ExcelColumnDetector.FIELD_SKIP
                && !ExcelColumnDetector.isContactLikeField(field)) {
            // For example, with mapping [1, 2, 0] and field 1 not contact-like, mapping column 2
            // to field 1 gives [0, 2, 1].
            for (int i = 0; i < fieldMapping.length; i++) {
                if (i != column && fieldMapping[i] == field) {
                    fieldMapping[i] = ExcelColumnDetector.FIELD_SKIP;
                }
            }
        }
        fieldMapping[column] = field;
        // Only the header rows and cell colours change here, so the table width and scroll
        // position stay as they are; the count is then restarted for the new mapping.
        refreshMappingRow();
        refreshTitleRow();
        rowAdapter.notifyDataSetChanged();
        startAnalysis();
    }

    private void showFieldDialog(int column) {
        // The current field is pre-checked; tapping any entry, even the same one, applies it and
        // closes the dialog.
        int current = fieldMapping[column];
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("「" + columnTitle(column) + "」对应为")
                .setSingleChoiceItems(ExcelColumnDetector.FIELD_LABELS, current, (dialog, which) -> {
                    setFieldMapping(column, which);
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showHeaderRowDialog() {
        // Only the first rows, up to 10, are offered as header candidates.
        int previewCount = Math.min(HEADER_PREVIEW_ROWS, sheetRows.size());
        // Item 0 means no header, and item i + 1 is sheet row i.
        String[] items = new String[previewCount + 1];
        items[0] = "无标题行（第1行就是数据）";
        for (int i = 0; i < previewCount; i++) {
            items[i + 1] = "第" + (i + 1) + "行：" + previewRowText(sheetRows.get(i));
        }
        // For example, headerRow 2 checks item 3, and -1 checks item 0.
        int checked = headerRow == -1 ? 0 : headerRow + 1;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, R.layout.select_dialog_singlechoice_material,
                android.R.id.text1, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    TextView text = (TextView) view;
                    text.setSingleLine(true);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                }
                return view;
            }
        };
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("选择标题行")
                .setSingleChoiceItems(adapter, checked, (dialog, which) -> {
                    // Reverses the offset: item 0 gives -1, and item k gives row k - 1.
                    headerRow = which == 0 ? -1 : which - 1;
                    // 按新的标题行重新识别各列字段。
                    fieldMapping = ExcelColumnDetector.detectFields(sheetRows, headerRow);
                    refreshTable();
                    dialog.dismiss();
                })
                .setNeutralButton("恢复自动识别", (dialog, which) -> {
                    // Runs the same detection as a sheet load on the current rows, which replaces
                    // the manual header and field choices.
                    ExcelColumnDetector.Result detect = ExcelColumnDetector.detectColumns(sheetRows);
                    headerRow = detect.headerRow;
                    fieldMapping = detect.fields;
                    refreshTable();
                    ToastUtils.showShort("已恢复自动识别结果");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void onSaveClicked() {
        if (!hasPhoneMapping()) {
            ToastUtils.showShort("请至少把一列设置为「电话」");
            return;
        }
        // An empty token sends the user to the login page before any import.
        if (StringUtils.isEmpty(MyApplication.getInstance().getToken())) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        User user = MyApplication.getInstance().getUser();
        // Only a user whose isVip is 1 reaches the confirmation; a null user or any other value
        // opens the pay page.
        if (user != null && user.getIsVip() == 1) {
            showImportConfirm();
        } else {
            startActivity(new Intent(this, PayActivity.class));
        }
    }

    private void showImportConfirm() {
        String suffix = suffixIndex >= 0 && suffixIndex < SUFFIX_OPTIONS.length
                ? SUFFIX_OPTIONS[suffixIndex] : "未设置";
        String prefixText = StringUtils.isEmpty(namePrefix) ? "未设置" : namePrefix;
        // Shows 0 while the count is still pending.
        int contacts = importSummary == null ? 0 : importSummary.contactCount;
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("确认导入通讯录")
                .setMessage("待导入联系人：" + contacts + " 位\n姓名前缀：" + prefixText + "\n姓名后缀：" + suffix)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定开始", (dialog, which) -> checkPermissionAndImport())
                .show();
    }

    private void checkPermissionAndImport() {
        // When both permissions are already granted, the import starts with no request.
        if (XXPermissions.isGrantedPermissions(this, permissions)) {
            startImport();
            return;
        }
        XXPermissions.with(this).permissions(permissions).interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {
                    @Override
                    public void onResult(@NonNull List<IPermission> grantedList, @NonNull List<IPermission> deniedList) {
                        // The import starts only when both permissions are in the granted list; a
                        // partial grant does nothing more here.
                        if (grantedList.contains(PermissionLists.getWriteContactsPermission())
                                && grantedList.contains(PermissionLists.getReadContactsPermission())) {
                            startImport();
                        }
                    }
                });
    }

    /** 后台整理联系人数据，完成后开始导入。 */
    private void startImport() {
        showLoading("正在整理联系人数据...");
        // Rows and header are captured on the main thread, and the mapping is cloned because it is
        // changed in place, so later edits on the page do not affect the contacts being built.
        List<List<String>> rows = sheetRows;
        int header = headerRow;
        int[] mapping = fieldMapping.clone();
        int importSuffix = suffixIndex;
        parseExecutor.execute(() -> {
            int suffix = importSuffix;
            // Runs on the parse executor, queued behind any pending sheet read.
            List<RichContactInfo> contacts = ExcelImportHelper.buildContacts(rows, header, mapping);
            // 后缀选「电话」时逐个转换联系人，且不再附加后缀。
            if (suffix == MODE_CONTACT_INFO) {
                List<RichContactInfo> phoneOnly = new ArrayList<>(contacts.size());
                for (RichContactInfo contact : contacts) phoneOnly.add(ExcelImportHelper.toPhoneOnlyContact(contact));
                contacts = phoneOnly;
                // -1 tells the importer to add no suffix.
                suffix = -1;
            }
            List<RichContactInfo> contactList = contacts;
            int finalImportSuffix = suffix;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                hideLoading();
                // An empty list means no number was found in the mapped phone columns, so no
                // import is started.
                if (contactList.isEmpty()) {
                    ToastUtils.showLong("所选的电话列里没有识别到号码");
                    return;
                }
                showResultDialog(contactList, finalImportSuffix);
            });
        });
    }

    private void showResultDialog(List<RichContactInfo> contacts, int importSuffix) {
        // The prefix is read again from settings, where showPrefixDialog saved it.
        new ContactsAddTaskV2(this, new ArrayList<>(contacts), ScreeningPrefs.getPrefix(), importSuffix,
                (success, count, duration) -> {
                    if (success) {
                        // Stores the count the importer reports, or the list size when it reports
                        // 0 or less, then closes the page.
                        ScreeningPrefs.saveImportedCount(count > 0 ? count : contacts.size());
                        finish();
                    } else {
                        CommonUtils.openWebPage(this, "联系客服",
                                "https://www.contacts-service.example/app/service/service.html");
                    }
                }).start();
    }

    private void showErrorSheet(String title, String message) {
        // The listener's type picks the action: 0 opens app settings, 1 the tutorial page and 2
        // the customer-service page.
        BottomSheetParseException sheet = new BottomSheetParseException(title, message);
        sheet.show(getSupportFragmentManager(), sheet.getTag());
        sheet.setBottomSheetListener(type -> {
            if (type == 0) {
                XXPermissions.startPermissionActivity(this);
            } else if (type == 1) {
                CommonUtils.openWebPage(this, "使用教程", "https://mp.weixin.qq.com/s/M21cw3rjUxDa2wofERVjmA");
            } else if (type == 2) {
                CommonUtils.openWebPage(this, "联系客服",
                        "https://www.contacts-service.example/app/service/service.html");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The header item is added only when the table has data; refreshTable calls
        // invalidateOptionsMenu, so the title keeps up with headerRow.
        if (!sheetRows.isEmpty() && fieldMapping.length > 0) {
            // Shows the header 1-based: headerRow 0 reads "第1行".
            menu.add(Menu.NONE, MENU_ID_HEADER, Menu.NONE, headerRow == -1
                    ? "标题行：无 ▾" : "标题行：第" + (headerRow + 1) + "行 ▾")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ID_HEADER) {
            showHeaderRowDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used by the summary, by startAnalysis and by onSaveClicked; it rescans the current mapping
     * on each call.
     */
    private boolean hasPhoneMapping() {
        for (int field : fieldMapping) {
            if (field == ExcelColumnDetector.FIELD_PHONE) return true;
        }
        return false;
    }

    /** 跳过空单元格，用 " | " 拼成一行摘要，超过 30 个字符即停止。 */
    private String previewRowText(List<String> row) {
        // For example, ["Name", "", "City"] gives "Name | City". The length check comes after
        // appending, so the result can pass 30 characters by up to one cell.
        StringBuilder text = new StringBuilder();
        for (String cell : row) {
            if (cell.isEmpty()) continue;
            if (text.length() > 0) text.append(" | ");
            text.append(cell);
            if (text.length() > 30) break;
        }
        return text.toString();
    }

    private String columnTitle(int column) {
        // Also guards against a header index past the end of the rows.
        if (headerRow != -1 && headerRow < sheetRows.size()) {
            List<String> header = sheetRows.get(headerRow);
            if (column < header.size() && !TextUtils.isEmpty(header.get(column))) {
                return header.get(column);
            }
        }
        return "第" + columnLetter(column) + "列";
    }

    private int dataRowCount() {
        // Never negative, even if the header index lies beyond the last row.
        return Math.max(0, sheetRows.size() - firstDataRowIndex());
    }

    private int firstDataRowIndex() {
        return headerRow == -1 ? 0 : headerRow + 1;
    }

    /** 0→A, 1→B, ..., 25→Z, 26→AA */
    private static String columnLetter(int index) {
        // Bijective base 26, in which decrementing before each digit leaves no zero digit. For
        // example, index 27 starts at n = 28 and decrements to 27, and 27 % 26 = 1 gives 'B'. Then
        // n = 27 / 26 = 1 decrements to 0, which gives 'A', so the result is "AB".
        StringBuilder letter = new StringBuilder();
        for (int n = index + 1; n > 0; n /= 26) {
            n--;
            letter.insert(0, (char) ('A' + n % 26));
        }
        return letter.toString();
    }

    private int dp(int value) {
        // Converts dp to pixels for this display; the cast truncates toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onDestroy() {
        // The executors are stopped with shutdownNow, which interrupts running jobs; posted
        // callbacks also check isDestroyed before touching views.
        hideLoading();
        super.onDestroy();
        parseExecutor.shutdownNow();
        importExecutor.shutdownNow();
    }

    /** 构造打开本页的 Intent，并授予读取文件 URI 的权限。 */
    public static Intent createIntent(@NonNull Context context, @NonNull Uri fileUri,
                                      @NonNull String fileType) {
        Intent intent = new Intent(context, ExcelImportActivity.class);
        intent.setData(fileUri);
        intent.putExtra(FILE_TYPE_KEY, fileType);
        // The URI is also placed in ClipData, and FLAG_GRANT_READ_URI_PERMISSION gives the started
        // activity read access to the URIs the intent carries.
        intent.setClipData(ClipData.newRawUri("", fileUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
