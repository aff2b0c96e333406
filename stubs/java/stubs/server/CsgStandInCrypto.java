/*
 * Stand-in part: the message encryption of the crypto engine ("sc3_score", whose own stand-in is
 * stubs/native/sc3_score.c), for the stand-in server's group gateway, which has no engine of its
 * own. The same construction, in Java over BouncyCastle: a public key is the Base64 text of an
 * Ed25519 and an X25519 public key; a message is signed (Ed25519ph) over the recipient's X25519 key
 * and the text, then boxed (X25519, XSalsa20-Poly1305) to the recipient from a one-time key, with
 * the nonce hashed (BLAKE2b) from both public keys.
 */
package stubs.server;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

public final class CsgStandInCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A key pair: the Ed25519 seed and the X25519 secret, and the public key text. */
    public final byte[] signSeed = new byte[32], boxSecret = new byte[32];
    public final String publicKey;

    public CsgStandInCrypto() {
        RANDOM.nextBytes(signSeed);
        RANDOM.nextBytes(boxSecret);
        byte[] raw = new byte[64];
        Ed25519.generatePublicKey(signSeed, 0, raw, 0);
        X25519.scalarMultBase(boxSecret, 0, raw, 32);
        publicKey = Base64.getEncoder().encodeToString(raw);
    }

    /** text signed by this key and sealed to recipientKey (a public key text), as Base64. */
    public String encrypt(String text, String recipientKey) {
        byte[] recipientBox = Arrays.copyOfRange(Base64.getDecoder().decode(recipientKey), 32, 64);
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] inner = new byte[64 + plain.length];
        Ed25519.signPrehash(signSeed, 0, new byte[0], prehash(recipientBox, plain), 0, inner, 0);
        System.arraycopy(plain, 0, inner, 64, plain.length);
        byte[] oneTimeSecret = new byte[32], oneTimePublic = new byte[32];
        RANDOM.nextBytes(oneTimeSecret);
        X25519.scalarMultBase(oneTimeSecret, 0, oneTimePublic, 0);
        byte[] boxed = box(inner, nonce(oneTimePublic, recipientBox), recipientBox, oneTimeSecret, true);
        byte[] out = new byte[32 + boxed.length];
        System.arraycopy(oneTimePublic, 0, out, 0, 32);
        System.arraycopy(boxed, 0, out, 32, boxed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** The text of a message sealed to this key and signed by senderKey, or null when it isn't. */
    public String decrypt(String message, String senderKey) {
        byte[] in = Base64.getDecoder().decode(message), sender = Base64.getDecoder().decode(senderKey);
        byte[] ownBox = new byte[32];
        X25519.scalarMultBase(boxSecret, 0, ownBox, 0);
        byte[] oneTimePublic = Arrays.copyOf(in, 32);
        byte[] inner = box(Arrays.copyOfRange(in, 32, in.length), nonce(oneTimePublic, ownBox), oneTimePublic, boxSecret, false);
        if (inner == null || inner.length < 64) return null;
        byte[] plain = Arrays.copyOfRange(inner, 64, inner.length);
        return Ed25519.verifyPrehash(inner, 0, sender, 0, new byte[0], prehash(ownBox, plain), 0)
                ? new String(plain, StandardCharsets.UTF_8) : null;
    }

    private static byte[] prehash(byte[] recipientBox, byte[] text) {
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(recipientBox);
            return sha512.digest(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] nonce(byte[] oneTimePublic, byte[] recipientBox) {
        Blake2bDigest blake = new Blake2bDigest(192);
        blake.update(oneTimePublic, 0, 32);
        blake.update(recipientBox, 0, 32);
        byte[] nonce = new byte[24];
        blake.doFinal(nonce, 0);
        return nonce;
    }

    /** crypto_box: the tag and the cipher text, or (opening) the plain text, null on a bad tag. */
    private static byte[] box(byte[] in, byte[] nonce, byte[] publicKey, byte[] secret, boolean seal) {
        byte[] shared = new byte[32];
        X25519.scalarMult(secret, 0, publicKey, 0, shared, 0);
        XSalsa20Engine salsa = new XSalsa20Engine();
        salsa.init(true, new ParametersWithIV(new KeyParameter(hsalsa20(shared)), nonce));
        byte[] macKey = new byte[32];
        salsa.processBytes(new byte[32], 0, 32, macKey, 0);
        Poly1305 poly = new Poly1305();
        poly.init(new KeyParameter(macKey));
        byte[] tag = new byte[16];
        if (seal) {
            byte[] out = new byte[16 + in.length];
            salsa.processBytes(in, 0, in.length, out, 16);
            poly.update(out, 16, in.length);
            poly.doFinal(out, 0);
            return out;
        }
        if (in.length < 16) return null;
        poly.update(in, 16, in.length - 16);
        poly.doFinal(tag, 0);
        if (!MessageDigest.isEqual(tag, Arrays.copyOf(in, 16))) return null;
        byte[] out = new byte[in.length - 16];
        salsa.processBytes(in, 16, out.length, out, 0);
        return out;
    }

    /** HSalsa20 of the key with a zero input: the box's secretbox key. */
    private static byte[] hsalsa20(byte[] key) {
        int[] state = new int[16], x = new int[16];
        state[0] = 0x61707865; state[5] = 0x3320646e; state[10] = 0x79622d32; state[15] = 0x6b206574;
        for (int i = 0; i < 4; i++) {
            state[1 + i] = le(key, 4 * i);
            state[11 + i] = le(key, 16 + 4 * i);
        }
        Salsa20Engine.salsaCore(20, state, x);
        byte[] out = new byte[32];
        int[] words = {0, 5, 10, 15, 6, 7, 8, 9};
        for (int i = 0; i < 8; i++) {
            int w = x[words[i]] - state[words[i]];
            for (int b = 0; b < 4; b++) out[4 * i + b] = (byte) (w >>> (8 * b));
        }
        return out;
    }

    private static int le(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }
}
