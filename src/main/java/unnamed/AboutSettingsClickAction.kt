/*
 * Runs one of three About-screen actions picked by the action code, each casting the presenter and
 * asking it to open a legal document by a title resource and a path resource.
 */
package unnamed

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.settings.about.CsgAboutSettingsPresenter
import kotlin.jvm.internal.Lambda

class AboutSettingsClickAction(val action: Int, val presenter: Any) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> (presenter as CsgAboutSettingsPresenter).openDocument(R.string.terms_conditions, R.string.legal_document_eula_path)

            1 -> (presenter as CsgAboutSettingsPresenter).openDocument(R.string.privacy_policy, R.string.legal_document_privacy_path)

            2 -> (presenter as CsgAboutSettingsPresenter).openDocument(R.string.licenses, R.string.open_source_licenses_path)

            else -> throw NullPointerException()
        }
    }
}
