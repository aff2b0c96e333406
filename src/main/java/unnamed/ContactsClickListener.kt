/*
 * Routes add-menu clicks in the contacts screen: code 0 collapses the fragment's add menu, and
 * codes 1 to 3 cast the target to the contacts parameters and call one of its stored callbacks.
 */
package unnamed

import android.view.View
import com.soltavia.csg4.modules.contacts.CsgContactsFragment
import com.soltavia.csg4.modules.contacts.CsgContactsParameters

class ContactsClickListener(val action: Int, val target: Any) : View.OnClickListener {
    override fun onClick(view: View) = when (action) {
        0 -> (target as CsgContactsFragment).collapseAddMenu()
        // Codes 1 and 3 both call the add-contact callback, and a null callback throws at the
        // assertion.
        1 -> (target as CsgContactsParameters).addContactClickListener!!()
        2 -> (target as CsgContactsParameters).createGroupClickListener!!()
        3 -> (target as CsgContactsParameters).addContactClickListener!!()
        else -> throw NullPointerException()
    }
}
