package com.prireto.sc3.storage.dao;

import java.io.Serializable;

/**
 * One row of DB_DOWNLOAD_META_DATA. id stays null until an insert stores the row id on it.
 */
public class DbDownloadMetaData implements Serializable {

   public Long id;
   public int downloadStatus;
   public int requestType;
   public int numRetries;
   public String sourceUri;
   public String destUri;
   public String targetUid;
   public String authHeader;
   public Long fileSize;
   public Long downloadId;
   public Long numBytesDownloaded;

   public Long getId() {
      return id;
   }

   /**
    * The argument order matches the column order DbDownloadMetaDataDao reads.
    */
   public DbDownloadMetaData(Long id, int downloadStatus, int requestType, int numRetries, String sourceUri,
                             String destUri, String targetUid, String authHeader, Long fileSize, Long downloadId,
                             Long numBytesDownloaded) {
      this.id = id;
      this.downloadStatus = downloadStatus;
      this.requestType = requestType;
      this.numRetries = numRetries;
      this.sourceUri = sourceUri;
      this.destUri = destUri;
      this.targetUid = targetUid;
      this.authHeader = authHeader;
      this.fileSize = fileSize;
      this.downloadId = downloadId;
      this.numBytesDownloaded = numBytesDownloaded;
   }
}
