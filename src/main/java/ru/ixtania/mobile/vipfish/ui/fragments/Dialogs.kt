/*
 * A loader dialog shown from the view_loader layout, and an alert with one OK button showing its
 * message argument.
 */
package ru.ixtania.mobile.vipfish.ui.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import ru.ixtania.mobile.vipfish.R

class LoadingDialog : DialogFragment(R.layout.view_loader)

class MessageDialog : DialogFragment() {
    /**
     * requireArguments throws if no arguments were set; a missing message key shows an empty
     * message.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(requireArguments().getString("message"))
        .setPositiveButton(android.R.string.ok, null)
        .create()
}
