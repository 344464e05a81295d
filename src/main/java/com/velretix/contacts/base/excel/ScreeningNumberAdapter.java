/*
 * Binds contact records to list rows. Each row shows a 1-based row number and each phone number as
 * its own grey tag. It also shows a composite name line and labelled optional fields that are
 * hidden when empty. The name line depends on two settings held on the adapter, a prefix and a
 * field index, which apply to every row. convert reads them only at bind time, so rows already on
 * screen change only after they are bound again.
 */
package com.velretix.contacts.base.excel;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velretix.contacts.R;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.utils.StringUtils;

import java.util.List;

public class ScreeningNumberAdapter extends BaseQuickAdapter<ContactInfo, BaseViewHolder> {
    /**
     * Any value outside -1 to 4 behaves like -1 and appends nothing.
     */
    private int index = -1;// -1-不显示，0-公司，1-职位，2-地址，3-群组，4-备注
    /**
     * When null or empty, names are shown with no prefix.
     */
    private String prefix;

    public ScreeningNumberAdapter(int layoutResId, @Nullable List<ContactInfo> data) {
        super(layoutResId, data);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    protected void convert(BaseViewHolder helper, ContactInfo item) {
        TextView tv = helper.getView(R.id.tv);
        TextView tv_name = helper.getView(R.id.tv_name);
        LinearLayout ll = helper.getView(R.id.ll);
        TextView tv_company = helper.getView(R.id.tv_company);
        TextView tv_remark = helper.getView(R.id.tv_remark);
        TextView tv_birthday = helper.getView(R.id.tv_birthday);
        TextView tv_address = helper.getView(R.id.tv_address);
        TextView tv_group = helper.getView(R.id.tv_group);
        TextView tv_job_title = helper.getView(R.id.tv_job_title);
        // The adapter position is 0-based, so the first row shows 1.
        tv.setText("" + (helper.getAdapterPosition() + 1));
        List<String> phoneItems = item.getPhoneNumbers();
        // Rows are recycled, so the previous contact's tags must be removed first, or numbers from
        // earlier bindings would pile up.
        ll.removeAllViews();
        for (int i = 0; i < phoneItems.size(); i++) {
            TextView aView = new TextView(getContext());
            aView.setText(phoneItems.get(i));
            // The text size is in scaled pixels, while the padding and margins set below are raw
            // pixels.
            aView.setTextSize(14);
            aView.setMaxLines(1);
            aView.setSingleLine();
            aView.setEllipsize(TextUtils.TruncateAt.END);
            aView.setTextColor(getContext().getResources().getColor(R.color.textColorSecondary));
            aView.setBackgroundResource(R.drawable.shape_tag_grey);
            aView.setPadding(20, 0, 20, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 10, 0);
            aView.setLayoutParams(params);
            ll.addView(aView);
        }

        // Example: prefix "VIP", name "Li", index 0 and company "Acme" give "VIP-Li-Acme". With no
        // prefix and index -1 the result is just "Li". The chosen field is appended whether or not
        // it has a value.
        StringBuilder fullName = new StringBuilder();
        if (StringUtils.isEmpty(prefix)) {
            fullName.append(item.getName());
        } else {
            fullName.append(prefix + "-" + item.getName());
        }
        if (index != -1) {
            if (index == 0) {
                fullName.append("-" + item.getCompany());
            } else if (index == 1) {
                fullName.append("-" + item.getJobTitle());
            } else if (index == 2) {
                fullName.append("-" + item.getAddress());
            } else if (index == 3) {
                fullName.append("-" + item.getGroup());
            } else if (index == 4) {
                fullName.append("-" + item.getRemarks());
            }
        }
        tv_name.setText("姓名：" + fullName);
        if (StringUtils.isEmpty(item.getCompany())) {
            tv_company.setVisibility(View.GONE);
        } else {
            tv_company.setVisibility(View.VISIBLE);
            tv_company.setText("公司：" + item.getCompany());
        }
        if (StringUtils.isEmpty(item.getJobTitle())) {
            tv_job_title.setVisibility(View.GONE);
        } else {
            tv_job_title.setVisibility(View.VISIBLE);
            tv_job_title.setText("职位：" + item.getJobTitle());
        }
        if (StringUtils.isEmpty(item.getAddress())) {
            tv_address.setVisibility(View.GONE);
        } else {
            tv_address.setVisibility(View.VISIBLE);
            tv_address.setText("地址：" + item.getAddress());
        }
        if (StringUtils.isEmpty(item.getRemarks())) {
            tv_remark.setVisibility(View.GONE);
        } else {
            tv_remark.setVisibility(View.VISIBLE);
            tv_remark.setText("备注：" + item.getRemarks());
        }
        if (StringUtils.isEmpty(item.getBirthday())) {
            tv_birthday.setVisibility(View.GONE);
        } else {
            tv_birthday.setVisibility(View.VISIBLE);
            tv_birthday.setText("生日：" + item.getBirthday());
        }

        // Unlike the fields above, the group line is never hidden, even when the group has no
        // value.
        tv_group.setText("群组：" + item.getGroup());
    }
}
