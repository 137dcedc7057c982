/*
 * Runs the card flip that follows each turn on the game screen. It shrinks the card view's scaleX
 * to 0, and when that animation ends it updates turn state on the shared GameActivity and expands
 * the card back. With a MediaPlayer, a click plays the sound and passes the end of the shrink to a
 * CardFlipAnimatorListener together with the expand animator. Without one, the inline end listener
 * reads and writes the activity's playerIndex, cardIndex and star totals, and the UI updates
 * depend on those indices having moved first. Once the last card is used, the card is not expanded
 * again, and the results button and a confetti burst take its place.
 */
package elrara.app2.Game

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.R

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

/**
 * Handles the completed and failed buttons. Both hide the card and hand the turn to the next player
 * or end the game; completed also scores the current player.
 */
internal class CardFlipClickListener(val activity: GameActivity) : View.OnClickListener {

    /**
     * Stays null when the primary constructor is used, and onClick chooses its path by whether
     * this is set.
     */
    private var mp: MediaPlayer? = null

    /**
     * The failed button's listener: each click plays the sound and starts a new two-stage flip. oa1
     * shrinks the card's scaleX to 0, and its end listener updates the turn and then runs oa2.
     */
    constructor(activity: GameActivity, mp: MediaPlayer) : this(activity) {
        this.mp = mp
    }

    override fun onClick(it: View?) {
        // Copied to a local so that the null check smart-casts for the calls below.
        val mp = this.mp
        if (mp != null) {
            mp.start()
            // Both animators are created on every click and target the same card view: oa1 runs
            // from 1 to 0 and oa2 from 0 to 1.
            val oa1 = ObjectAnimator.ofFloat(activity.findViewById<CardView>(R.id.card_game_cardViewLayout), "scaleX", 1f, 0f)
            val oa2 = ObjectAnimator.ofFloat(activity.findViewById<CardView>(R.id.card_game_cardViewLayout), "scaleX", 0f, 1f)
            oa1.interpolator = DecelerateInterpolator()
            oa2.interpolator = AccelerateDecelerateInterpolator()

            // Only oa1 is started here, and the listener is given this object and oa2, so starting
            // the expand is left to it.
            oa1.addListener(CardFlipAnimatorListener(this, oa2))
            oa1.start()
            // Returning skips the inline turn handling below, so this path does not itself score
            // or advance the turn.
            return
        }

        // Flip the card: shrink it to zero width, swap its content, then expand it again
        val card = activity.findViewById<CardView>(R.id.card_game_cardViewLayout)
        val oa1 = ObjectAnimator.ofFloat(card, "scaleX", 1f, 0f)
        val oa2 = ObjectAnimator.ofFloat(card, "scaleX", 0f, 1f)

        oa1.interpolator = DecelerateInterpolator()
        oa2.interpolator = AccelerateDecelerateInterpolator()
        // Everything in this listener runs while the card is at zero width, so the content swap
        // happens out of sight.
        oa1.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                val cardGroup = activity.findViewById<ConstraintLayout>(R.id.card_game_cardLayout)
                // Hiding the card group and showing the get-ready panel puts the hand-over prompt
                // in front of the next player before the card.
                cardGroup.visibility = View.GONE
                val getready = activity.findViewById<ConstraintLayout>(R.id.card_game_getreadyLayout)
                getready.visibility = View.VISIBLE
                (activity.starsGotArray as ArrayList<Long>)[activity.playerIndex] = activity.starsGotArray[activity.playerIndex] + 100


                // By this point the current player has been credited 100 in starsGotArray, before
                // playerIndex moves. The test holds while a later player exists: with 3 names,
                // indexes 0 and 1 advance here, and index 2 goes to the else branch.
                if (activity.nameArray.size > activity.playerIndex + 1) {

                    activity.playerIndex +=1
                    activity.cardIndex +=1
                    // Cards left is numberOfCards minus the cardIndex that has just been advanced;
                    // for example, 10 cards with cardIndex now 4 shows 6.
                    activity.findViewById<TextView>(R.id.card_game_cardsLeftIndicator).text = (activity.numberOfCards-activity.cardIndex).toString()+" "+
                    activity.resources.getString(R.string.cardsleft)
                    // Moves the pager one page on, keeping it in step with the incremented
                    // playerIndex.
                    activity.mPager.viewPager.setCurrentItem(activity.mPager.viewPager.currentItem + 1, true)
                    activity.findViewById<TextView>(R.id.game_playerName).text = activity.nameArray[activity.playerIndex]

                    // The level label and star icon are hidden when the entry's text contains null
                    // and shown otherwise, and the text is set in either case.
                    if (activity.starsArray[activity.playerIndex].toString().contains("null")) {
                        activity.findViewById<TextView>(R.id.game_playerLevel).visibility = View.INVISIBLE
                        activity.findViewById<ImageView>(R.id.game_playerLevelStarimg).visibility = View.INVISIBLE
                    } else {
                        activity.findViewById<TextView>(R.id.game_playerLevel).visibility = View.VISIBLE
                        activity.findViewById<ImageView>(R.id.game_playerLevelStarimg).visibility = View.VISIBLE
                    }
                    activity.findViewById<TextView>(R.id.game_playerLevel).text = activity.starsArray[activity.playerIndex].toString()

                    // The hand-over prompt names the player who now holds the turn.
                    activity.findViewById<TextView>(R.id.textView15).text = activity.resources.getString(R.string.givedeviceTo)+
                            " "+ activity.nameArray[activity.playerIndex]


                    // The new card's background and task description follow its type field: 1, 2
                    // and 3 each pick a pair, and any other value leaves the previous card's look
                    // in place.
                    when (activity.cardsArrayForLikes[activity.cardIndex]["type"].toString()) {
                        "1" -> {
                            activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                                    BitmapFactory.decodeResource(activity.resources,
                                            R.mipmap.purple_card_bg_new ))
                            activity.findViewById<TextView>(R.id.card_game_textTaskContent).text = activity.resources.getString(R.string.taskDescQuestion)
                        }
                        "2" -> {
                            activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                                    BitmapFactory.decodeResource(activity.resources,
                                            R.mipmap.orange_card_bg_new ))
                            activity.findViewById<TextView>(R.id.card_game_textTaskContent).text = activity.resources.getString(R.string.taskDescTask)
                        }
                        "3" -> {
                            activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                                    BitmapFactory.decodeResource(activity.resources,
                                            R.mipmap.blue_card_bg_new ))
                            activity.findViewById<TextView>(R.id.card_game_textTaskContent).text = activity.resources.getString(R.string.taskDescQuote)
                        }
                    }

                    // Expanding only after all updates lets the new content appear as the card
                    // opens.
                    oa2.start()
                } else {
                    // Last player of the round: cardIndex still moves on, but playerIndex is
                    // handled in the branch below.
                    activity.cardIndex +=1
                    activity.findViewById<TextView>(R.id.card_game_cardsLeftIndicator).text = (activity.numberOfCards-activity.cardIndex).toString()+" "+
                    activity.resources.getString(R.string.cardsleft)
                    // When no cards remain, oa2 is never started, so the card stays at zero width
                    // and the results button takes over.
                    if (activity.cardIndex >= activity.numberOfCards) {
                        activity.findViewById<ConstraintLayout>(R.id.card_game_getreadyLayout).visibility = View.GONE
                        // Moves the results button's center to three quarters of the main layout's
                        // height over 500 ms.
                        AdditiveAnimator().setDuration(500).target(activity.findViewById<FancyButton>(R.id.game_btnShowresults))
                                .centerY(activity.findViewById<ConstraintLayout>(R.id.gameMainLayout).height.toFloat()/4*3).start()

                        // The confetti is posted 50 ms later through a Handler bound to the
                        // current thread's looper.
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                // Bursts 100 circles in all directions from just left of the
                                // view's horizontal center, a quarter of the way down, with each
                                // fading within 4000 ms.
                                activity.findViewById<KonfettiView>(R.id.viewKonfetti).build().addColors(activity.resources.getColor(R.color.dk_green),activity.resources.getColor(R.color.dk_cyan),activity.resources.getColor(R.color.lt_yellow),activity.resources.getColor(R.color.dk_red), activity.resources.getColor(R.color.lt_orange))
                                        .setDirection(0.0, 359.0)
                                        .setSpeed(1f, 8f)
                                        .setFadeOutEnabled(true)
                                        .setTimeToLive(4000L)
                                        .addShapes(Shape.CIRCLE)
                                        .addSizes(Size(12), Size(16, 600f))
                                        .setPosition(activity.findViewById<KonfettiView>(R.id.viewKonfetti).x + activity.findViewById<KonfettiView>(R.id.viewKonfetti).width.toFloat() / 1.9f, activity.findViewById<KonfettiView>(R.id.viewKonfetti).y + activity.findViewById<KonfettiView>(R.id.viewKonfetti).height/4)
                                        .burst(100)
                            }

                        }, 50)

                    } else {
                        // Cards remain, so the turn wraps back to the first player and the pager
                        // returns to its first page.
                        activity.playerIndex = 0
                        activity.mPager.viewPager.setCurrentItem(activity.nameArray.indices.first, true)
                        activity.findViewById<TextView>(R.id.game_playerName).text = activity.nameArray[activity.playerIndex]

                        // Same level, hand-over and card-type updates as for the next player, here
                        // applied to player 0.
                        if (activity.starsArray[activity.playerIndex].toString().contains("null")) {
                            activity.findViewById<TextView>(R.id.game_playerLevel).visibility = View.INVISIBLE
                            activity.findViewById<ImageView>(R.id.game_playerLevelStarimg).visibility = View.INVISIBLE
                        } else {
                            activity.findViewById<TextView>(R.id.game_playerLevel).visibility = View.VISIBLE
                            activity.findViewById<ImageView>(R.id.game_playerLevelStarimg).visibility = View.VISIBLE
                        }
                        activity.findViewById<TextView>(R.id.game_playerLevel).text = activity.starsArray[activity.playerIndex].toString()

                        activity.findViewById<TextView>(R.id.textView15).text = activity.resources.getString(R.string.givedeviceTo)+
                                " "+ activity.nameArray[activity.playerIndex]


                        when (activity.cardsArrayForLikes[activity.cardIndex]["type"].toString()) {
                            "1" -> {
                                activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                                        BitmapFactory.decodeResource(activity.resources,
                                                R.mipmap.purple_card_bg_new ))
                                activity.findViewById<TextView>(R.id.card_game_textTaskContent).text = activity.resources.getString(R.string.taskDescQuestion)
                            }
                            "2" -> {
                                activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                                        BitmapFactory.decodeResource(activity.resources,
                                                R.mipmap.orange_card_bg_new ))
                                activity.findViewById<TextView>(R.id.card_game_textTaskContent).text = activity.resources.getString(R.string.taskDescTask)
                            }
                            "3" -> {
                                activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                                        BitmapFactory.decodeResource(activity.resources,
                                                R.mipmap.blue_card_bg_new ))
                                activity.findViewById<TextView>(R.id.card_game_textTaskContent).text = activity.resources.getString(R.string.taskDescQuote)
                            }
                        }

                        // As in the other branch, the card reopens only after its new content is
                        // set.
                        oa2.start()
                    }
                }
            }
        })
        oa1.start()
    }

}
