package com.velretix.contacts;

import static org.junit.Assert.assertEquals;

import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.txt.TxtUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PastedTextTest {

    @Test
    public void eachLineWithANumberBecomesAContactNamedByItsChinese() {
        List<ContactInfo> list = TxtUtil.getList("张三 13812345678\n\nno number here\n+8613900001111\n");
        assertEquals(2, list.size());
        assertEquals("张三", list.get(0).getName());
        assertEquals("Z", list.get(0).getFirstLetter());
        assertEquals("13812345678", list.get(0).getPhoneNumbers().get(0));
        assertEquals("#", list.get(1).getFirstLetter());
        assertEquals("+8613900001111", list.get(1).getPhoneNumbers().get(0));
    }
}
