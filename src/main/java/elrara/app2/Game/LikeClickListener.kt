/*
 * Toggles whether the game's current card is liked: likedCard on the activity picks between
 * writing the card's map to the user's liked subcollection and deleting that document, both named
 * by the card's id entry. Only the success listeners flip the flag and icon, so these follow what
 * was stored.
 */
package elrara.app2.Game

import android.view.View

internal class LikeClickListener(val activity: GameActivity) : View.OnClickListener {
    /**
     * Until a success callback flips likedCard, repeated taps send the same write again. A null
     * card id becomes the document name "null", and a null uid throws.
     */
    override fun onClick(p0: View?) {

        //Like card, if card is not liked yet
        if (!activity.likedCard) {
            //ADD LIKED CARD TO DATABASE
            activity.db.collection("users").document(activity.mAuth.uid!!).collection("liked").document("${activity.cardsArrayForLikes[activity.cardIndex]["id"]}").set(activity.cardsArrayForLikes[activity.cardIndex])
                    .addOnSuccessListener (CardLikedListener(this))
        }
        //Unlike card, if card has already been liked
        else {
            //REMOVE LIKED CARD FROM DATABASE
            activity.db.collection("users").document(activity.mAuth.uid!!).collection("liked").document("${activity.cardsArrayForLikes[activity.cardIndex]["id"]}").delete()
                    .addOnSuccessListener (CardUnlikedListener(this))
        }
    }
}
