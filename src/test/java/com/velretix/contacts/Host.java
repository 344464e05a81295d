package com.velretix.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.ContactsContract;

import com.alibaba.fastjson.JSON;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.utils.ContactAddUtils;
import com.velretix.contacts.base.contacts.utils.ContactQueryUtils;
import com.velretix.contacts.login.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import provider.ContactsProviderStandIn;

/**
 * What a phone gives the app and Robolectric lacks, set up the same way for the start command and the
 * tests: the contacts provider stand-in for com.android.contacts, and the manifest's permissions granted
 * as a user who taps Allow would. The rest helps the tests alone.
 */
public final class Host {
    private Host() {
    }

    public static void prepare() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A phone keeps its public folders (Download) on the external storage; Robolectric puts them apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** Logs the demo user in through the backend replacement's login. */
    public static void logIn(BackendServer server) {
        Map<String, String> p = new HashMap<>();
        p.put("mobileNumber", "13800000000");
        p.put("password", "123456");
        MyApplication.getInstance().saveToken(JSON.parseObject(server.handle("/api/user/login", p)).getString("data"));
        MyApplication.getInstance().isUserValid(JSON.parseObject(JSON.toJSONString(server.userJson(server.findByPhone("13800000000"))), User.class));
    }

    /** The demo user logged in with a paid membership, which the test sets on the backend replacement. */
    public static void logInVip() {
        BackendServer server = new BackendServer();
        server.findByPhone("13800000000").expirationDate = "2099-12-31";
        logIn(server);
    }

    public static ContactInfo contact(String name, String company, String group, String... phones) {
        ContactInfo info = new ContactInfo();
        info.setName(name);
        info.setCompany(company);
        info.setGroup(group);
        info.setPhoneNumbers(new ArrayList<>(Arrays.asList(phones)));
        return info;
    }

    /** Puts contacts in through the app's own import. */
    public static void add(ContactInfo... contacts) throws Exception {
        ContactAddUtils.groupCache.clear();
        ContactAddUtils.BatchAddContact2(Arrays.asList(contacts), RuntimeEnvironment.getApplication(), "", -1);
    }

    /** Several contacts, one in the group 客户 and one without a number. */
    public static void addSample() throws Exception {
        add(contact("张三", "甲公司", "客户", "13812345678"), contact("李四", "", "", "13900001111", "02166778899"),
                contact("王五", "", "", "13700002222"), contact("没号码", "乙公司", "", new String[0]));
    }

    /** Runs the main looper until done holds, for up to 30 seconds (photo recognition and the transfer take a while). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(30, done);
    }

    public static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 40 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    public static List<ContactInfo> all() {
        return ContactQueryUtils.getContactDetails(RuntimeEnvironment.getApplication(), "");
    }
}
