/*
 * Closes the given dialog whenever the view it is attached to is clicked.
 */
package elrara.app2

import android.app.Dialog
import android.view.View

internal class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }

}
