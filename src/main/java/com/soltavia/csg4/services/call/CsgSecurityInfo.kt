/*
 * Marker interface with no members; CsgDefaultSecurityInfo implements it.
 */
package com.soltavia.csg4.services.call

interface CsgSecurityInfo {

}
