/*
 * Declares the crypto operations the app calls: key generation and derivation, PRNG seeding,
 * identity lookup, message sign-and-encrypt with its reverse, and per-session key exchange,
 * encryption, signing and verification. createSession returns a CryptoSessionStruct, which carries
 * an int session id; the other session methods take that id, and freeSession releases it. Several
 * methods take a length as a one-element int array, which lets an implementation write a length
 * back to the caller.
 */
package com.prireto.sc3.crypto;

import com.prireto.sc3.crypto.enums.CoreKeyOptionsEnum;
import com.prireto.sc3.crypto.enums.CoreReturnEnum;
import com.prireto.sc3.crypto.enums.CoreSessionOptionsEnum;
import com.prireto.sc3.crypto.exceptions.CryptoCoreException;
import com.prireto.sc3.crypto.struct.CryptoKeyStruct;
import com.prireto.sc3.crypto.struct.CryptoMessageStruct;
import com.prireto.sc3.crypto.struct.CryptoSessionStruct;

/**
 * The crypto engine's operations as the app calls them; sCore implements them over the native
 * "sc3_score" library.
 */
public interface CryptoCore {
    CryptoKeyStruct deriveKey(byte[] data, byte[] token, CoreKeyOptionsEnum options) throws CryptoCoreException;

    CryptoKeyStruct generateKey() throws CryptoCoreException;

    CryptoKeyStruct generateKeyWithRetry() throws CryptoCoreException;

    String getVersion();

    void reseedPrng();

    CryptoMessageStruct getIdentity(byte[] publicKey) throws CryptoCoreException;

    CryptoMessageStruct signAndEncrypt(String message, byte[] privateKey, byte[] publicKey) throws CryptoCoreException;

    CryptoMessageStruct decryptAndVerify(String message, byte[] privateKey, byte[] publicKey) throws CryptoCoreException;

    CryptoSessionStruct putSessionKeyExchange(int sessionId, byte[] remoteKeyExchangeBuffer);

    CryptoSessionStruct getSessionKeyExchange(int sessionId);

    void terminateEngine();

    void seedPrng(byte[] seedBuffer, int seedBufferLength);

    CryptoSessionStruct createSession(byte[] ecipf, byte[] hsf, byte[] bsc, boolean oneWay,
                                      CoreSessionOptionsEnum sessionType) throws CryptoCoreException;

    /**
     * plaintextLength is a one-element array, so the implementation can write the output length
     * into plaintextLength[0].
     */
    byte[] encryptSession(int sessionId, byte[] plaintext, int[] plaintextLength, int options) throws CryptoCoreException;

    String getProviderName();

    void freeSession(int sessionId);

    CryptoSessionStruct checkSessionSecured(int sessionId, byte[] ecipMessage);

    byte[] decryptSession(int sessionId, byte[] ciphertext, int[] ciphertextLength, int flags) throws CryptoCoreException;

    /**
     * Reports its outcome as a CoreReturnEnum value, yet may also throw CryptoCoreException.
     */
    CoreReturnEnum importSessionKey(int sessionId, byte[] passphrase, CoreKeyOptionsEnum keyId) throws CryptoCoreException;

    CryptoKeyStruct exportSessionKey(int sessionId, CoreKeyOptionsEnum keyId) throws CryptoCoreException;

    /**
     * signatureLength is an array here, so a signed length can be written back into it.
     */
    CoreReturnEnum signSession(int sessionId, byte[] signature, int[] signatureLength,
                               CoreKeyOptionsEnum flags) throws CryptoCoreException;

    /**
     * Unlike signSession, the length is a plain int, so nothing can be written back through it.
     */
    CoreReturnEnum verifySession(int sessionId, byte[] signature, int signatureLength,
                                 CoreKeyOptionsEnum flags) throws CryptoCoreException;
}
