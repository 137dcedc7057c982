/*
 * Success callback for the unlike delete: it clears the game activity's likedCard flag and swaps
 * the like button back to the empty icon, so the next tap writes again.
 */
package elrara.app2.Game

import android.widget.ImageView

import com.google.android.gms.tasks.OnSuccessListener

import elrara.app2.R

// Empties the heart once the liked card is deleted
internal class CardUnlikedListener(val owner: LikeClickListener) : OnSuccessListener<Void> {

    /**
     * The flag and icon change only after the delete succeeds. On failure both stay unchanged.
     */
    override fun onSuccess(it: Void?) {
        //CHANGE ICON FROM LIKED TO NOT LIKED
        owner.activity.findViewById<ImageView>(R.id.game_card_btnLike_img).setImageResource(R.mipmap.notliked_white)
        owner.activity.likedCard = false
    }
}
