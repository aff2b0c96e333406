/*
 * Key types passed to the crypto core; value() returns the int code given to each constant, and
 * UNKNOWN holds -999.
 */
package com.prireto.sc3.crypto.enums;

public enum CoreKeyOptionsEnum {
    SCORE_TYPE_EC(0),
	SCORE_TYPE_RSA(1),
	SCORE_TYPE_SYM1(2),
	SCORE_TYPE_PW_ENC(3),
	SCORE_TYPE_PW_DEC(4),
	
	UNKNOWN(-999);
	
	public int value;
	
	private CoreKeyOptionsEnum(int value) {
        this.value = value;
    }
	
	public int value() {
        return this.value;
    }
}
