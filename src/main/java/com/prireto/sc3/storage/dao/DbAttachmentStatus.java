/*
 * Pairs each attachment state with a fixed integer code and looks states up by that code.
 */
package com.prireto.sc3.storage.dao;

public enum DbAttachmentStatus {
    SERVER(0),

    DOWNLOADING(1),

    DOWNLOADED(2),

    EXPIRED(3),

    UPLOADING(4);

    public int code;

    private DbAttachmentStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans every state in turn; an unknown code, such as 9, returns null.
     */
    public static DbAttachmentStatus getStatus(int code){
        for (DbAttachmentStatus status : DbAttachmentStatus.values()){
            if(status.getCode()==code)
                return status;
        }
        return null;
    }
}
