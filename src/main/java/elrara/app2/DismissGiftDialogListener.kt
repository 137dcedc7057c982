package elrara.app2

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class DismissGiftDialogListener (private val dialog: Ref.ObjectRef<Dialog>): View.OnClickListener {
    override fun onClick(v: View?) {
        // element must be set before the button can be clicked.
        dialog.element!!.dismiss()
    }
}
