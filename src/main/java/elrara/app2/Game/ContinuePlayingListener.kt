/*
 * A stateless click listener for a dialog button; its constructor is internal, so only this module
 * can create it.
 */
package elrara.app2.Game

import android.content.DialogInterface

/**
 * Closes the dialog only; the button index is ignored.
 */
class ContinuePlayingListener internal constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        //Just dismiss the dialog without taking any action
        dialog.dismiss()
    }

}
