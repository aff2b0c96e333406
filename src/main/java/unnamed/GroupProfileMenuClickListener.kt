/*
 * Turns a menu item click into one of four group-profile actions on a CsgGroupProfileParameters,
 * with the integer `$this` fixed at construction choosing which. `$receiver` must be that type or
 * the cast throws.
 */
package unnamed

import android.view.MenuItem
import com.soltavia.csg4.modules.group_profile.CsgGroupProfileParameters

class GroupProfileMenuClickListener(private val `$this`: Int, private val `$receiver`: Any):
        MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(it: MenuItem?): Boolean {
        // Because apply is inline, each return true leaves onMenuItemClick itself and reports the
        // click as consumed. A `$this` outside 0 to 3 throws KotlinNullPointerException.
        when (`$this`) {
            0 -> {
                (`$receiver` as CsgGroupProfileParameters).apply {
                    editClickListener()
                    return true
                }
            }
            1 -> {
                (`$receiver` as CsgGroupProfileParameters).apply {
                    addAllMembersClickListener()
                    return true
                }
            }
            2 -> {
                (`$receiver` as CsgGroupProfileParameters).apply {
                    leaveGroupClickListener()
                    return true
                }
            }
            3 -> {
                (`$receiver` as CsgGroupProfileParameters).apply {
                    deactivateGroupClickListener()
                    return true
                }
            }
            else -> throw KotlinNullPointerException()
        }
    }
}
