package com.soltavia.csg4.services.crypto;

import com.prireto.sc3.attachments.CryptoWorker;

import java.io.OutputStream;

/**
 * What CryptoWorker.encryptStream reports to: the encrypted chunks go to val$a, and the session's
 * key lands in val$b once the stream is done.
 */
public final class CryptoServiceImpl$encrypt$1 implements CryptoWorker.AttachmentListener {
    public final OutputStream val$a;
    public final StreamKey val$b;

    public CryptoServiceImpl$encrypt$1(OutputStream a, StreamKey b) {
        this.val$a = a;
        this.val$b = b;
    }

    public static final class StreamKey {
        public byte[] key;
    }
}
