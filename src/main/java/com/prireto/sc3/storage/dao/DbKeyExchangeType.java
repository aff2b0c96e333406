/*
 * Maps two constants to the integer codes 0 and 1; getKeyExchangeType scans values() and returns
 * null when no constant has the code, such as 2.
 */
package com.prireto.sc3.storage.dao;

public enum DbKeyExchangeType {
  KEY_UP(0),
  KEY_DOWN(1);

  public int code;

  DbKeyExchangeType(int code) {
    this.code = code;
  }

  public static DbKeyExchangeType getKeyExchangeType(int code) {
    for (DbKeyExchangeType tos : DbKeyExchangeType.values()) {
      if (tos.getCode() == code) {
        return tos;
      }
    }
    return null;
  }

  public int getCode() {
    return code;
  }
}
