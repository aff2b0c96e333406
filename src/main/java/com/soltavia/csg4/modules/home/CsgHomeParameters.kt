/*
 * Adds the settings-menu callback, which must be assigned before the activity binds.
 */
package com.soltavia.csg4.modules.home

import com.soltavia.csg4.modules.base.CsgParameters

class CsgHomeParameters : CsgParameters<CsgHomeParameters>() {

    lateinit var settingsClickListener: () -> Unit
}
