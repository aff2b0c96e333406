/*
 * Pairs security info with whether its display should be animated.
 */
package com.soltavia.csg4.modules.call

import com.soltavia.csg4.services.call.CsgSecurityInfo

data class CsgCallSecurityInfoValue(val securityInfo: CsgSecurityInfo, val shouldAnimate: Boolean)
