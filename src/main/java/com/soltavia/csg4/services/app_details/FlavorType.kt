/*
 * Build flavors, each with an integer code: LEGACY is 0, FEDERAL is 1.
 */
package com.soltavia.csg4.services.app_details

enum class FlavorType(val code: Int) {
    LEGACY(0),
    FEDERAL(1);
}
