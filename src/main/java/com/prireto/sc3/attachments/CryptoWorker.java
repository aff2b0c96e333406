/*
 * Encrypts and decrypts attachment data in 256 KiB chunks through session calls on the crypto
 * core, which must be an sCore since every call casts to it. encryptStream generates a fresh key,
 * writes each encrypted chunk to the listener's output, signs the session and stores the exported
 * key on the listener. decryptToBytes imports a given key, decrypts the whole stream into memory
 * and verifies it. Both open one core session and release it in a finally block. A per-thread
 * one-element array carries the chunk length into each core call.
 */
package com.prireto.sc3.attachments;

import com.soltavia.csg4.services.crypto.EncryptedStreamListener;
import com.prireto.sc3.crypto.CryptoCore;
import com.prireto.sc3.crypto.enums.CoreKeyOptionsEnum;
import com.prireto.sc3.crypto.enums.CoreReturnEnum;
import com.prireto.sc3.crypto.enums.CoreSessionOptionsEnum;
import com.prireto.sc3.crypto.exceptions.CryptoCoreException;
import com.prireto.sc3.crypto.sCore;
import com.prireto.sc3.crypto.struct.CryptoStruct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

public class CryptoWorker {

    public final CryptoCore core;
    public final int bufferSize;
    /**
     * There is one array per thread, so workers on different threads do not overwrite each other's
     * length; calls on the same thread reuse it.
     */
    public static final ThreadLocal<int[]> lengthHolder = new ThreadLocal<int[]>() {
        @Override
        public int[] initialValue() {
            return new int[] {0};
        }
    };

    public CryptoWorker(CryptoCore core) {
        this.core = core;
        // 262144 bytes, i.e. 256 KiB read from the input per chunk.
        this.bufferSize = 262144;
    }

    /**
     * Has no members; encryptStream requires the object to be an EncryptedStreamListener and casts
     * to it.
     */
    public interface AttachmentListener {
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions such as CryptoCoreException leave the method
     * without a throws clause.
     */
    @SneakyThrows
    public void encryptStream(InputStream inputStream, AttachmentListener listenerCallback) {
        // Stays null if key generation or session creation throws, which releaseSession treats as
        // nothing to free.
        Integer fileCipherSession = null;
        try {
            // Generate key
            CryptoStruct struct = ((sCore) core).generateKeyWithRetry();

            // create a session for the file cipher
            fileCipherSession = ((sCore) core).createSession(null, null, null, true, CoreSessionOptionsEnum.SCORE_FILE_DATA).sessionId;
            ((sCore) core).importSessionKey(fileCipherSession, struct.data, CoreKeyOptionsEnum.SCORE_TYPE_SYM1);

            byte[] originalData;
            byte[] encryptedData;

            byte[] buffer = new byte[bufferSize];
            int bytesRead;
            try {
                // The full buffer goes to processChunk together with bytesRead, e.g. a final read
                // of 1,000 bytes passes the 256 KiB array with length 1000.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    originalData = buffer;
                    encryptedData = processChunk(originalData, fileCipherSession, bytesRead);
                    ((EncryptedStreamListener) listenerCallback).output.write(encryptedData);
                }
            } catch (IOException ioException) {
                ioException.getMessage();
                throw new CryptoCoreException(ioException);
            }

            // After all chunks, the session is signed with a one-byte buffer; then the session key
            // is exported onto the listener so the data can later be decrypted.
            byte[] finalBlock = new byte[1];
            ((sCore) core).signSession(fileCipherSession, finalBlock, lengthHolder.get(), CoreKeyOptionsEnum.SCORE_TYPE_SYM1);

            ((EncryptedStreamListener) listenerCallback).streamKey.key = ((sCore) core).exportSessionKey(fileCipherSession, CoreKeyOptionsEnum.SCORE_TYPE_SYM1).data;
        } finally {
            // Runs on success and failure alike, so the session is freed even when reading or
            // encrypting throws.
            releaseSession(fileCipherSession);
        }
    }

    /**
     * Swallows errors from freeing, so they do not replace an exception that is already leaving
     * the caller.
     */
    public final void releaseSession(Integer sessionId) {
        if (sessionId == null) {
            return;
        }
        try {
            ((sCore) core).freeSession(sessionId);
        } catch (Exception ignored) {
            // intentionally ignored
        }
    }

    /** Encrypts one chunk of data */
    public final byte[] processChunk(byte[] chunk, int fileCipherSession, int bytesRead) throws CryptoCoreException {
        final byte[] encryptedChunk;
        // Stores the chunk length in this thread's holder, which is the length array handed to
        // encryptSession.
        lengthHolder.get()[0] = bytesRead;

        encryptedChunk = ((sCore) core).encryptSession(fileCipherSession, chunk, lengthHolder.get(), 0);
        return encryptedChunk;
    }

    @SneakyThrows
    public byte[] decryptToBytes(InputStream inputStream, byte[] b64Key) throws CryptoCoreException {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Integer sessionId = null;

        try {
            byte[] buffer = new byte[bufferSize];

            // create and import the key
            sessionId = ((sCore) core).createSession(null, null, null, false, CoreSessionOptionsEnum.SCORE_FILE_DATA).sessionId;
            // If the key import does not report success, an empty array is returned without
            // reading the stream; the finally block still frees the session.
            if (((sCore) core).importSessionKey(sessionId, b64Key, CoreKeyOptionsEnum.SCORE_TYPE_SYM1) != CoreReturnEnum.SCORE_SUCCESS) {
                return new byte[0];
            }

            lengthHolder.get()[0] = 0;

            //Reads the file stream, decrypts it and writes it to the output
            try {
                // The read count is written straight into the length holder, so each
                // decryptSession call gets that chunk's length; -1 ends the loop.
                while ((lengthHolder.get()[0] = inputStream.read(buffer)) != -1) {
                    byte[] decryptedBuffer = ((sCore) core).decryptSession(sessionId, buffer, lengthHolder.get(), 0);
                    output.write(decryptedBuffer, 0, decryptedBuffer.length);
                }

                byte[] oVerify = new byte[1];
                // Verification runs only after the whole stream is decrypted; if it fails, the
                // buffered plaintext is discarded and an empty array is returned.
                if (((sCore) core).verifySession(sessionId, oVerify, 0, CoreKeyOptionsEnum.SCORE_TYPE_SYM1) != CoreReturnEnum.SCORE_SUCCESS) {
                    return new byte[0];
                }
            } catch (IOException e) {
                throw new CryptoCoreException(e);
            }

            return output.toByteArray();
        } finally {
            releaseSession(sessionId);
        }
    }
}
