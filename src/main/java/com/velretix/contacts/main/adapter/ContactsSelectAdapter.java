/*
 * Shows contacts as multi-select rows, with the search keyword highlighted and a letter header at
 * the start of each run of equal first letters. Selection is kept as a set of adapter positions
 * rather than contact objects, so it only stays meaningful while the list keeps its order; callers
 * clear it when they replace the data. toggleSelection, select and selectAll change that set and
 * notify the view, and getSelectedItems maps the positions back to contacts.
 */
package com.velretix.contacts.main.adapter;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velretix.contacts.R;

import java.util.ArrayList;
import java.util.List;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.utils.StringUtils;
import com.velretix.contacts.base.utils.TimeUtils;

public class ContactsSelectAdapter extends BaseQuickAdapter<ContactInfo, BaseViewHolder> {
    private List<ContactInfo> contacts;

    /**
     * Only true values are ever stored, because deselecting deletes the key. size() therefore
     * equals the number of selected rows.
     */
    private SparseBooleanArray selectedPositions;

    private String searchKeyword;

    /**
     * toggleSelection sets this, and toggleCheckedIcon or removeData set it back to -1.
     */
    private int currentIndex = -1;

    private boolean showIndexLetter = true;

    public ContactsSelectAdapter(int layoutResId, @Nullable List<ContactInfo> data) {
        super(layoutResId, data);
        // This is the caller's list, not a copy, so changes the caller makes in place show up
        // here; without one it is the list the base adapter made.
        this.contacts = getData();
        selectedPositions = new SparseBooleanArray();
    }

    /**
     * 让搜索的关键字高亮
     */
    private SpannableStringBuilder highlightText(String text, String keyword) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (!TextUtils.isEmpty(keyword)) {
            // The match ignores case and colours only the first occurrence. For example, with name
            // "Anna Lee" and keyword "lee", start is 5 and end is 8, so "Lee" turns red.
            int start = text.toLowerCase().indexOf(keyword.toLowerCase());
            if (start >= 0) { // 如果字段中包含关键字，则添加前景色
                int end = start + keyword.length();
                ForegroundColorSpan span = new ForegroundColorSpan(getContext().getColor(android.R.color.holo_red_dark));
                builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    private void resetCurrentIndex() {
        currentIndex = -1;
    }

    private void toggleCheckedIcon(CheckBox checkBox, int position) {
        // Both branches make the checkbox visible, so only its checked state follows the
        // selection.
        if (selectedPositions.get(position, false)) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(true);
            if (currentIndex == position) {
                resetCurrentIndex();
            }
        } else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(false);
            if (currentIndex == position) {
                resetCurrentIndex();
            }
        }
    }

    public void clearSelections() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedPositions.size();
    }

    /**
     * keyAt walks the keys in ascending order, so the items come out in list order. For example,
     * positions {5, 0, 2} yield rows 0, 2 and 5.
     */
    public List<ContactInfo> getSelectedItems() {
        List<ContactInfo> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(contacts.get(selectedPositions.keyAt(i)));
        }
        return items;
    }


    @Override
    protected void convert(BaseViewHolder helper, ContactInfo item) {
        View llParent = helper.getView(R.id.ll_parent);
        // The activated state mirrors selection, so a state-based background on the row can show
        // it.
        llParent.setActivated(selectedPositions.get(helper.getAdapterPosition(), false));

        TextView name = helper.getView(R.id.tv_name);
        name.setText(highlightText(item.getName(), searchKeyword));

        TextView phone = helper.getView(R.id.tv_phone);
        List<String> phoneNumbers = item.getPhoneNumbers();
        // Only the first number is shown, and the line is hidden when the contact has none.
        if (phoneNumbers.size() > 0) {
            phone.setText(phoneNumbers.get(0));
            phone.setVisibility(View.VISIBLE);
        } else {
            phone.setVisibility(View.GONE);
        }

        TextView company = helper.getView(R.id.tv_company);
        if (StringUtils.isEmpty(item.getCompany())) {
            company.setVisibility(View.GONE);
        } else {
            company.setText(item.getCompany());
            company.setVisibility(View.VISIBLE);
        }


        CheckBox cbSelect = helper.getView(R.id.cb_select);

        toggleCheckedIcon(cbSelect, helper.getAdapterPosition());

        TextView keyIndex = helper.getView(R.id.t1);
        keyIndex.setText(item.getFirstLetter());
        int position = helper.getAdapterPosition();
        if (showIndexLetter) {
            // Each header is compared with the previous row. For letters A, A, B, headers appear
            // on rows 0 and 2, and row 1 hides its header.
            if (position != 0) {
                if (item.getFirstLetter().equals(contacts.get(position - 1).getFirstLetter())) {
                    keyIndex.setVisibility(View.GONE);
                } else {
                    keyIndex.setVisibility(View.VISIBLE);
                }
            } else {
                keyIndex.setVisibility(View.VISIBLE);
            }
        } else {
            keyIndex.setVisibility(View.GONE);
        }

        TextView updateTime = helper.getView(R.id.tv_update_time);
        // An update time of 0 means there is no time to show, so the line is hidden.
        if (item.getUpdateTime() == 0) {
            updateTime.setVisibility(View.GONE);
        } else {
            updateTime.setText(TimeUtils.formatTime(item.getUpdateTime()));
            updateTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the row from the shared list without notifying the view or changing
     * selectedPositions.
     */
    public void removeData(int position) {
        contacts.remove(position);
        resetCurrentIndex();
    }

    public void select(int num) {
        // When num is below the list size, positions 0 to num-1 become the whole selection. For
        // example, num 50 with 120 contacts selects rows 0 to 49, while num 50 with 30 contacts
        // selects all 30.
        if (num < contacts.size()) {
            selectedPositions.clear();
            for (int x = 0; x < num; x++) {
                selectedPositions.put(x, true);
            }
            notifyDataSetChanged();
        } else {
            selectAll(true);
        }
    }

    /**
     * true marks every current position, and false empties the selection.
     */
    public void selectAll(boolean selected) {
        if (selected) {
            for (int x = 0; x < contacts.size(); x++) {
                selectedPositions.put(x, selected);
            }
        } else {
            selectedPositions.clear();
        }
        notifyDataSetChanged();
    }


    public void setShowKey(boolean showKey) {
        this.showIndexLetter = showKey;
    }

    public void toggleSelection(int pos) {
        currentIndex = pos;
        if (selectedPositions.get(pos, false)) {
            selectedPositions.delete(pos);
        } else {
            selectedPositions.put(pos, true);
        }

        // Only the toggled row is rebound, which refreshes its checkbox and activated state.
        notifyItemChanged(pos);
    }

    /**
     * The keyword is only stored, and rows pick it up on their next bind. The caller therefore
     * notifies the adapter afterwards.
     */
    public void updateData(String keyword) {
        this.searchKeyword = keyword;
    }

}
