/*
 * Opens the results screen on tap: it builds a title-less dialog from dialog_results, stretches
 * its window to fill the screen, shows it, and posts a ResultsDialogHandler that fills the rows
 * and starts the animations. Each tap builds a new dialog and a new handler.
 */
package elrara.app2.Game

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.Window

import elrara.app2.R

/**
 * Builds and shows the full-screen results dialog, then fills it from a posted runnable.
 */
internal class ShowResultsClickListener(val activity: GameActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // custom dialog
        val dialog = Dialog(activity, R.style.PauseDialog)
        // Must be called before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_results)
        //Make root window background transparent
        activity.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        // Set after setContentView; MATCH_PARENT in both directions replaces the default dialog
        // size, so the dialog covers the whole screen.
        dialog.window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window.setGravity(Gravity.CENTER);

        // Show comes first so the posted runnable runs after layout and reads real view widths.
        dialog.show()

        //Delay animation after dialog is loaded, to guarantee correct .width
        Handler().postDelayed(ResultsDialogHandler(this, dialog), 0)
    }

}
