/*
 * Result of a session call: the session id and core return code go to CryptoStruct, whose first
 * three arguments are passed as null, while the key, IV and data arrays are stored here as given,
 * without copying.
 */
package com.prireto.sc3.crypto.struct;

import com.prireto.sc3.crypto.enums.CoreReturnEnum;

public class CryptoSessionStruct extends CryptoStruct {
	public byte[] sessionKey;
	public byte[] sessionIv;
	public byte[] sessionData;
	
	public CryptoSessionStruct(int sessionId, byte[] sessionKey, byte[] sessionIv, byte[] sessionData,
			CoreReturnEnum coreRet) {
		super(null,null,null,sessionId, coreRet);
		this.sessionData = sessionData;
		this.sessionKey = sessionKey;
		this.sessionIv = sessionIv;
	}
}
