package com.prireto.sc3.crypto.struct;

import com.prireto.sc3.crypto.enums.CoreReturnEnum;

/** A message, identity or ciphertext in data. */
public class CryptoMessageStruct extends CryptoStruct {
    public CryptoMessageStruct(byte[] data, CoreReturnEnum status) {
        super(data, null, null, 0, status);
    }
}
