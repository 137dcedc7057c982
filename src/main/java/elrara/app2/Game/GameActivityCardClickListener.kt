package elrara.app2.Game

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.graphics.BitmapFactory
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.tasks.OnSuccessListener

import java.util.Locale

import elrara.app2.R

/**
 * Click listener for the card itself
 */

class GameActivityCardClickListener(private val gameActivity: GameActivity) : View.OnClickListener {
    /**
     * The flip runs in two halves. oa1 narrows the card to zero width, the content is swapped
     * while the card is edge-on and invisible, then oa2 widens it back.
     */
    override fun onClick(p0: View?) {
        //Create animation to flip the card from back side to front side
        val oa1 = ObjectAnimator.ofFloat(gameActivity.findViewById<CardView>(R.id.card_game_cardViewLayout), "scaleX", 1f, 0f)
        val oa2 = ObjectAnimator.ofFloat(gameActivity.findViewById<CardView>(R.id.card_game_cardViewLayout), "scaleX", 0f, 1f)
        oa1.interpolator = DecelerateInterpolator()
        oa2.interpolator = AccelerateDecelerateInterpolator()
        //When animation ends do what is described below
        oa1.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                //Display German card content_de if phone language is set to German, else English content_en
                if (Locale.getDefault().language.equals("de")) {
                    // Only a German device language picks content_de; every other language falls
                    // back to content_en.
                    gameActivity.findViewById<TextView>(R.id.card_game_textTaskContent).text = gameActivity.cardsArrayForLikes[gameActivity.cardIndex]["content_de"].toString()
                } else {
                    gameActivity.findViewById<TextView>(R.id.card_game_textTaskContent).text = gameActivity.cardsArrayForLikes[gameActivity.cardIndex]["content_en"].toString()
                }
                // An author, when present, is appended on a new line after a "~".
                if (gameActivity.cardsArrayForLikes[gameActivity.cardIndex]["author"] != null) {
                    gameActivity.findViewById<TextView>(R.id.card_game_textTaskContent).text = "${gameActivity.findViewById<TextView>(R.id.card_game_textTaskContent).text}\n~ ${gameActivity.cardsArrayForLikes[gameActivity.cardIndex]["author"]}"
                }

                //Hide ready layout and display task layout & set heart outline
                gameActivity.findViewById<ConstraintLayout>(R.id.card_game_getreadyLayout).visibility = View.GONE
                gameActivity.findViewById<ConstraintLayout>(R.id.card_game_cardLayout).visibility = View.VISIBLE
                // The like state is reset before the asynchronous lookup below, so a heart from
                // the previous card never carries over.
                gameActivity.findViewById<ImageView>(R.id.game_card_btnLike_img).setImageResource(R.mipmap.notliked_white)
                gameActivity.likedCard = false

                //Change card header corresponding to color type
                when (gameActivity.cardsArrayForLikes[gameActivity.cardIndex]["type"].toString()) {
                    "1" -> {
                        // Type "1" is a question, "2" a task and "3" a quote. Any other value
                        // leaves the previous card's header, text and icon in place.
                        gameActivity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(BitmapFactory.decodeResource(gameActivity.resources, R.mipmap.purple_card_bg_new))
                        gameActivity.findViewById<TextView>(R.id.card_game_textTaskDesc).text = gameActivity.resources.getString(R.string.taskDescQuestion)
                        gameActivity.findViewById<ImageView>(R.id.imageView5).setImageResource(R.mipmap.chat_white)
                    }
                    "2" -> {
                        gameActivity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(BitmapFactory.decodeResource(gameActivity.resources, R.mipmap.orange_card_bg_new))
                        gameActivity.findViewById<TextView>(R.id.card_game_textTaskDesc).text = gameActivity.resources.getString(R.string.taskDescTask)
                        gameActivity.findViewById<ImageView>(R.id.imageView5).setImageResource(R.mipmap.flame_white)
                    }
                    "3" -> {
                        gameActivity.findViewById<ImageView>(R.id.card_game_bgImg).setImageBitmap(BitmapFactory.decodeResource(gameActivity.resources, R.mipmap.blue_card_bg_new))
                        gameActivity.findViewById<TextView>(R.id.card_game_textTaskDesc).text = gameActivity.resources.getString(R.string.taskDescQuote)
                        gameActivity.findViewById<ImageView>(R.id.imageView5).setImageResource(R.mipmap.graduation_white)
                    }
                }
                //Check if it has been liked before by this user, if so, the gameActivity.likedCard Var gets activated and heart filled
                val likedIndex = gameActivity.cardIndex
                gameActivity.db.collection("users").document(gameActivity.mAuth.uid!!).collection("liked").document(gameActivity.cardsArrayForLikes[gameActivity.cardIndex]["id"].toString())
                        .get().addOnSuccessListener(OnSuccessListener { snapshot ->
                            if (snapshot.get("added") != null && likedIndex == gameActivity.cardIndex) {
                                // A document under users/<uid>/liked/<card id> with an "added"
                                // field marks the card as liked. This callback can arrive after
                                // oa2 has started, so the heart may fill in after the flip, but
                                // not once a later card is drawn. The
                                // lookup needs a signed-in user, since uid!! throws otherwise.
                                gameActivity.findViewById<ImageView>(R.id.game_card_btnLike_img).setImageResource(R.mipmap.liked_white)
                                gameActivity.likedCard = true
                            }
                        })
                //start animation that completes the card flip
                oa2.start()
            }
        })
        // Only oa1 is started here. oa2 is started from oa1's end callback so the two halves run
        // in sequence.
        oa1.start()


    }
}
