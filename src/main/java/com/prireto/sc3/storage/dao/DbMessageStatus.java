/*
 * Enumerates message delivery states, each with a fixed integer code from 0 to 16 that getStatus
 * maps back to its constant; two helpers group the states as failed or sent.
 */
package com.prireto.sc3.storage.dao;

public enum DbMessageStatus {
   PENDING(0),
   SENDING(1),
   SENT(2),
   DELIVERED(3),
   RECEIVED(4),
   READ(5),
   CRYPTOERROR(6),
   UNREAD(7),
   EXPIRED(8),
   PULLED(9),
   SENDFAILED(10),
   NONE(11),
   UNSUPPORTED(12),
   PENDING_KX(13),
   CANCELED(14),
   UNRECOVERABLE(15),
   FAILED_NETWORK(16);

   public int code;

   private DbMessageStatus(int code) {
      this.code = code;
   }

   /**
    * Scans all constants in order. getStatus(5) returns READ, and a code with no constant, such as
    * 17, throws InvalidStatusException.
    */
   public static DbMessageStatus getStatus(int code) {
      for (DbMessageStatus ms : values()) {
         if (ms.getCode() == code) {
            return ms;
         }
      }

      throw new InvalidStatusException();
   }

   public static class InvalidStatusException extends RuntimeException {
   }

   public int getCode() {
      return code;
   }

   public static DbMessageStatus[] getUnsentStatuses() {
      return new DbMessageStatus[] { PENDING, SENDING };
   }

   public boolean isFailedState() {
      return (this.equals(CRYPTOERROR) || this.equals(SENDFAILED) || this.equals(CANCELED) || this.equals(PENDING_KX) ||
            this.equals(EXPIRED) || this.equals(FAILED_NETWORK));
   }

   /**
    * Only SENT and DELIVERED count; RECEIVED and READ return false.
    */
   public boolean isSentSate() {
      return (this.equals(SENT) || this.equals(DELIVERED));
   }
}
