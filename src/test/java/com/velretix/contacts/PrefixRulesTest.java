package com.velretix.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velretix.contacts.utils.ContactPrefixTransformer;
import com.velretix.contacts.utils.ContactPrefixTransformer.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefixRulesTest {

    @Test
    public void prefixIsAddedReplacedAndRemovedOnlyWhereItFits() {
        assertEquals("A张三", ContactPrefixTransformer.transformName(" 张三 ", Mode.ADD, null, "A", true));
        assertNull(ContactPrefixTransformer.transformName("A张三", Mode.ADD, null, "A", true));
        assertEquals("B张三", ContactPrefixTransformer.transformName("A张三", Mode.REPLACE, "A", "B", false));
        assertNull(ContactPrefixTransformer.transformName("张三", Mode.REPLACE, "A", "B", false));
        assertEquals("张三", ContactPrefixTransformer.transformName("A张三", Mode.REMOVE, "A", null, false));
        assertNull(ContactPrefixTransformer.transformName("张三", Mode.REMOVE, "A", null, false));
    }
}
