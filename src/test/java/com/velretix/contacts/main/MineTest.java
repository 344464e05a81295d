/*
 * Tests the mine tab's header against the login state, with a local BackendServer started before
 * and stopped after every test and contacts.api pointed at it. The first test starts logged out,
 * follows the first menu row to LoginActivity and logs in with the demo account. It checks the
 * header fields in the MainActivity built earlier, then logs out through the toolbar menu and its
 * confirm dialog. The second test stores a user that has only a nickname, sets contacts.api to an
 * unreachable address, and expects the header to show that nickname.
 */
package com.velretix.contacts.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.LoginActivity;
import com.velretix.contacts.login.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * A new server is made per test, and the app reads its port through the contacts.api property.
     */
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = new BackendServer();
        System.setProperty("contacts.api", "http://127.0.0.1:" + server.start(0));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void headerFollowsLoginAndLogout() throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) host.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_mine);
        TextView name = host.findViewById(R.id.tv_username);
        assertEquals("未登录", name.getText().toString());
        MineFragment mine = null;
        for (androidx.fragment.app.Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) mine = (MineFragment) f;
        }
        // The menu is laid out so its rows exist. Row 0 leads to LoginActivity while logged out.
        RecyclerView menu = mine.getView().findViewById(R.id.recyclerView);
        menu.measure(0, 0);
        menu.layout(0, 0, 1080, 1920);
        menu.getChildAt(0).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // The started intent is not launched by Robolectric, so LoginActivity is built directly
        // and filled in before the login button is pressed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_phone)).setText("13800000000");
        ((EditText) login.findViewById(R.id.ed_psw)).setText("123456");
        ((CheckBox) login.findViewById(R.id.check)).setChecked(true);
        login.findViewById(R.id.mb).performClick();
        // Waits up to about 5 seconds for the login to finish the activity. The checks then read
        // the MainActivity built earlier, so its header must follow the login without being
        // recreated.
        for (int i = 0; i < 200 && !login.isFinishing(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("演示用户", name.getText().toString());
        // The number is expected grouped 3-4-4 with spaces, as in 138 0000 0000.
        assertEquals("138 0000 0000", ((TextView) host.findViewById(R.id.tv_phone)).getText().toString());
        // The demo account is expected not to be VIP, so cb_vip stays unchecked.
        assertTrue(!((CheckBox) host.findViewById(R.id.cb_vip)).isChecked());

        ((Toolbar) host.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_exit, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirm, one idle of the main looper must be enough for the header to return
        // to the logged-out text.
        ShadowLooper.idleMainLooper();
        assertEquals("未登录", name.getText().toString());
    }

    @Test
    public void aUserWithNeitherNumberNorLoginTypeIsShownByName() {
        User user = new User();
        user.setNickName("访客");
        // The token and the user are set before MainActivity starts. isUserValid is called here
        // for its effect on the application state, and its result is not used.
        MyApplication.getInstance().saveToken("token-without-number");
        MyApplication.getInstance().isUserValid(user);
        System.setProperty("contacts.api", "http://127.0.0.1:1"); // no backend: the home tab's refresh keeps this user
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) host.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_mine);
        assertEquals("访客", ((TextView) host.findViewById(R.id.tv_username)).getText().toString());
    }
}
