/*
 * Success callback for the like write: it marks the shown card liked by setting the game
 * activity's likedCard flag and swapping the like button to the filled icon.
 */
package elrara.app2.Game

import android.widget.ImageView

import com.google.android.gms.tasks.OnSuccessListener

import elrara.app2.R

// Fills the heart once the liked card is saved
internal class CardLikedListener(val owner: LikeClickListener) : OnSuccessListener<Void> {

    /**
     * The flag and icon change only after the write succeeds. On failure both stay unchanged.
     */
    override fun onSuccess(it: Void?) {
        //CHANGE ICON FROM NOT LIKED TO LIKED
        owner.activity.findViewById<ImageView>(R.id.game_card_btnLike_img).setImageResource(R.mipmap.liked_white)
        owner.activity.likedCard = true
    }

}
