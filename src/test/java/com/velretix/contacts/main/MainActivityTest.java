/*
 * Checks MainActivity's bottom navigation and its start-up session refresh under Robolectric. The
 * first test switches through every tab and uses shown() to assert that only the selected
 * fragment's view is visible, and that returning home shows the same HomeFragment instance. The
 * second test runs an in-process BackendServer, points the app at it through the contacts.api
 * system property, and logs in to get a token. It then polls the main looper until the user is
 * loaded. Finally it drops the token on the server and expects a new MainActivity to clear the
 * saved token and start LoginActivity.
 */
package com.velretix.contacts.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachTabShowsItsFragmentAlone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        Fragment home = shown(main, HomeFragment.class);
        assertTrue(home.getView().findViewById(R.id.extended_fab).isShown());

        navigation.setSelectedItemId(R.id.tab_group);
        shown(main, GroupListFragment.class);

        navigation.setSelectedItemId(R.id.tab_transfer);
        Fragment transfer = shown(main, ContactTransferFragment.class);
        assertTrue(transfer.getView().findViewById(R.id.transfer_send).isShown());

        navigation.setSelectedItemId(R.id.tab_mine);
        Fragment mine = shown(main, MineFragment.class);
        // No login has happened in this test, so the mine tab shows the 未登录 placeholder.
        assertEquals("未登录", ((TextView) mine.getView().findViewById(R.id.tv_username)).getText().toString());

        navigation.setSelectedItemId(R.id.tab_home);
        // Reference equality shows that the home fragment was kept and shown again rather than
        // replaced.
        assertTrue(shown(main, HomeFragment.class) == home);
    }

    @Test
    public void homeRefreshesTheUserAndARefusedTokenEndsTheSession() throws Exception {
        BackendServer server = new BackendServer();
        // The server starts on port 0, and the port it returns forms the base address set in
        // contacts.api.
        System.setProperty("contacts.api", "http://127.0.0.1:" + server.start(0));
        try {
            Map<String, String> login = new HashMap<>();
            login.put("mobileNumber", "13800000000");
            login.put("password", "123456");
            // The token comes from calling the server's handler directly, without HTTP. The login
            // reply is JSON whose data field holds the token.
            String token = com.alibaba.fastjson.JSON.parseObject(server.handle("/api/user/login", login)).getString("data");
            MyApplication.getInstance().saveToken(token);
            Robolectric.buildActivity(MainActivity.class).setup();
            // Polls up to 200 times, 25 ms apart (about 5 seconds), idling the main looper on each
            // pass so posted callbacks run while the user is fetched.
            for (int i = 0; i < 200 && MyApplication.getInstance().getUser() == null; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("演示用户", MyApplication.getInstance().getUser().getNickName());

            // Dropping the token from the server's tokens set makes the next refresh with it be
            // refused.
            server.tokens.remove(token);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Uses the same polling bound, now waiting for the saved token to become empty.
            for (int i = 0; i < 200 && !MyApplication.getInstance().getToken().isEmpty(); i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("", MyApplication.getInstance().getToken());
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    /**
     * Idles the main looper first so pending fragment transactions take effect. Fragments without
     * a view are skipped. Each other fragment must be shown if it is of the given type and hidden
     * otherwise. If several match, the last one is returned, and no match fails with the type's
     * name.
     */
    private static Fragment shown(MainActivity main, Class<? extends Fragment> type) {
        ShadowLooper.idleMainLooper();
        Fragment found = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() == null) continue; // a library's headless fragment
            if (type.isInstance(fragment)) {
                found = fragment;
                assertTrue(fragment.getView().isShown());
            } else {
                assertFalse(fragment.getView().isShown());
            }
        }
        assertTrue(type.getSimpleName() + " not added", found != null);
        return found;
    }
}
