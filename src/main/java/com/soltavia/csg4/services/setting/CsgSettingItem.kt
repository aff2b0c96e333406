/*
 * Models settings list entries as a closed set: a Button that opens an activity class and carries
 * title and icon resources, and a Separator; each has a Long id.
 */
package com.soltavia.csg4.services.setting

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity

import kotlin.reflect.KClass

sealed class CsgSettingItem(
    val id: Long,
) {
    class Button(
        id: Long,
        @StringRes val titleRes: Int,
        @DrawableRes val iconRes: Int,
        val activity: KClass<out AppCompatActivity>,
        val highlighted: Boolean = false,
    ) : CsgSettingItem(id)

    class Separator(
        id: Long,
    ) : CsgSettingItem(id)
}
