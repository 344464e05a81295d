/*
 * Advertises and finds transfer peers on the local network through Android's NSD (DNS-SD) service.
 * register publishes a randomly named "ct2-" service on a given port and blocks until the
 * framework confirms it or fails. discover browses for a fixed time, collects up to 16 distinct
 * "ct2-" names, then resolves them one by one and keeps those with a LAN host and a positive port.
 * stop sets a shared volatile flag that cuts both waits short and tears down whichever listener is
 * still held; nothing clears the flag again, so a stopped instance stays stopped.
 */
package com.velretix.contacts.transfer;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class LanServiceDiscovery {
    /**
     * The same type string is used for registering and for browsing, so both devices must agree on
     * it.
     */
    public static final String serviceType = "_cttransfer._tcp.";

    private final NsdManager nsdManager;
    /**
     * Volatile because stop() writes it on one thread while NSD callbacks and the waiting loops in
     * register and discover read it on others.
     */
    private volatile boolean stopped;
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager.RegistrationListener registrationListener;

    public LanServiceDiscovery(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public void register(int port) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous listener record the outcome; the latch's
        // countDown/await pairing makes that write visible to the waiting thread.
        boolean[] registered = {false};
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        // discover filters on the "ct2-" prefix, and the random UUID keeps each device's name
        // distinct, so name-based de-duplication never merges two devices.
        serviceInfo.setServiceName("ct2-" + UUID.randomUUID());
        serviceInfo.setServiceType(serviceType);
        serviceInfo.setPort(port);
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
                registered[0] = true;
                latch.countDown();
                // Registration may complete after stop(); undo it in that case.
                if (stopped) stop();
            }

            // Releasing the latch without setting registered makes register throw at once instead
            // of waiting out the timeout.
            public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                latch.countDown();
            }

            public void onServiceUnregistered(NsdServiceInfo info) {
            }

            public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
            }
        };
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        // Fails if no callback arrives within 8 seconds, if registration failed, or if stop() ran
        // meanwhile.
        if (!latch.await(8, TimeUnit.SECONDS) || !registered[0] || stopped) {
            throw new IOException("无法开启局域网发现");
        }
    }

    public void stop() {
        stopped = true;
        try {
            // Each teardown is guarded separately so an exception while stopping discovery still
            // lets unregistration run.
            if (discoveryListener != null) nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (Exception ignored) {
        }
        try {
            if (registrationListener != null) nsdManager.unregisterService(registrationListener);
        } catch (Exception ignored) {
        }
    }

    public List<NsdServiceInfo> discover() throws Exception {
        // Synchronized because onServiceFound runs on an NSD callback thread while this thread
        // later copies the list.
        List<NsdServiceInfo> found = Collections.synchronizedList(new ArrayList<>());
        discoveryListener = new NsdManager.DiscoveryListener() {
            public void onDiscoveryStarted(String serviceType) {
            }

            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Holding the lock across the size check, the duplicate scan and the add makes
                // them one atomic step; streaming a synchronized list also requires holding its
                // lock.
                synchronized (found) {
                    // Caps the list at 16 entries, ignores services without the "ct2-" prefix, and
                    // drops a name that is already recorded.
                    if (found.size() < 16
                            && serviceInfo.getServiceName().startsWith("ct2-")
                            && found.stream().noneMatch(item -> sameServiceName(serviceInfo, item))) {
                        found.add(serviceInfo);
                    }
                }
            }

            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }

            public void onDiscoveryStopped(String serviceType) {
            }

            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            }

            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            private boolean sameServiceName(NsdServiceInfo a, NsdServiceInfo b) {
                return b.getServiceName().equals(a.getServiceName());
            }
        };
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        // Browse for up to four seconds unless stopped earlier.
        for (int i = 0; i < 40 && !stopped; i++) Thread.sleep(100);
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (Exception ignored) {
        }
        // Cleared so a later stop() does not try to stop a listener that was already stopped here.
        discoveryListener = null;
        List<NsdServiceInfo> discovered = new ArrayList<>();
        List<NsdServiceInfo> candidates;
        synchronized (found) {
            // The snapshot gives resolution a stable list even if late callbacks still add
            // entries.
            candidates = new ArrayList<>(found);
        }
        for (NsdServiceInfo candidate : candidates) {
            if (stopped) break;
            // Candidates resolve sequentially, each with its own latch and holder and up to 2
            // seconds, so 16 candidates can add as much as 32 seconds.
            CountDownLatch latch = new CountDownLatch(1);
            NsdServiceInfo[] holder = new NsdServiceInfo[1];
            nsdManager.resolveService(candidate, new NsdManager.ResolveListener() {
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    latch.countDown();
                }

                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    holder[0] = serviceInfo;
                    latch.countDown();
                }
            });
            // A timeout skips the candidate; a failed resolve releases the latch with holder still
            // null, which the next check filters out.
            if (!latch.await(2, TimeUnit.SECONDS)) continue;
            // Keeps a result only when it has a host that TransferProtocol.isLanAddress accepts
            // and a positive port.
            if (holder[0] == null || holder[0].getHost() == null
                    || !TransferProtocol.isLanAddress(holder[0].getHost().getHostAddress())
                    || holder[0].getPort() <= 0) {
                continue;
            }
            discovered.add(holder[0]);
        }
        return discovered;
    }
}
