package com.velretix.contacts.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velretix.contacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
        assertEquals("未登录", ((TextView) mine.getView().findViewById(R.id.tv_username)).getText().toString());

        navigation.setSelectedItemId(R.id.tab_home);
        assertTrue(shown(main, HomeFragment.class) == home);
    }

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
