/*
 * Runs when the card-flip animation ends and moves the game to its next turn, hiding the card
 * layout and showing the "get ready" layout. It reads and changes state shared through
 * outer.activity: playerIndex, cardIndex, the player and star arrays, the card list and the pager.
 * If another player remains in nameArray, it hands the device to that player. Otherwise it wraps
 * back to player 0, unless every card has been used, in which case it shows the results button and
 * confetti instead. In both continuing branches it refreshes the name, the star level, the prompt
 * and the card background before starting oa2, so oa2 plays over an up-to-date screen.
 */
package elrara.app2.Game

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.graphics.BitmapFactory
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.R

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

/**
 * outer gives access to the activity and its game state. oa2 is started only after the next turn's
 * views are filled in, so it always plays after this animation has finished.
 */
internal class CardFlipAnimatorListener(private val outer: CardFlipClickListener, private val oa2: ObjectAnimator): AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        outer.activity.findViewById<ConstraintLayout>(R.id.card_game_cardLayout).visibility = View.GONE
        outer.activity.findViewById<ConstraintLayout>(R.id.card_game_getreadyLayout).visibility = View.VISIBLE
        // With three names, playerIndex 1 gives 3 > 2, so the turn moves to player 2. At
        // playerIndex 2, 3 > 3 is false and the else branch handles the end of the round.
        if (outer.activity.nameArray.size > outer.activity.playerIndex + 1) {
            // Hand the device to the next player
            outer.activity.playerIndex += 1
            // cardIndex goes up once per turn in both branches, so every flip uses one card
            // whichever player holds the device.
            outer.activity.cardIndex += 1

            val leftCardsIndicator = outer.activity.findViewById<TextView>(R.id.card_game_cardsLeftIndicator)

            // For example, numberOfCards 10 and cardIndex 4 show "6" followed by the cards-left
            // string.
            leftCardsIndicator.text = (outer.activity.numberOfCards - outer.activity.cardIndex).toString() + " " + outer.activity.resources.getString(R.string.cardsleft)
            // The pager moves one page forward with animation, keeping its page in step with
            // playerIndex in this branch.
            outer.activity.mPager.viewPager.setCurrentItem(outer.activity.mPager.viewPager.currentItem + 1, true)
            outer.activity.findViewById<TextView>(R.id.game_playerName).text = outer.activity.nameArray[outer.activity.playerIndex]

            // A star value whose text contains "null" hides both the level label and the star
            // icon. The label text is still set just below.
            if ( outer.activity.starsArray[outer.activity.playerIndex].toString().contains("null") ) {
                outer.activity.findViewById<TextView>(R.id.game_playerLevel).visibility = View.INVISIBLE
                outer.activity.findViewById<ImageView>(R.id.game_playerLevelStarimg).visibility = View.INVISIBLE
            } else {
                outer.activity.findViewById<TextView>(R.id.game_playerLevel).visibility = View.VISIBLE
                outer.activity.findViewById<ImageView>(R.id.game_playerLevelStarimg).visibility = View.VISIBLE
            }

            outer.activity.findViewById<TextView>(R.id.game_playerLevel).text =   outer.activity.starsArray[outer.activity.playerIndex].toString()
            outer.activity.findViewById<TextView>(R.id.textView15).text = outer.activity.resources.getString(R.string.givedeviceTo) + " " + outer.activity.nameArray[outer.activity.playerIndex]

            // The background is chosen from the "type" of the card at the new cardIndex. Any type
            // other than "1", "2" or "3" keeps the previous background.
            when (outer.activity.cardsArrayForLikes[outer.activity.cardIndex]["type"].toString()) {
                "1" -> {
                    outer.activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                        BitmapFactory.decodeResource(outer.activity.resources, R.mipmap.purple_card_bg_new)
                    )
                }
                "2" -> {
                    outer.activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                        BitmapFactory.decodeResource(outer.activity.resources, R.mipmap.orange_card_bg_new)
                    )
                }
                "3" -> {
                    outer.activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                        BitmapFactory.decodeResource(outer.activity.resources, R.mipmap.blue_card_bg_new)
                    )
                }
            }
            // Starting oa2 here, after all views are updated, keeps the next animation from
            // showing stale player or card data.
            oa2.start()
        } else {
            outer.activity.cardIndex += 1

            val leftCardsIndicator = outer.activity.findViewById<TextView>(R.id.card_game_cardsLeftIndicator)

            leftCardsIndicator.text = (outer.activity.numberOfCards - outer.activity.cardIndex).toString() + " " + outer.activity.resources.getString(R.string.cardsleft)

            // For example, with 10 cards and cardIndex now 10, the condition is 10 >= 10, so the
            // game ends and no new round starts.
            if (outer.activity.cardIndex >= outer.activity.numberOfCards) {
                // No cards left: reveal the results button and celebrate
                outer.activity.findViewById<ConstraintLayout>(R.id.card_game_getreadyLayout).visibility = View.GONE
                // Over 500 ms, this moves the results button so that its center sits three
                // quarters of the way down the main layout.
                AdditiveAnimator().setDuration(500).target(outer.activity.findViewById<FancyButton>(R.id.game_btnShowresults)).centerY(outer.activity.findViewById<ConstraintLayout>(R.id.gameMainLayout).height.toFloat() / 4 * 3).start()
                // The confetti starts 50 ms after the button animation begins. The burst is 100
                // circles sent in directions from 0 to 359 degrees, fading within 4000 ms. They
                // come from a point a little right of the confetti view's horizontal middle (width
                // / 1.9) and a quarter of its height down.
                Handler().postDelayed({
                    outer.activity.findViewById<KonfettiView>(R.id.viewKonfetti).build()
                        .addColors(
                            outer.activity.resources.getColor(R.color.dk_green),
                            outer.activity.resources.getColor(R.color.dk_cyan),
                            outer.activity.resources.getColor(R.color.lt_yellow),
                            outer.activity.resources.getColor(R.color.dk_red),
                            outer.activity.resources.getColor(R.color.lt_orange))
                        .setDirection(0.0, 359.0)
                        .setSpeed(1f, 8f)
                        .setFadeOutEnabled(true)
                        .setTimeToLive(4000L)
                        .addShapes(Shape.CIRCLE)
                        .addSizes(Size(12), Size(16, 600f))
                        .setPosition((outer.activity.findViewById<KonfettiView>(R.id.viewKonfetti).x + outer.activity.findViewById<KonfettiView>(R.id.viewKonfetti).width.toFloat() / 1.9f), (outer.activity.findViewById<KonfettiView>(R.id.viewKonfetti).y + outer.activity.findViewById<KonfettiView>(R.id.viewKonfetti).height / 4))
                        .burst(100)}, 50)

                // Returning here skips the round reset and oa2, so no further flip animation is
                // started once the game ends.
                return
            }

            // Round finished: start again with the first player
            outer.activity.playerIndex = 0

            // For a non-empty nameArray, indices.first is 0, which matches the playerIndex reset
            // just above.
            outer.activity.mPager.viewPager.setCurrentItem(outer.activity.nameArray.indices.first, true)
            outer.activity.findViewById<TextView>(R.id.game_playerName).text = outer.activity.nameArray[outer.activity.playerIndex]

            if ( outer.activity.starsArray[outer.activity.playerIndex].toString().contains("null") ) {
                outer.activity.findViewById<TextView>(R.id.game_playerLevel).visibility = View.INVISIBLE
                outer.activity.findViewById<ImageView>(R.id.game_playerLevelStarimg).visibility = View.INVISIBLE
            } else {
                outer.activity.findViewById<TextView>(R.id.game_playerLevel).visibility = View.VISIBLE
                outer.activity.findViewById<ImageView>(R.id.game_playerLevelStarimg).visibility = View.VISIBLE
            }

            outer.activity.findViewById<TextView>(R.id.game_playerLevel).text =   outer.activity.starsArray[outer.activity.playerIndex].toString()
            outer.activity.findViewById<TextView>(R.id.textView15).text = outer.activity.resources.getString(R.string.givedeviceTo) + " " + outer.activity.nameArray[outer.activity.playerIndex]

            // This branch uses the same type-to-background mapping as the next-player branch,
            // applied to the card at the new cardIndex.
            when (outer.activity.cardsArrayForLikes[outer.activity.cardIndex]["type"].toString()) {
                "1" -> {
                    outer.activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                        BitmapFactory.decodeResource(outer.activity.resources, R.mipmap.purple_card_bg_new)
                    )
                }
                "2" -> {
                    outer.activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                        BitmapFactory.decodeResource(outer.activity.resources, R.mipmap.orange_card_bg_new)
                    )
                }
                "3" -> {
                    outer.activity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(
                        BitmapFactory.decodeResource(outer.activity.resources, R.mipmap.blue_card_bg_new)
                    )
                }
            }

            // As in the other branch, oa2 starts only after the first player's screen has been
            // prepared.
            oa2.start()
        }
    }
}
