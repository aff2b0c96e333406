package kotlinx.android.synthetic.main.csg_export_backup_type

import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import com.cellcrypt.voicecypherultra.R

// The views of layout csg_export_backup_type that CsgExportBackupTypeFragment uses.
val Fragment.radio_group: RadioGroup get() = requireView().findViewById(R.id.radio_group)
