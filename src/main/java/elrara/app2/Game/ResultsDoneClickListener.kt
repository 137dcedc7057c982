/*
 * Starts saving the game from the results dialog's done button: the button is made unclickable so
 * a second tap cannot register another listener, then PlayersLoadListener watches the current talk
 * document.
 */
package elrara.app2.Game

import android.view.View
import mehdi.sakout.fancybuttons.FancyButton
import elrara.app2.R

internal class ResultsDoneClickListener(val parent: ResultsDialogHandler) : View.OnClickListener{

    override fun onClick(view: View) {
        this.parent.dialog.findViewById<FancyButton>(R.id.btn_results_done).setClickable(false)

        this.parent.owner.activity.registrations.add(this.parent.owner.activity.db.collection("users").document(this.parent.owner.activity.mAuth.uid!!).collection("talks").document(this.parent.owner.activity.talkId).addSnapshotListener(PlayersLoadListener(this)))
    }
}
