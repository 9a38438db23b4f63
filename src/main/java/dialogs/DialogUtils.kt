/*
 * Builds and shows AppCompat alert dialogs from one builder factory, then adjusts the shown dialog
 * with button colours and tappable links. Both show functions call show() before touching buttons
 * or the message view, since AppCompat creates those views when the dialog is shown. The caller
 * gets the shown dialog back to dismiss or keep.
 */
package dialogs

import android.content.Context
import android.content.DialogInterface
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * The library's alert dialogs, themed by the context they are shown in.
 */
object DialogUtils {

    /**
     * The single place both dialogs get their builder, so a change here reaches each of them.
     */
    @JvmStatic
    fun createDialogBuilder(context: Context): AlertDialog.Builder = AlertDialog.Builder(context)

    /**
     * A dialog with a message whose links can be tapped. Nothing shows without a context.
     */
    @JvmStatic
    fun showAlertDialog(
        context: Context?,
        title: String?,
        message: CharSequence?,
        positiveButtonText: String?,
        positiveButtonListener: DialogInterface.OnClickListener?,
        negativeButtonText: String? = null,
        negativeButtonListener: DialogInterface.OnClickListener? = null,
        negativeButtonColor: Int? = null,
        isCancelable: Boolean = true,
    ): AlertDialog? {
        // Returns null without building anything when no context is given; callers must handle the
        // null dialog.
        context ?: return null
        val dialog = createDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText, positiveButtonListener)
            .setNegativeButton(negativeButtonText, negativeButtonListener)
            .setCancelable(isCancelable)
            .show()
        // Recolours the negative button only when a colour is passed; otherwise the theme colour
        // stays.
        negativeButtonColor?.let { dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(it) }
        // Lets link spans in the message text respond to taps; a missing message view is skipped
        // through the safe call.
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
        return dialog
    }

    /**
     * A dialog asking to confirm an action: the positive button in positiveButtonColor, an optional
     * neutral button, and the message as HTML when isHtmlMessage.
     */
    @JvmStatic
    fun showConfirmDialog(
        context: Context,
        title: String?,
        message: String?,
        positiveButtonText: String?,
        positiveButtonListener: DialogInterface.OnClickListener?,
        positiveButtonColor: Int,
        negativeButtonText: String?,
        negativeButtonListener: DialogInterface.OnClickListener?,
        neutralButtonText: String?,
        neutralButtonListener: DialogInterface.OnClickListener?,
        negativeButtonColor: Int?,
        isHtmlMessage: Boolean,
        isCancelable: Boolean,
    ): AlertDialog {
        // With isHtmlMessage and a non-null message the text is parsed as HTML; a null message is
        // passed on as is.
        val dialog = createDialogBuilder(context)
            .setTitle(title)
            .setMessage(if (isHtmlMessage && message != null) Html.fromHtml(message) else message)
            .setPositiveButton(positiveButtonText, positiveButtonListener)
            .setNegativeButton(negativeButtonText, negativeButtonListener)
            .setNeutralButton(neutralButtonText, neutralButtonListener)
            .setCancelable(isCancelable)
            .show()
        // The positive colour is always applied, unlike the optional negative one below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(positiveButtonColor)
        negativeButtonColor?.let { dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(it) }
        return dialog
    }
}
