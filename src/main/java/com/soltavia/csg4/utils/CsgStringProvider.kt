package com.soltavia.csg4.utils

/**
 * The app's texts, by resource id.
 */
interface CsgStringProvider {
    fun getString(resId: Int): String
}
