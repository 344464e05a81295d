/*
 * Implements a PIN-authenticated key agreement over a fixed modulus with generator 2. The server
 * derives x from a salted PIN hash, keeps the verifier v = g^x, and publishes the salt and B = k·v
 * + g^b. The client, knowing the PIN, sends A = g^a and computes (B − k·v)^(a+u·x). The server
 * computes (A·v^u)^b, which equals the same g^(b(a+u·x)) only when both used the same PIN. Each
 * side hashes that secret with A, B and the salt into a session key, and clientProof signs the
 * exchanged values with it.
 */
package com.velretix.contacts.transfer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

public final class SrpHandshake {
    private static final BigInteger prime = new BigInteger("AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16);
    private static final BigInteger generator = BigInteger.valueOf(2);
    /**
     * Computed at class load; field order guarantees prime and generator are already set.
     */
    private static final BigInteger multiplier = toBigInteger(sha256(toFixedBytes(prime), toFixedBytes(generator)));

    private SrpHandshake() {
    }

    public static String clientProof(byte[] sessionKey, String saltHex, String clientPublicHex, String serverPublicHex) throws Exception {
        // The "client:" prefix and the colon-joined values bind the proof to this salt and both
        // public values.
        return TransferProtocol.sign(sessionKey, "client:" + saltHex + ":" + clientPublicHex + ":" + serverPublicHex);
    }

    public static String randomPin() {
        // nextInt(10_000) gives 0 to 9999 and %04d zero-pads, so 42 becomes "0042", which
        // validatePin accepts.
        return String.format(Locale.ROOT, "%04d", new SecureRandom().nextInt(10_000));
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) digest.update(part);
            return digest.digest();
        } catch (Exception exception) {
            // Rethrown unchecked so the hashing helpers need no throws clause.
            throw new IllegalStateException(exception);
        }
    }

    private static BigInteger toBigInteger(byte[] value) {
        // Signum 1 reads the bytes as unsigned, so a digest whose first byte is 0x80 or higher
        // still yields a positive number.
        return new BigInteger(1, value);
    }

    private static byte[] deriveKey(BigInteger sharedSecret, BigInteger clientPublic, BigInteger serverPublic, byte[] salt) {
        return sha256(
                toFixedBytes(sharedSecret),
                toFixedBytes(clientPublic),
                toFixedBytes(serverPublic),
                salt
        );
    }

    // Left-pads (or truncates) the big-endian value to exactly 256 bytes.
    private static byte[] toFixedBytes(BigInteger value) {
        // toByteArray can prepend a zero sign byte, so a full 256-byte value arrives as 257 bytes;
        // copying only the last copyLength bytes drops it, while a 3-byte value lands in
        // result[253..255].
        byte[] raw = value.toByteArray();
        byte[] result = new byte[256];
        int copyLength = Math.min(raw.length, result.length);
        System.arraycopy(raw, raw.length - copyLength, result, result.length - copyLength, copyLength);
        return result;
    }

    private static BigInteger parsePublic(String hex) {
        // Accepts only lowercase hex of at most 512 digits, the form toString(16) produces on the
        // other side.
        if (hex == null || !hex.matches("[0-9a-f]{1,512}")) {
            throw new IllegalArgumentException("配对数据无效");
        }
        BigInteger value = new BigInteger(hex, 16);
        // A zero public value would force the other side's shared secret to zero regardless of the
        // PIN, and values at or above the modulus are not reduced residues.
        if (value.signum() == 0 || value.compareTo(prime) >= 0) {
            throw new IllegalArgumentException("配对数据无效");
        }
        return value;
    }

    private static BigInteger scramble(BigInteger clientPublic, BigInteger serverPublic) {
        BigInteger value = toBigInteger(sha256(toFixedBytes(clientPublic), toFixedBytes(serverPublic)));
        // With u = 0 the client exponent collapses to a and the server base to A, removing the PIN
        // from the secret.
        if (value.signum() == 0) throw new IllegalArgumentException("配对数据无效");
        return value;
    }

    public static String validatePin(String pin) {
        // Surrounding whitespace is trimmed first, so " 0042 " yields "0042"; a null pin throws
        // NullPointerException here.
        String result = pin.trim();
        if (!result.matches("[0-9]{4}")) throw new IllegalArgumentException("请输入4位数字换机码");
        return result;
    }

    private static BigInteger passwordExponent(String pin, byte[] salt) {
        // Sixteen bytes matches the salt the default ServerHandshake constructor generates; any
        // other length is refused.
        if (salt.length != 16) {
            throw new IllegalArgumentException("配对数据无效");
        }
        String normalizedPin = validatePin(pin);
        // Both sides compute the same x from the salt and the PIN, so the PIN itself never crosses
        // the connection.
        byte[] passwordHash = sha256(("contacts-transfer:" + normalizedPin).getBytes(StandardCharsets.UTF_8));
        return toBigInteger(sha256(salt, passwordHash));
    }

    public static final class ClientHandshake {
        public final byte[] sessionKey;
        public final String clientPublicHex;

        public ClientHandshake(String pin, String saltEncoded, String serverPublicHex) {
            // Uses 32 random bytes as the private exponent; the four-argument constructor accepts
            // it explicitly.
            this(pin, saltEncoded, serverPublicHex, TransferProtocol.randomBytes(32));
        }

        public ClientHandshake(String pin, String saltEncoded, String serverPublicHex, byte[] privateBytes) {
            byte[] salt = TransferProtocol.decode(saltEncoded);
            BigInteger serverPublic = parsePublic(serverPublicHex);
            BigInteger privateKey = toBigInteger(privateBytes);
            if (privateKey.signum() == 0) throw new IllegalArgumentException("无效随机数");
            BigInteger clientPublic = generator.modPow(privateKey, prime);
            BigInteger x = passwordExponent(pin, salt);
            BigInteger verifier = generator.modPow(x, prime);
            // Subtracting k·v leaves g^b only if this PIN matches the server's; mod always returns
            // a nonnegative result.
            BigInteger base = serverPublic.subtract(multiplier.multiply(verifier)).mod(prime);
            if (base.signum() == 0) throw new IllegalArgumentException("配对数据无效");
            BigInteger u = scramble(clientPublic, serverPublic);
            // The exponent is left unreduced; modPow handles the full a + u·x.
            BigInteger exponent = privateKey.add(u.multiply(x));
            BigInteger secret = base.modPow(exponent, prime);
            sessionKey = deriveKey(secret, clientPublic, serverPublic, salt);
            // Hex without leading zeros, which parsePublic on the server accepts.
            clientPublicHex = clientPublic.toString(16);
        }
    }

    public static final class ServerHandshake {
        public final String saltEncoded;
        public final String serverPublicHex;
        private final byte[] salt;
        /**
         * The verifier and private key stay private, so only the salt and B are exposed;
         * deriveSessionKey reads only these final fields, so it can be called repeatedly.
         */
        private final BigInteger verifier;
        private final BigInteger privateKey;
        private final BigInteger serverPublic;

        /**
         * Defaults to a fresh 16-byte salt and a 32-byte private exponent.
         */
        public ServerHandshake(String pin) {
            this(
                    pin,
                    TransferProtocol.randomBytes(16),
                    TransferProtocol.randomBytes(32)
            );
        }

        public byte[] deriveSessionKey(String clientPublicHex) {
            BigInteger clientPublic = parsePublic(clientPublicHex);
            BigInteger u = scramble(clientPublic, serverPublic);
            // A·v^u mod N equals g^(a+u·x), so raising it to b reproduces the client's secret.
            BigInteger base = clientPublic.multiply(verifier.modPow(u, prime)).mod(prime);
            BigInteger secret = base.modPow(privateKey, prime);
            return deriveKey(secret, clientPublic, serverPublic, salt);
        }

        public ServerHandshake(String pin, byte[] saltBytes, byte[] privateBytes) {
            // Copied so later changes to the caller's array cannot alter the salt deriveSessionKey
            // hashes.
            salt = Arrays.copyOf(saltBytes, saltBytes.length);
            saltEncoded = TransferProtocol.encode(salt);
            privateKey = toBigInteger(privateBytes);
            if (privateKey.signum() == 0) throw new IllegalArgumentException("无效随机数");
            // passwordExponent rejects a salt that is not 16 bytes or a PIN that is not four
            // digits before any public value is built.
            verifier = generator.modPow(passwordExponent(pin, salt), prime);
            serverPublic = multiplier.multiply(verifier).add(generator.modPow(privateKey, prime)).mod(prime);
            serverPublicHex = serverPublic.toString(16);
        }
    }
}
