package kotlinx.android.synthetic.main.csg_export_backup

import android.app.Activity
import com.cellcrypt.voicecypherultra.R
import com.stepstone.stepper.StepperLayout

// The views of layout csg_export_backup that CsgExportBackupActivity uses.
val Activity.stepperLayout: StepperLayout get() = findViewById(R.id.stepperLayout)
