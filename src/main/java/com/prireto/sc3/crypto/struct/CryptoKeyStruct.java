package com.prireto.sc3.crypto.struct;

import com.prireto.sc3.crypto.enums.CoreReturnEnum;

/** A key: data and b hold the first (public) key, c the second (private) one. */
public class CryptoKeyStruct extends CryptoStruct {
    public CryptoKeyStruct(byte[] publicKey, byte[] privateKey, CoreReturnEnum status) {
        super(publicKey, publicKey, privateKey, 0, status);
    }
}
