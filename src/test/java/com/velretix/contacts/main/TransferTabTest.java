/*
 * Checks the receive side of MainActivity's transfer tab. Choosing receive hides the choice
 * buttons and shows the input area titled 我要接收. An input that is not four digits is answered with
 * a status message when connect is pressed, and a back press brings the choice view back.
 */
package com.velretix.contacts.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velretix.contacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferTabTest {

    @Test
    public void receivingAsksForAFourDigitCodeAndBackReturnsToTheChoice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_transfer);
        View choices = main.findViewById(R.id.transfer_choices);
        main.findViewById(R.id.transfer_receive).performClick();
        assertFalse(choices.isShown());
        assertTrue(main.findViewById(R.id.transfer_receive_area).isShown());
        assertEquals("我要接收", ((TextView) main.findViewById(R.id.transfer_mode_title)).getText().toString());

        ((EditText) main.findViewById(R.id.transfer_input)).setText("12a");
        main.findViewById(R.id.transfer_connect).performClick();
        assertEquals("请输入4位数字换机码", ((TextView) main.findViewById(R.id.transfer_status)).getText().toString());

        // The back press goes through the OnBackPressedDispatcher, and the test expects it to
        // restore the choice view rather than leave the screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(choices.isShown());
    }
}
