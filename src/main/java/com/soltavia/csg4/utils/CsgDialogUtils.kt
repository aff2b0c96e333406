/*
 * Builds AlertDialog builders for confirmations, messages, text edits, option pickers and item
 * menus, and returns them unshown so callers can adjust them before create and show; only the EULA
 * dialog is created and shown here. Most builders start from createBuilder for the custom style,
 * while the item-list menus use a plain builder. Resource-ID variants resolve their strings and
 * delegate to the string variants. User choices come back through caller lambdas run from button
 * or item click listeners, and the options picker keeps its current pick in object state shared
 * between its radio clicks and OK.
 */
package com.soltavia.csg4.utils

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgEula
import com.prireto.sc3.MainApplication
import com.prireto.sc3.views.Dialogs

object CsgDialogUtils {
    private val dialogs = ArrayList<Any>()

    // Option currently checked in the options dialog
    private var selectedOption: Int = 0

    /**
     * Back press or an outside tap closes the dialog without the callback because it is
     * cancelable; Cancel has a null listener so it only dismisses, and the callback runs only on
     * OK.
     */
    fun getConfirmationDialogBuilder(
        context: Context,
        title: String,
        desc: String,
        confirmedCallback: () -> Unit
    ): AlertDialog.Builder {
        val builder = createBuilder(context)
        builder.setTitle(title)
        builder.setMessage(desc)
        builder.setCancelable(true)
        builder.setPositiveButton(R.string.dialog_message_ok) { _, _ -> confirmedCallback.invoke() }
        builder.setNegativeButton(R.string.dialog_message_cancel, null)
        return builder
    }

    /**
     * Applies the AlertDialogCustom style; each themed builder here starts from this, while the
     * item-list builders below call AlertDialog.Builder directly and get the context's default
     * theme.
     */
    fun createBuilder(context: Context): AlertDialog.Builder {
        return AlertDialog.Builder(context, R.style.AlertDialogCustom)
    }

    /**
     * Not cancelable, so the user can leave it only through OK, which runs the callback.
     */
    fun getInformationDialogBuilder(context: Context,
                                    titleRes: Int,
                                    descRes: Int,
                                    confirmedCallback: () -> Unit): AlertDialog.Builder {
        val desc = context.getString(descRes)
        val builder = getMessageDialogBuilder(context, titleRes, desc)
        builder.setCancelable(false)
        // Replaces the listener-less OK set in getMessageDialogBuilder, because a later
        // setPositiveButton call overwrites the earlier button.
        builder.setPositiveButton(R.string.dialog_message_ok) { _, _ -> confirmedCallback.invoke() }
        return builder
    }

    fun getMessageDialogBuilderForRes(context: Context,
                                      titleRes: Int,
                                      descRes: Int): AlertDialog.Builder {
        val desc = context.getString(descRes)
        return getMessageDialogBuilder(context, titleRes, desc)
    }

    /**
     * The title comes from a resource but the message is a ready string; OK only dismisses, and
     * the dialog keeps the builder's default cancelable setting.
     */
    fun getMessageDialogBuilder(context: Context,
                                titleRes: Int,
                                desc: String): AlertDialog.Builder {
        val title = context.getString(titleRes)
        val builder = createBuilder(context)
        builder.setTitle(title)
        builder.setMessage(desc)
        builder.setPositiveButton(R.string.dialog_message_ok, null)
        return builder
    }

    /**
     * Resolves both resources before delegating, so it behaves like getConfirmationDialogBuilder
     * called with literal strings.
     */
    fun getConfirmationDialogBuilderForRes(context: Context,
                                           titleRes: Int,
                                           descRes: Int,
                                           confirmedCallback: () -> Unit): AlertDialog.Builder {
        val title = context.getString(titleRes)
        val desc = context.getString(descRes)
        return getConfirmationDialogBuilder(context, title, desc, confirmedCallback)
    }

    /**
     * Works like getConfirmationDialogBuilder but with caller-chosen button labels; the builder
     * resolves the title and message IDs itself.
     */
    fun getConfirmationDialogBuilderWithButtons(context: Context,
                                                titleRes: Int,
                                                messageRes: Int,
                                                positiveRes: Int,
                                                negativeRes: Int,
                                                confirmedCallback: () -> Unit): AlertDialog.Builder {
        val builder = createBuilder(context)
        builder.setTitle(titleRes)
        builder.setMessage(messageRes)
        builder.setCancelable(true)
        builder.setPositiveButton(positiveRes) { _, _ -> confirmedCallback.invoke() }
        builder.setNegativeButton(negativeRes, null)
        return builder
    }

    fun getFingerprintDialogBuilder(context: Context,
                                    contact: Boolean): AlertDialog.Builder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent because the dialog hosts the view.
        val dialogView = inflater.inflate(R.layout.csg_fingerprint_dialog, null)

        val ut = dialogView.findViewById<TextView>(R.id.fingerprint)
        // True picks the contact_fingerprint string and false picks my_fingerprint.
        val titleRes = if (contact) R.string.contact_fingerprint else R.string.my_fingerprint
        ut.text = context.getString(titleRes)

        val builder = createBuilder(context)
        builder.setView(dialogView)
        builder.setPositiveButton(R.string.dialog_message_ok, null)
        return builder
    }

    fun getEditDialogBuilder(context: Context,
                             title: Int,
                             text: String,
                             confirmedCallback: (name: String) -> Unit): AlertDialog.Builder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.csg_edit_dialog, null)

        val nameEditText = dialogView.findViewById<EditText>(R.id.edit_text_dialog)
        nameEditText.setText(text, TextView.BufferType.EDITABLE)
        // Puts the cursor after the last character, so typing appends; for example, text "abc"
        // gives index 3.
        nameEditText.setSelection(text.length)

        val builder = createBuilder(context)
        builder.setView(dialogView)
        builder.setTitle(title)
        builder.setCancelable(true)
        // Reads the field at click time, so the callback gets whatever the user typed, which may
        // be empty; Cancel or back discards the edit.
        builder.setPositiveButton(R.string.dialog_message_ok) { _, _ ->
            val name = dialogView.findViewById<EditText>(R.id.edit_text_dialog)
            confirmedCallback.invoke(name.text.toString())
        }
        builder.setNegativeButton(R.string.dialog_message_cancel, null)
        return builder
    }

    fun getContextMenuDialogBuilder(context: Context,
                                    options: List<Dialogs.ContextMenuOption>,
                                    optionSelectedCallback: (option: Dialogs.ContextMenuOption) -> Unit): AlertDialog.Builder {
        // Labels are filled in list order, so the clicked index maps straight back to
        // options[index]; an empty list yields a dialog with no rows.
        val optionsArray = arrayOfNulls<CharSequence>(options.size)
        for (i in options.indices) {
            optionsArray[i] = context.getString(options[i].descriptionResource)
        }
        val builder = AlertDialog.Builder(context)
        builder.setItems(optionsArray) { _, index -> optionSelectedCallback.invoke(options[index]) }
        return builder
    }

    fun getAliasesDialogBuilder(context: Context,
                                aliases: String): AlertDialog.Builder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.csg_aliases_dialog, null)

        val aliasesText = dialogView.findViewById<TextView>(R.id.aliases_text)
        aliasesText.text = aliases

        val builder = createBuilder(context)
        builder.setView(dialogView)
        builder.setPositiveButton(R.string.dialog_message_ok, null)
        return builder
    }

    /**
     * aboutName may be null and is passed straight to the label.
     */
    fun getAboutDialogBuilder(context: Context,
                              aboutName: String?,
                              aboutStatus: String): AlertDialog.Builder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.csg_about_dialog, null)

        val aboutNameLabel = dialogView.findViewById<TextView>(R.id.about_name)
        aboutNameLabel.text = aboutName

        val aboutStatusLabel = dialogView.findViewById<TextView>(R.id.about_status)
        aboutStatusLabel.text = aboutStatus

        val builder = createBuilder(context)
        builder.setView(dialogView)
        builder.setPositiveButton(R.string.dialog_message_ok, null)
        return builder
    }

    fun getOptionsDialogBuilder(context: Context,
                                title: Int,
                                optionsArray: Array<String>,
                                selectedOption: Int,
                                confirmedCallback: (option: Int) -> Unit): AlertDialog.Builder {
        // Stored in the object so the radio listener and the OK listener share it; each call to
        // this method resets it, so the object holds one options dialog's pick at a time.
        CsgDialogUtils.selectedOption = selectedOption

        val builder = createBuilder(context)
        builder.setTitle(title)
        // Each radio tap overwrites the stored pick; the list starts with the passed
        // selectedOption checked.
        builder.setSingleChoiceItems(optionsArray, selectedOption) { _, which -> CsgDialogUtils.selectedOption = which }
        // For example, if the dialog opens with 2 and the user taps 0 then OK, the callback gets
        // 0; OK with no tap gives 2, and Cancel never calls back.
        builder.setPositiveButton(R.string.dialog_message_ok) { _, _ ->
            confirmedCallback.invoke(CsgDialogUtils.selectedOption)
        }
        builder.setNegativeButton(R.string.dialog_message_cancel, null)
        return builder
    }

    fun getSettingsDialogBuilder(context: Context,
                                 title: Int,
                                 message: String,
                                 confirmedCallback: () -> Unit): AlertDialog.Builder {
        val builder = createBuilder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        // The positive button is labelled as opening settings, but the callback decides what
        // actually happens.
        builder.setPositiveButton(R.string.dialog_message_open_settings) { _, _ -> confirmedCallback.invoke() }
        builder.setNegativeButton(R.string.dialog_message_cancel, null)
        return builder
    }

    /**
     * Unlike the other methods, this creates and shows the dialog itself, and the layout's own OK
     * button dismisses it in place of a builder button.
     */
    fun displayEulaDialog(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.csg_eula, null)
        val okButton = dialogView.findViewById<Button>(R.id.eula_ok_button)
        val eulaWebView = dialogView.findViewById<CsgEula>(R.id.eula_web_view)
        val builder = createBuilder(context)
        builder.setView(dialogView)
        val dlg = builder.create()
        okButton.setOnClickListener { dlg.dismiss() }
        dlg.show()
        // Runs after show() and receives the OK button that was wired above to dismiss the dialog.
        eulaWebView.setupAgreeButton(okButton)
    }

    /**
     * The callback gets the row index: 0 for delete and 1 for archive.
     */
    fun getConversationItemDialogBuilder(context: Context,
                                         callBack: (option: Int) -> Unit): AlertDialog.Builder {
        val builder = AlertDialog.Builder(context)
        builder.setItems(
            arrayOf(
                context.getString(R.string.delete),
                context.getString(R.string.archive)
            )
        ) { _, index -> callBack.invoke(index) }
        builder.setCancelable(true)
        return builder
    }

    /**
     * option is the string resource for the single row, so the callback always receives index 0.
     */
    fun getContactItemDialogBuilder(context: Context,
                                    option: Int,
                                    callBack: (option: Int) -> Unit): AlertDialog.Builder {
        val builder = AlertDialog.Builder(context)
        builder.setItems(
            arrayOf(
                context.getString(option)
            )
        ) { _, index -> callBack.invoke(index) }
        builder.setCancelable(true)
        return builder
    }

    /**
     * The label comes from MainApplication.appContext rather than the passed context, and the
     * click index is ignored because there is one row.
     */
    fun getCallRecordDialogBuilder(context: Context,
                                   callBack: () -> Unit): AlertDialog.Builder {
        val builder = AlertDialog.Builder(context)
        builder.setItems(
            arrayOf(
                MainApplication.appContext.getString(R.string.delete)
            )
        ) { _, _ -> callBack.invoke() }
        builder.setCancelable(true)
        return builder
    }
}
