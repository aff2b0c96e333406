package com.soltavia.csg4.services.crypto;

import com.prireto.sc3.attachments.CryptoWorker;

import java.io.OutputStream;

/**
 * What CryptoWorker.encryptStream reports to: the encrypted chunks go to output, and the session's
 * key lands in streamKey once the stream is done.
 */
public final class EncryptedStreamListener implements CryptoWorker.AttachmentListener {
    public final OutputStream output;
    public final StreamKey streamKey;

    public EncryptedStreamListener(OutputStream output, StreamKey streamKey) {
        this.output = output;
        this.streamKey = streamKey;
    }

    public static final class StreamKey {
        public byte[] key;
    }
}
