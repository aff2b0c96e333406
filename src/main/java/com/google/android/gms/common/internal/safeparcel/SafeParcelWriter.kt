package com.google.android.gms.common.internal.safeparcel

import android.content.res.Resources
import android.util.TypedValue
import com.prireto.sc3.identifiers.ContactUid
import com.prireto.sc3.identifiers.Uid

/**
 * The app's own helpers, kept under this name by its build (no Play services library is on the
 * class path): the contact status bits and a size in dp.
 *
 * Contact status bits: 1 established, 2 favourite, 4 system, 8 pending, 16 inactive (restricted),
 * 32 group, 64 deleted, 256 deactivated.
 */
object SafeParcelWriter {

    @JvmStatic
    fun c(flags: Int): Boolean = flags and 1 != 0

    @JvmStatic
    fun e(flags: Int): Boolean = flags and 2 != 0

    @JvmStatic
    fun g(flags: Int): Boolean = flags and 4 != 0

    @JvmStatic
    fun i(flags: Int): Boolean = flags and 16 != 0

    @JvmStatic
    fun f(flags: Int): Boolean = flags and 32 != 0

    @JvmStatic
    fun d(flags: Int): Boolean = flags and 64 != 0

    @JvmStatic
    fun h(flags: Int): Boolean = flags and 256 != 0

    /** [dp] in pixels on this screen. */
    @JvmStatic
    fun b(dp: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics)

    /** A message sender's uid: a person's account (a group is already stored when its messages come). */
    @JvmStatic
    fun a(uid: String?): Uid = ContactUid(uid)
}
