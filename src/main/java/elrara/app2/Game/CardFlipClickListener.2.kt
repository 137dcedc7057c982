package elrara.app2.Game

import android.animation.ObjectAnimator
import android.media.MediaPlayer
import android.support.v7.widget.CardView
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator

import elrara.app2.R

/**
 * Each click plays the sound and starts a new two-stage flip. oa1 shrinks the card's scaleX to 0,
 * and its end listener updates the turn and then runs oa2.
 */
internal class CardFlipClickListener(val activity: GameActivity, private val mp: MediaPlayer) : View.OnClickListener {
    override fun onClick(view: View) {

        mp.start()
        val oa1: ObjectAnimator
        val oa2: ObjectAnimator
        oa1 = ObjectAnimator.ofFloat(activity.findViewById<CardView>(R.id.card_game_cardViewLayout), "scaleX", 1f, 0f)
        oa2 = ObjectAnimator.ofFloat(activity.findViewById<CardView>(R.id.card_game_cardViewLayout), "scaleX", 0f, 1f)
        oa1.interpolator = DecelerateInterpolator()
        oa2.interpolator = AccelerateDecelerateInterpolator()

        // The listener is added before start so that the end event is not missed.
        oa1.addListener(CardFlipAnimatorListener(this, oa2))
        oa1.start()
    }
}
