package com.velretix.contacts.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TransferProtocolTest {

    private static TransferProtocol.Message roundTrip(TransferProtocol.Message message, int max) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TransferProtocol.writeMessage(new DataOutputStream(bytes), message);
        return TransferProtocol.readMessage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), max);
    }

    @Test
    public void onlyTheSamePinOpensTheBundle() throws Exception {
        SrpHandshake.ServerHandshake server = new SrpHandshake.ServerHandshake("0427");
        TransferProtocol.Message challenge = roundTrip(new TransferProtocol.Message("challenge") {{
            salt = server.saltEncoded;
            publicValue = server.serverPublicHex;
        }}, 4096);

        SrpHandshake.ClientHandshake client = new SrpHandshake.ClientHandshake("0427", challenge.salt, challenge.publicValue);
        byte[] key = server.deriveSessionKey(client.clientPublicHex);
        String proof = SrpHandshake.clientProof(client.sessionKey, challenge.salt, client.clientPublicHex, challenge.publicValue);
        assertTrue(TransferProtocol.proofEquals(SrpHandshake.clientProof(key, server.saltEncoded, client.clientPublicHex, server.serverPublicHex), proof));

        TransferBundle bundle = new TransferBundle();
        TransferBundle.Contact contact = new TransferBundle.Contact();
        contact.name = "张三";
        contact.phones.add("13812345678");
        bundle.contacts.add(contact);
        TransferProtocol.Message payload = roundTrip(TransferProtocol.encryptBundle(bundle, key), 1 << 20);
        TransferBundle received = TransferProtocol.decryptBundle(payload, client.sessionKey);
        assertEquals(bundle.id, received.id);
        assertEquals("13812345678", received.contacts.get(0).phones.get(0));

        SrpHandshake.ClientHandshake wrong = new SrpHandshake.ClientHandshake("0428", challenge.salt, challenge.publicValue);
        String wrongProof = SrpHandshake.clientProof(wrong.sessionKey, challenge.salt, wrong.clientPublicHex, challenge.publicValue);
        assertFalse(TransferProtocol.proofEquals(SrpHandshake.clientProof(server.deriveSessionKey(wrong.clientPublicHex),
                server.saltEncoded, wrong.clientPublicHex, server.serverPublicHex), wrongProof));
        try {
            TransferProtocol.decryptBundle(payload, wrong.sessionKey);
            fail("a bundle opened under another pin's key");
        } catch (Exception expected) {
        }
    }

    @Test
    public void badInputIsRefused() throws Exception {
        try {
            SrpHandshake.validatePin("12a4");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("请输入4位数字换机码", e.getMessage());
        }
        try {
            roundTrip(new TransferProtocol.Message("hello") {{ proof = new String(new char[5000]).replace('\0', 'a'); }}, 4096);
            fail("an oversized message was read");
        } catch (IOException expected) {
        }
        try {
            new TransferBundle().validate();
            fail("an empty bundle passed");
        } catch (IOException expected) {
        }
        assertTrue(TransferProtocol.isLanAddress("192.168.43.1"));
        assertTrue(TransferProtocol.isLanAddress("172.20.0.5"));
        assertFalse(TransferProtocol.isLanAddress("172.32.0.5"));
        assertFalse(TransferProtocol.isLanAddress("8.8.8.8"));
    }
}
