/*
 * Stand-in for Anko's alert dialogs, which no registry serves: the alert() helper and its builder,
 * with only the members this app calls, built on Android's AlertDialog.
 */
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertBuilder(ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()

    internal fun setMessageAndTitle(message: CharSequence, title: CharSequence?) {
        builder.setMessage(message)
        if (title != null) builder.setTitle(title)
    }
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder {
    return AlertBuilder(this).apply {
        setMessageAndTitle(message, title)
        init?.invoke(this)
    }
}
