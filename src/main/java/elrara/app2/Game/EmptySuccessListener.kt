/*
 * This is a success callback that does nothing, for Play services tasks whose result is ignored.
 */
package elrara.app2.Game

import com.google.android.gms.tasks.OnSuccessListener

internal object EmptySuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(it: Void?) {

    }
}
