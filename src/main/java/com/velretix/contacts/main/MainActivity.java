/*
 * Builds the four tab fragments once and switches by hiding the visible one and showing the chosen
 * one. A fragment is added to the container only on its first display, so each tab keeps its view
 * while hidden. The bottom bar's listener turns item ids into indexes into tabs, and current
 * remembers which index is on screen.
 */
package com.velretix.contacts.main;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velretix.contacts.R;
import com.velretix.contacts.base.base.BaseActivity;

/**
 * The launcher: the home, group, transfer and mine tabs, switched by the bottom navigation bar.
 */
public class MainActivity extends BaseActivity {
    private final Fragment[] tabs = new Fragment[4];
    /**
     * -1 means no tab is shown yet, so the first showTab(0) passes the equality check and hides
     * nothing.
     */
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabs[0] = new HomeFragment();
        tabs[1] = new GroupListFragment();
        tabs[2] = new ContactTransferFragment();
        tabs[3] = new MineFragment();
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        navigation.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Any item id other than the three named ones, the home item among them, maps to index
            // 0.
            showTab(id == R.id.tab_group ? 1 : id == R.id.tab_transfer ? 2 : id == R.id.tab_mine ? 3 : 0);
            return true;
        });
        showTab(0);
    }

    private void showTab(int index) {
        if (index == current) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current >= 0) transaction.hide(tabs[current]);
        if (tabs[index].isAdded()) transaction.show(tabs[index]);
        else transaction.add(R.id.fragment_container, tabs[index]);
        // commitNow applies the change before returning, so isAdded() already reads true on the
        // next switch and no fragment is added twice.
        transaction.commitNow();
        current = index;
    }
}
