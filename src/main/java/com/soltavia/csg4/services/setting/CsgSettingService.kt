package com.soltavia.csg4.services.setting

/** The settings service; SettingServiceImpl builds the settings screen's items. */
interface CsgSettingService
