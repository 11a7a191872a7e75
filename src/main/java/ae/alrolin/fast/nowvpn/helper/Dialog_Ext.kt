package ae.alrolin.fast.nowvpn.helper

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Shows a dialog that back does not close. The confirm button is always there ("OK" when no text
 * is given); the cancel and neutral buttons only when a text or an action is given. Each button
 * passes the dialog to its action.
 */
fun showConfirm(
    context: Context,
    message: String,
    title: String?,
    confirmText: String?,
    onConfirm: (DialogInterface) -> Unit,
    cancelText: String?,
    onCancel: ((DialogInterface) -> Unit)?,
    neutralText: String? = null,
    onNeutral: ((DialogInterface) -> Unit)? = null
) {
    val builder = AlertDialog.Builder(context)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(confirmText ?: "OK") { dialog, _ -> onConfirm(dialog) }
    title?.let { builder.setTitle(it) }
    // A button appears when either its text or its action is given. Without an action it just
    // dismisses.
    if (cancelText != null || onCancel != null) {
        builder.setNegativeButton(cancelText ?: "Cancel") { dialog, _ -> onCancel?.invoke(dialog) ?: dialog.dismiss() }
    }
    if (neutralText != null || onNeutral != null) {
        builder.setNeutralButton(neutralText ?: "Later") { dialog, _ -> onNeutral?.invoke(dialog) ?: dialog.dismiss() }
    }
    builder.show()
}

/**
 * Unlike showConfirm, this notice can be closed with back.
 */
fun showNotice(context: Context, message: String) {
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
        .show()
}
