/*
 * Shows a help screen for the file format, with a preview image sized to the full screen width, a
 * button that starts file picking, a button that opens FileForWechatActivity, and a toolbar action
 * that offers to save or share a template. Picker results come back through onActivityResult,
 * which uses the request code to tell a template save from a picked file. A picked file's Uri is
 * forwarded to ScreeningNumberActivity. Saving a template runs showTemplateMenu, then
 * CommonUtils.createDocument with REQUEST_SAVE_TEMPLATE, and then onActivityResult writes the
 * template to the Uri that comes back.
 */
package com.velretix.contacts.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.button.MaterialButton;
import com.velretix.contacts.R;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.utils.CommonUtils;
import com.velretix.contacts.base.utils.ScreenUtils;

public class FileFormatActivity extends BaseActivity {

    /**
     * Request code passed to createDocument; onActivityResult matches on it to tell a save target
     * from every other result.
     */
    private static final int REQUEST_SAVE_TEMPLATE = 1996;

    private MaterialButton wechatButton;
    private MaterialButton selectButton;

    @Override
    public void initViews() {
        wechatButton = findViewById(R.id.mb_wechat);
        selectButton = findViewById(R.id.mb_select);
        wechatButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);

        previewImage = findViewById(R.id.iv);
        // The image is loaded into a SimpleTarget rather than straight into the view, so the
        // view's size can be changed to match the drawable's proportions once it is ready.
        Glide.with(this)
                .load(R.drawable.sss)
                .skipMemoryCache(false)
                .into(new SimpleTarget<Drawable>() {

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        previewImage.setImageDrawable(resource);
                        ViewGroup.LayoutParams layoutParams = previewImage.getLayoutParams();
                        // Height-to-width ratio: an 800 wide by 1600 tall drawable gives 2.0, so
                        // on a 1080-pixel-wide screen the view becomes 1080 by 2160.
                        double aspectRatio = (double) resource.getIntrinsicHeight() / (double) resource.getIntrinsicWidth();
                        // The chained assignment sets both the layout width and targetWidth to the
                        // screen width.
                        int targetWidth = layoutParams.width = ScreenUtils.getScreenWidth(FileFormatActivity.this);
                        int targetHeight = (int) (targetWidth * aspectRatio);
                        layoutParams.height = targetHeight;
                        // Setting the params back makes the view lay itself out again at the new
                        // size.
                        previewImage.setLayoutParams(layoutParams);
                    }
                });
    }

    private ImageView previewImage;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mb_select) {
            // The picked file returns through onActivityResult, where any request code other than
            // REQUEST_SAVE_TEMPLATE is treated as a file to screen.
            CommonUtils.selectFile(this);
        } else if (id == R.id.mb_wechat) {
            startActivity(new Intent(this, FileForWechatActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_fromat);
        initTitleBar("文件格式说明", true);
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers, a missing intent and a missing Uri all end here with no message.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            if (requestCode == REQUEST_SAVE_TEMPLATE) {
                // saveTemplate reports success as a boolean, and the toast reflects it.
                if (CommonUtils.saveTemplate(this, uri)) {
                    ToastUtils.showShort("模板已保存");
                } else {
                    ToastUtils.showShort("保存失败");
                }
            } else {
                // Any other result is a picked file to screen
                Intent it = new Intent(this, ScreeningNumberActivity.class);
                // The picked Uri travels to ScreeningNumberActivity as the intent's data.
                it.setDataAndType(uri, "android.intent.action.OPEN_DOCUMENT");
                startActivity(it);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.get_excel, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_excel) {
            showTemplateMenu();
        }
        // super is called even after the template item is handled.
        return super.onOptionsItemSelected(item);
    }

    private void showTemplateMenu() {
        new AlertDialog.Builder(this)
                .setTitle("获取模板")
                .setItems(new String[]{"下载模板", "分享模板"}, (dialog, which) -> {
                    if (which == 0) {
                        CommonUtils.createDocument(this, REQUEST_SAVE_TEMPLATE);
                    } else {
                        CommonUtils.shareTemplate(this);
                    }
                })
                .show();
    }

}
