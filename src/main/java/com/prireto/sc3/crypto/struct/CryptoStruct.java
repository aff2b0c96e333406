package com.prireto.sc3.crypto.struct;

import com.prireto.sc3.crypto.enums.CoreReturnEnum;

/**
 * What a crypto core call gives back: its bytes, the two halves of a key pair (b public, c
 * private), the session id and the engine's return code.
 */
public class CryptoStruct {
    public byte[] data;
    public byte[] b;
    public byte[] c;
    public int sessionId;
    public CoreReturnEnum status;

    public CryptoStruct(byte[] data, byte[] b, byte[] c, int sessionId, CoreReturnEnum status) {
        this.data = data;
        this.b = b;
        this.c = c;
        this.sessionId = sessionId;
        this.status = status;
    }
}
