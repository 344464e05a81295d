/*
 * Draws text lines into PNG files and feeds their paths to ScreeningNumberActivity, then checks
 * what it lists after recognition. recognize starts the screen with the paths, picks an extraction
 * mode from the dialog shown at start, and waits until either import is enabled or a parse hint
 * sheet appears. Mode 0 lists each number on its own row, mode 1 lists names with their numbers,
 * and a photo with no number must show the hint.
 */
package com.velretix.contacts.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velretix.contacts.Host;
import com.velretix.contacts.R;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.excel.BottomSheetParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes Canvas draw real pixels into the Bitmap, which the recognizer needs;
 * shadowed drawing would leave the photo without text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoImportTest {

    /** Plain black text on white, a line each, saved as a PNG photo. */
    private static String photo(String name, String... lines) throws Exception {
        // Each line gets 90 px of height on top of a 120 px margin, so two lines give 900 by 300;
        // baselines sit at 110, 200 and so on, which fits 56 px text.
        Bitmap bitmap = Bitmap.createBitmap(900, 120 + 90 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(56);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 40, 110 + 90 * i, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the glyph edges are kept
            // as drawn.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Starts the screen as the home tab does with the picked photos and chooses what to extract. */
    private static ScreeningNumberActivity recognize(int mode, String... paths) throws Exception {
        ArrayList<String> list = new ArrayList<>(java.util.Arrays.asList(paths));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreeningNumberActivity.class).putStringArrayListExtra("imagePaths", list);
        ScreeningNumberActivity activity = Robolectric.buildActivity(ScreeningNumberActivity.class, intent).setup().get();
        // The screen opens a mode list as its first dialog; the index passed in is both the child
        // clicked and the position reported.
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        modes.performItemClick(modes.getChildAt(mode), mode, mode);
        // Either outcome ends the wait; without the hint branch, a photo with no number would
        // leave the button disabled and the wait would never succeed.
        Host.waitFor(() -> activity.findViewById(R.id.mb_save).isEnabled() || hint(activity) != null);
        return activity;
    }

    /**
     * Returns the first parse hint fragment found, or null when none is attached.
     */
    private static BottomSheetParseException hint(ScreeningNumberActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetParseException) return (BottomSheetParseException) f;
        }
        return null;
    }

    private static String rows(ScreeningNumberActivity activity) {
        List<String> rows = new ArrayList<>();
        // Each row is the name followed by its number list, which lets one string check both
        // modes.
        for (ContactInfo info : ((BaseQuickAdapter<ContactInfo, ?>) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter()).getData()) {
            rows.add(info.getName() + info.getPhoneNumbers());
        }
        return rows.toString();
    }

    @Test
    public void theNumbersAndNamesOnThePhotosAreListedForImport() throws Exception {
        String tom = photo("tom", "Tom 13812345678");
        String ann = photo("ann", "Ann 13900001111 / 021-66778899");

        ScreeningNumberActivity numbers = recognize(0, tom, ann);
        // 3 is Tom's one number plus Ann's two, and 021-66778899 is listed without its dash as
        // 02166778899.
        assertEquals("导入通讯录（3）", ((TextView) numbers.findViewById(R.id.mb_save)).getText().toString());
        assertEquals("[[13812345678], [13900001111], [02166778899]]", rows(numbers));

        ScreeningNumberActivity names = recognize(1, tom, ann);
        // In the name mode only the numbers that follow a name are listed, so Ann's landline adds
        // no row and the count is 2.
        assertEquals("导入通讯录（2）", ((TextView) names.findViewById(R.id.mb_save)).getText().toString());
        assertEquals("[Tom[13812345678], Ann[13900001111]]", rows(names));
    }

    @Test
    public void aPhotoWithoutANumberShowsTheHintAndDisablesImport() throws Exception {
        // No number on the photo means import stays disabled and the hint sheet is shown with the
        // title 温馨提示.
        ScreeningNumberActivity activity = recognize(0, photo("hello", "Hello world"));
        assertFalse(activity.findViewById(R.id.mb_save).isEnabled());
        assertEquals("温馨提示", ((TextView) hint(activity).getView().findViewById(R.id.tv_title)).getText().toString());
    }
}
