package pridaza.fluce.ui

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.support.v7.widget.Toolbar
import org.robolectric.shadows.ShadowDialog
import pridaza.fluce.Phone
import pridaza.fluce.R

/** The first shown view under [root] that matches. */
fun View.findShown(match: (View) -> Boolean): View? {
    if (!isShown) return null
    if (match(this)) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findShown(match)?.let { return it }
    return null
}

/** Taps what shows [text] under [root] the way a finger does: its nearest clickable view. */
fun tap(root: View, text: String) {
    var view = root.findShown { it is TextView && it.text.toString() == text } ?: throw AssertionError("\"$text\" is not on screen")
    while (!view.isClickable && view.parent is View) view = view.parent as View
    view.performClick()
}

fun Phone.tap(text: String) = tap(current!!.window.decorView, text)

fun Phone.dialog(): Dialog = ShadowDialog.getLatestDialog()

/** Types [text] into the latest dialog's field and presses its OK button. */
fun Phone.answer(text: String) {
    val dialog = dialog()
    (dialog.window!!.decorView.findShown { it is EditText } as EditText).setText(text)
    val ok = if (dialog is android.app.AlertDialog) dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        else (dialog as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
    ok.performClick()
    settle(300)
}

/** Opens a row of the home screen's dashboard dialog. */
fun Phone.openFromDashboard(title: Int) {
    val launcher = current as LauncherActivity
    // The toolbar is the action bar, so it holds the activity's options menu.
    launcher.onOptionsItemSelected(launcher.findViewById<Toolbar>(R.id.launcher_toolbar).menu.findItem(R.id.action_dashboard))
    settle(300)
    tap(dialog().window!!.decorView, launcher.getString(title))
    settle(300)
}

fun Phone.back() {
    current!!.onBackPressed()
    settle(300)
}
