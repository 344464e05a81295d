/*
 * Runs a whole contact transfer between two MainActivity instances in one Robolectric process, one
 * as sender and one as receiver on the transfer tab. joinWifi makes the connectivity shadow report
 * a connected Wi-Fi network carrying this machine's LAN address. announceSender then acts as the
 * network for DNS-SD, handing the sender's registered service to the receiver's discovery and
 * resolve listeners. Order matters: the sender must have registered before announceSender reads
 * the registrations, and the receiver must be browsing before its listener is called. After the
 * sample contacts arrive, one is deleted locally so the import adds one and skips two.
 */
package com.velretix.contacts.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velretix.contacts.Host;
import com.velretix.contacts.R;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.transfer.LanServiceDiscovery;
import com.velretix.contacts.transfer.TransferProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TransferJobTest {

    /** This machine's first LAN address (.ci/run gives the loopback one where there is none). */
    private static InetAddress lanAddress() throws Exception {
        // Returns the first IPv4 address that TransferProtocol.isLanAddress accepts, scanning
        // interfaces and their addresses in enumeration order. IPv6 addresses are passed over.
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(face.getInetAddresses())) {
                if (address instanceof Inet4Address && TransferProtocol.isLanAddress(address.getHostAddress())) return address;
            }
        }
        throw new IllegalStateException("no LAN address on this machine");
    }

    /** Both phones on one Wi-Fi network, as Robolectric's connectivity service reports it. */
    private static void joinWifi(InetAddress address) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network wifi = ShadowNetwork.newInstance(7);
        // The network is registered as a connected Wi-Fi network, given the Wi-Fi transport
        // capability, and linked to the given address with a /32 prefix.
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(address, 32));
        shadowOf(connectivity).setLinkProperties(wifi, link);
    }

    /** Answers the receiver's DNS-SD browse and resolve with the sender's registration, as the network would. */
    @SuppressWarnings("unchecked")
    private static void announceSender(InetAddress address) throws Exception {
        // The shadow keeps NSD registrations in a static field read by reflection. The first
        // registered service is taken, which is the sender's only while it is the only
        // registration.
        Field field = ShadowNsdManager.class.getDeclaredField("registeredListeners");
        field.setAccessible(true);
        NsdServiceInfo registered = ((Map<?, NsdServiceInfo>) field.get(null)).values().iterator().next();
        ShadowNsdManager nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        // Waits until the receiver browses for LanServiceDiscovery.serviceType, then reports the
        // service to the first discovery listener.
        Host.waitFor(() -> nsd.getDiscoveryListeners(LanServiceDiscovery.serviceType) != null);
        nsd.getDiscoveryListeners(LanServiceDiscovery.serviceType).get(0).onServiceFound(registered);
        Host.waitFor(() -> nsd.getResolveListeners(registered) != null);
        // The host is set between the found and resolved callbacks, so the resolved service
        // carries the given address.
        registered.setHost(address);
        nsd.getResolveListeners(registered).get(0).onServiceResolved(registered);
    }

    /**
     * Each call builds a new MainActivity, so the sender and the receiver are separate activity
     * instances in the same application.
     */
    private static View transferTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_transfer);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof ContactTransferFragment) return f.getView();
        throw new AssertionError();
    }

    private static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void theSenderOffersTheProvidersContactsAndTheReceiverImportsTheNewOnes() throws Exception {
        Host.prepare();
        Host.addSample();
        InetAddress address = lanAddress();
        joinWifi(address);

        View sender = transferTab();
        sender.findViewById(R.id.transfer_send).performClick();
        // A four-character code on the sender marks it as ready, and its status reports the 3
        // contacts it offers.
        Host.waitFor(() -> text(sender, R.id.transfer_code).length() == 4);
        assertEquals("等待接收方连接 · 3 位联系人", text(sender, R.id.transfer_status));

        View receiver = transferTab();
        receiver.findViewById(R.id.transfer_receive).performClick();
        ((EditText) receiver.findViewById(R.id.transfer_input)).setText(text(sender, R.id.transfer_code));
        announceSender(address);
        Host.waitFor(() -> text(receiver, R.id.transfer_status).startsWith("已收到"));
        assertEquals("已收到 3 位联系人", text(receiver, R.id.transfer_status));

        // The new phone lacks 张三; the others are already in its address book.
        long zhang = 0;
        // Deleting the raw contacts with 张三's contact_id removes him from the provider, so the
        // import finds one contact missing and two present.
        for (ContactInfo info : Host.all()) if (info.getName().equals("张三")) zhang = info.getContactId();
        Application app = RuntimeEnvironment.getApplication();
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "contact_id=?", new String[]{String.valueOf(zhang)});
        // The duplicates option is clicked before importing, and the expected tally is then 1
        // imported, 2 skipped and 0 failed.
        receiver.findViewById(R.id.transfer_duplicates).performClick();
        receiver.findViewById(R.id.transfer_import).performClick();
        Host.waitFor(() -> text(receiver, R.id.transfer_status).startsWith("导入完成"));
        assertEquals("导入完成：成功 1，跳过 2，失败 0", text(receiver, R.id.transfer_status));
        boolean back = false;
        // The restored 张三 must carry his original number. The count is back to four: the three
        // remaining sample contacts plus the imported one.
        for (ContactInfo info : Host.all()) back |= info.getName().equals("张三") && info.getPhoneNumbers().contains("13812345678");
        assertTrue(back);
        assertEquals(4, Host.all().size());
    }
}
