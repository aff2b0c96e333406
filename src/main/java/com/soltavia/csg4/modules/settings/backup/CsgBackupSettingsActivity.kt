/*
 * Two rows that each start an activity from this screen: one exports a backup and one imports it.
 * The list keeps no state, and nothing returns here as a result.
 */
package com.soltavia.csg4.modules.settings.backup

import android.content.Intent
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.export_backup.CsgExportBackupActivity
import com.soltavia.csg4.modules.import_backup.CsgImportBackupActivity
import com.soltavia.csg4.modules.settings.CsgSettingsListActivity

/** Opens the backup export and import. */
class CsgBackupSettingsActivity : CsgSettingsListActivity() {

    override val titleRes = R.string.backup

    override fun addRows() {
        addButton(R.string.export_backup) { startActivity(Intent(this, CsgExportBackupActivity::class.java)) }
        addButton(R.string.import_backup) { startActivity(Intent(this, CsgImportBackupActivity::class.java)) }
    }
}
