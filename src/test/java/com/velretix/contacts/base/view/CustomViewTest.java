package com.velretix.contacts.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;


import com.velretix.contacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewTest {

    @Test
    public void emptyPanelShowsItsTextAndReportsTapsThenGivesWayToLoading() {
        CustomView view = new CustomView(RuntimeEnvironment.getApplication(), "暂无分组");
        List<CustomView.ViewType> taps = new ArrayList<>();
        view.setCustomViewClickListener(taps::add);
        assertEquals("暂无分组", ((TextView) view.findViewById(R.id.empty_text)).getText().toString());
        view.findViewById(R.id.ll_empty).performClick();
        assertEquals(CustomView.ViewType.EMPTY_VIEW, taps.get(0));

        view.setViewType(CustomView.ViewType.LOADING);
        assertNull(view.findViewById(R.id.empty_text));
    }
}
