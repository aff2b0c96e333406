/*
 * Base for settings sub-screens whose rows are built in code. A subclass supplies the title and
 * fills addRows with addSwitch, addButton and addChoice, each of which appends a view to the rows
 * container. refreshRows empties the container and calls addRows again, on every onResume and
 * after each choice, so the rows match what storage holds. A posted intent or dialog is acted on
 * once in onParametersChanged and then cleared.
 */
package com.soltavia.csg4.modules.settings

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage

/**
 * A settings sub-screen in its plainest form: a toolbar and a column of rows, each showing one
 * setting and changing it where it is stored. The rows are read again whenever the screen comes
 * back.
 */
abstract class CsgSettingsListActivity : CsgActivity<CsgSettingsListParameters>() {

    protected abstract val titleRes: Int

    /**
     * Looked up with findViewById on each access.
     */
    private val rows: LinearLayout
        get() = findViewById(R.id.csg_settings_rows)

    override fun getLayoutId() = R.layout.csg_settings_list

    override fun createPresenter(): CsgPresenter<CsgSettingsListParameters> = CsgSettingsListPresenter()

    override fun createToolbar(): Toolbar = findViewById(R.id.csg_basic_toolbar)

    override fun setupViews() {
        createToolbar().title = getString(titleRes)
        createToolbar().setNavigationOnClickListener { finish() }
    }

    override fun bindParameters(parameters: CsgSettingsListParameters) {}

    override fun onParametersChanged(parameters: CsgSettingsListParameters) {
        parameters.intent?.let {
            startActivity(it)
            // The intent is cleared after starting, so a later notification does not start it
            // again; the same holds for the dialog below.
            parameters.intent = null
        }
        parameters.dialogBuilder?.let {
            it.create().show()
            parameters.dialogBuilder = null
        }
    }

    override fun onResume() {
        super.onResume()
        refreshRows()
    }

    protected fun refreshRows() {
        rows.removeAllViews()
        addRows()
    }

    protected abstract fun addRows()

    /**
     * The initial state is read from storage, and every change is written straight back under the
     * same key.
     */
    protected fun addSwitch(titleRes: Int, key: PrivateKey) =
        addSwitch(titleRes, PrivateStorage.getBoolean(key)) { PrivateStorage.putBoolean(key, it) }

    protected fun addSwitch(titleRes: Int, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
        rows.addView(Switch(this).apply {
            setText(titleRes)
            isChecked = checked
            isEnabled = enabled
            setPadding(PADDING, PADDING, PADDING, PADDING)
            // Added after isChecked is set, so setting the initial state does not call onChange.
            setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
        })
    }

    protected fun addButton(titleRes: Int, summary: String? = null, onClick: (() -> Unit)? = null) {
        rows.addView(TextView(this).apply {
            // The summary goes on a second line under the title, such as the chosen option.
            text = getString(titleRes) + (summary?.let { "\n$it" } ?: "")
            setPadding(PADDING, PADDING, PADDING, PADDING)
            // Without onClick, the row is plain text.
            onClick?.let { click -> setOnClickListener { click() } }
        })
    }

    /** A row showing the chosen option; a tap offers the others. */
    protected fun addChoice(titleRes: Int, options: List<String>, selected: Int, onSelect: (Int) -> Unit) =
        addButton(titleRes, options[selected]) {
            // selected must be a valid index into options. The dialog marks the current option;
            // picking one calls onSelect with its index, closes the dialog and rebuilds every row
            // so the summary shows the new choice.
            AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setSingleChoiceItems(options.toTypedArray(), selected) { dialog, which ->
                    onSelect(which)
                    dialog.dismiss()
                    refreshRows()
                }
                .show()
        }

    companion object {
        /**
         * Passed to setPadding, which takes raw pixels, not dp.
         */
        private const val PADDING = 32
    }
}
