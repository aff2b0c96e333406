package com.prireto.sc3.crypto.exceptions;

import com.prireto.sc3.crypto.enums.CoreReturnEnum;

import java.io.IOException;

/**
 * A crypto core call that failed, with the engine's return code; a stream that failed to read or
 * write carries SCORE_ERROR_IO.
 */
public class CryptoCoreException extends Exception {
    public final CoreReturnEnum returnCode;

    public CryptoCoreException(CoreReturnEnum returnCode) {
        super("SCore error: " + returnCode);
        this.returnCode = returnCode;
    }

    public CryptoCoreException(IOException cause) {
        super(cause);
        this.returnCode = CoreReturnEnum.SCORE_ERROR_IO;
    }
}
