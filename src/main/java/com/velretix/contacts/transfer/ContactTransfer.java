/*
 * Moves a TransferBundle between two phones on the same Wi-Fi network, with one side sending and
 * the other receiving. The sender binds a server socket to its Wi-Fi IPv4 address, advertises the
 * port through LanServiceDiscovery, shows a random PIN and runs an SRP-style handshake with each
 * client that connects. The receiver discovers the advertised services and tries each one with the
 * PIN the user typed. Once both sides prove they hold the same session key, the sender writes the
 * encrypted bundle and waits for a signed acknowledgement. The volatile fields let cancel() on
 * another thread stop discovery and close the sockets, and because both entry points call cancel()
 * in finally and the flag is never cleared, each instance serves one transfer.
 */
package com.velretix.contacts.transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdServiceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

public final class ContactTransfer {
    /**
     * Reports sender-side progress: first the PIN to display, then the outcome, with outcomes
     * suppressed once cancelled.
     */
    public interface TransferCallback {
        void onPinReady(String pin);
        void onSuccess();
        void onError(String message);
    }

    /**
     * These fields hold the current discovery helper and sockets only so that cancel() can reach
     * them from another thread.
     */
    private volatile LanServiceDiscovery nsdHelper;
    private volatile ServerSocket serverSocket;
    private volatile Socket socket;
    private volatile boolean cancelled;

    public TransferBundle receive(Context context, String pin) throws Exception {
        // The validated PIN replaces the argument, so a rejected PIN fails before any network work
        // starts.
        pin = SrpHandshake.validatePin(pin);
        if (cancelled) throw new IOException("已取消接收");
        nsdHelper = new LanServiceDiscovery(context);
        try {
            if (cancelled) throw new IOException("已取消接收");
            List<NsdServiceInfo> services = nsdHelper.discover();
            // The 30-second deadline starts after discovery returns, so it bounds only the
            // connection attempts; an attempt already running is limited by its own socket
            // timeouts.
            long deadline = System.currentTimeMillis() + 30_000L;
            for (NsdServiceInfo service : services) {
                if (cancelled || System.currentTimeMillis() > deadline) break;
                try {
                    // The first peer that completes the whole exchange wins; a wrong PIN, a
                    // protocol mismatch or a timeout falls into the catch and the next service is
                    // tried.
                    return receiveFromPeer(pin, service);
                } catch (Exception ignored) {
                    // 忽略同局域网内不相关配对码的服务，继续尝试下一个。
                }
            }
            // Reached when the list is empty, every peer failed, the deadline passed or cancel()
            // ran.
            throw new IOException(cancelled ? "已取消接收" : "未找到对应旧手机，请检查4位码和Wi-Fi后重试");
        } finally {
            // Stops discovery and closes the sockets on every exit, which also marks this instance
            // cancelled.
            cancel();
        }
    }

    private TransferBundle receiveFromPeer(String pin, NsdServiceInfo service) throws Exception {
        try (Socket peer = new Socket()) {
            // Published before connect so cancel() can close a socket that is still connecting;
            // the finally clears it.
            socket = peer;
            if (cancelled) throw new IOException("已取消接收");
            peer.connect(new InetSocketAddress(service.getHost(), service.getPort()), 3000);
            // A short 5-second read timeout covers the challenge, and it is raised to 30 seconds
            // after the hello because the bundle can be large.
            peer.setSoTimeout(5000);
            if (cancelled) throw new IOException("已取消接收");
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // Handshake messages are capped at 4096 bytes, while the payload may be up to 33554432
            // bytes, which is 32 × 1024 × 1024.
            TransferProtocol.Message challenge = TransferProtocol.readMessage(in, 4096);
            if (!"challenge".equals(challenge.type)) throw new IOException("配对协议不支持");
            SrpHandshake.ClientHandshake handshake = new SrpHandshake.ClientHandshake(pin, challenge.salt, challenge.publicValue);
            TransferProtocol.Message hello = new TransferProtocol.Message("hello");
            hello.publicValue = handshake.clientPublicHex;
            // The proof binds the session key to the salt and both public values, in the same
            // argument order the sender uses when recomputing it.
            hello.proof = SrpHandshake.clientProof(handshake.sessionKey, challenge.salt, hello.publicValue, challenge.publicValue);
            TransferProtocol.writeMessage(out, hello);
            peer.setSoTimeout(30_000);
            TransferProtocol.Message payload = TransferProtocol.readMessage(in, 33554432);
            TransferBundle bundle = TransferProtocol.decryptBundle(payload, handshake.sessionKey);
            TransferProtocol.Message received = new TransferProtocol.Message("received");
            // Signing "received:" plus the bundle id with the session key lets the sender check
            // that this peer decrypted this particular bundle.
            received.proof = TransferProtocol.sign(handshake.sessionKey, "received:" + bundle.id);
            TransferProtocol.writeMessage(out, received);
            return bundle;
        } finally {
            socket = null;
        }
    }

    public void send(Context context, TransferBundle bundle, TransferCallback callback) {
        try {
            if (cancelled) return;
            String host = findWifiAddress(context);
            String pin = SrpHandshake.randomPin();
            // Port 0 lets the system choose a free port, and binding to the Wi-Fi address limits
            // the listener to that interface.
            ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName(host));
            serverSocket = ss;
            // The one-second accept timeout wakes the loop regularly, so it can check cancellation
            // and the deadline.
            ss.setSoTimeout(1000);
            if (cancelled) {
                ss.close();
                return;
            }
            nsdHelper = new LanServiceDiscovery(context);
            if (cancelled) return;
            nsdHelper.register(ss.getLocalPort());
            if (cancelled) return;
            // The PIN is shown only after the service is registered, so a receiver that enters it
            // can already find the sender.
            callback.onPinReady(pin);
            int failures = 0;
            long deadline = System.currentTimeMillis() + 600_000L;
            // Listens for up to ten minutes and allows at most 8 failed connections; each client
            // gets its own ServerHandshake built from the same PIN.
            while (!cancelled && System.currentTimeMillis() < deadline && failures < 8) {
                try {
                    try (Socket client = ss.accept()) {
                        // Tracking the client lets cancel() close it and lets the timeout handler
                        // tell accept timeouts apart from timeouts on an open connection.
                        socket = client;
                        client.setSoTimeout(30_000);
                        DataInputStream in = new DataInputStream(client.getInputStream());
                        DataOutputStream out = new DataOutputStream(client.getOutputStream());
                        SrpHandshake.ServerHandshake handshake = new SrpHandshake.ServerHandshake(pin);
                        TransferProtocol.Message challenge = new TransferProtocol.Message("challenge");
                        challenge.salt = handshake.saltEncoded;
                        challenge.publicValue = handshake.serverPublicHex;
                        TransferProtocol.writeMessage(out, challenge);
                        TransferProtocol.Message hello = TransferProtocol.readMessage(in, 4096);
                        if (!"hello".equals(hello.type)) {
                            failures++;
                            // Continuing closes this client through try-with-resources, and the
                            // finally clears the field before the next accept.
                            continue;
                        }
                        byte[] sessionKey = handshake.deriveSessionKey(hello.publicValue);
                        // A wrong PIN yields a different key, so the proof fails and the bundle is
                        // never written to that client.
                        if (!TransferProtocol.proofEquals(SrpHandshake.clientProof(sessionKey, handshake.saltEncoded, hello.publicValue, handshake.serverPublicHex), hello.proof)) {
                            failures++;
                            continue;
                        }
                        TransferProtocol.writeMessage(out, TransferProtocol.encryptBundle(bundle, sessionKey));
                        TransferProtocol.Message received = TransferProtocol.readMessage(in, 4096);
                        if ("received".equals(received.type) && TransferProtocol.proofEquals(TransferProtocol.sign(sessionKey, "received:" + bundle.id), received.proof)) {
                            if (!cancelled) callback.onSuccess();
                            // Stops advertising and closes the listener right after success, and
                            // the outer finally repeats the call.
                            cancel();
                            return;
                        }
                        failures++;
                    }
                } catch (SocketTimeoutException e) {
                    // 等待连接的超时不计数，已建立连接后的超时计为一次失败。
                    if (socket != null) failures++;
                } catch (Exception e) {
                    // When cancel() closes the sockets, the blocked calls throw here, and
                    // returning keeps that from counting or being reported.
                    if (cancelled) return;
                    failures++;
                } finally {
                    socket = null;
                }
            }
            // Reached when the deadline passed or the failure limit was hit.
            if (!cancelled) callback.onError("换机码已失效，请重新准备发送");
        } catch (Exception e) {
            // Covers setup failures such as having no Wi-Fi address or being unable to bind.
            if (!cancelled) callback.onError("无法发送：" + e.getMessage());
        } finally {
            cancel();
        }
    }

    /**
     * Returns the first IPv4 address that isLanAddress accepts on a Wi-Fi network, in the order
     * getAllNetworks lists them.
     */
    private static String findWifiAddress(Context context) throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            LinkProperties properties = connectivityManager.getLinkProperties(network);
            if (capabilities == null || properties == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            for (LinkAddress address : properties.getLinkAddresses()) {
                String candidate = address.getAddress().getHostAddress();
                if (address.getAddress() instanceof Inet4Address && TransferProtocol.isLanAddress(candidate)) return candidate;
            }
        }
        throw new IOException("请连接两部手机共用的 Wi-Fi");
    }

    public void cancel() {
        // The flag is set before anything is closed, so loops woken by the closed sockets already
        // see the cancellation.
        cancelled = true;
        if (nsdHelper != null) nsdHelper.stop();
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {
            // 取消路径只需要关闭已存在的监听 socket，关闭失败不影响后续资源释放。
        }
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
            // 取消路径只需要关闭已存在的连接，关闭失败不影响后续状态收敛。
        }
    }
}
