package com.soltavia.csg4.modules.settings

import com.soltavia.csg4.modules.base.CsgParameters

/** A settings sub-screen's parameters: the intent and dialog of CsgParameters. */
class CsgSettingsListParameters : CsgParameters<CsgSettingsListParameters>()
