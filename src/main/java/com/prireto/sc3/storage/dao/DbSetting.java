/*
 * Serializable record of one setting row: an id plus a name and value pair. The id stays null
 * until DbSettingDao inserts the row and stores the generated key.
 */
package com.prireto.sc3.storage.dao;

import java.io.Serializable;

public class DbSetting implements Serializable {

   public Long id;
   public String settingName;
   public String settingValue;

   public DbSetting() {

   }

   public String getSettingName() {
      return this.settingName;
   }

   public String getSettingValue() {
      return this.settingValue;
   }

   public DbSetting(Long id, String name, String value) {
      this.id = id;
      this.settingName = name;
      this.settingValue = value;
   }

}
