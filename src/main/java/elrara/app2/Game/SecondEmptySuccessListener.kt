package elrara.app2.Game

import com.google.android.gms.tasks.OnSuccessListener

/**
 * Also ignores the success result and keeps no state.
 */
internal object SecondEmptySuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(it: Void?) {

    }
}
