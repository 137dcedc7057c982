package elrara.app2

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class DismissDialogListener(private val dialog: Ref.ObjectRef<Dialog>) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.element!!.dismiss()
    }

}
