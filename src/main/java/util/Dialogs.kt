/*
 * Chainable extensions on MaterialAlertDialogBuilder that adapt the platform's two-argument click
 * listeners to Kotlin lambdas, dropping the clicked button's index, plus a show overload that
 * applies a configuration block before building. Button handlers default to doing nothing, so a
 * button can simply close the dialog.
 */
package util

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Short forms of the MaterialAlertDialogBuilder setters; each returns the builder. A button's
 * handler gets the dialog; the dialog closes after any button.
 */
fun MaterialAlertDialogBuilder.message(message: String): MaterialAlertDialogBuilder =
    setMessage(message)

fun MaterialAlertDialogBuilder.title(titleId: Int): MaterialAlertDialogBuilder = setTitle(titleId)

fun MaterialAlertDialogBuilder.cancelable(cancelable: Boolean): MaterialAlertDialogBuilder =
    setCancelable(cancelable)

/**
 * There are two positive overloads, one for a resource id and one for a string, matching the
 * builder's two setters.
 */
fun MaterialAlertDialogBuilder.positiveButton(
    textId: Int, handler: (DialogInterface) -> Unit = {}
): MaterialAlertDialogBuilder = setPositiveButton(textId) { dialog, _ -> handler(dialog) }

fun MaterialAlertDialogBuilder.positiveButton(
    text: String, handler: (DialogInterface) -> Unit = {}
): MaterialAlertDialogBuilder = setPositiveButton(text) { dialog, _ -> handler(dialog) }

fun MaterialAlertDialogBuilder.negativeButton(
    textId: Int, handler: (DialogInterface) -> Unit = {}
): MaterialAlertDialogBuilder = setNegativeButton(textId) { dialog, _ -> handler(dialog) }

fun MaterialAlertDialogBuilder.neutralButton(
    textId: Int, handler: (DialogInterface) -> Unit = {}
): MaterialAlertDialogBuilder = setNeutralButton(textId) { dialog, _ -> handler(dialog) }

/**
 * Unlike the buttons, the handler keeps the index of the tapped item; a checkedItem of -1 leaves
 * no item checked.
 */
fun MaterialAlertDialogBuilder.singleChoiceItems(
    items: Array<out CharSequence>, checkedItem: Int, handler: (DialogInterface, Int) -> Unit
): MaterialAlertDialogBuilder = setSingleChoiceItems(items, checkedItem) { dialog, which -> handler(dialog, which) }

/**
 * Runs the block on this builder, then builds and shows the dialog.
 */
fun MaterialAlertDialogBuilder.show(block: MaterialAlertDialogBuilder.() -> Unit): AlertDialog {
    // The block runs first so every setter has applied before the builder's own no-argument show
    // builds and displays the dialog.
    block()
    return show()
}
