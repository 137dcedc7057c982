/*
 * Fills an invite dialog from one user document each time that document changes. It loads the
 * profile picture from Firebase Storage with Glide, then queries the "levels" collection with the
 * document's stars to show a level number and a gradient chosen by that level. Each snapshot swaps
 * the previous levels listener for a new one through levelsRegistration. The accept button's
 * handler is set again on every snapshot; it sets accepted to true on the invite document and
 * dismisses the dialog once that write succeeds.
 */
package elrara.app2

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import de.hdodenhof.circleimageview.CircleImageView
import mehdi.sakout.fancybuttons.FancyButton

/**
 * Fills the invite dialog from the inviter's user document: picture, level and level ring. Accepting
 * marks the invite as accepted.
 */
class ShowInviteListener(private val  activity: WelcomeActivity, private val dialog : Dialog, private val inviteId : String) : EventListener<DocumentSnapshot>{
    // The levels listener of the latest snapshot, replaced on the next one
    var levelsRegistration: ListenerRegistration? = null

    override fun onEvent(snapshot : DocumentSnapshot?, error: FirebaseFirestoreException?) {
        // A null snapshot, which Firestore sends along with an error, leaves the dialog unchanged.
        snapshot ?: return
        try{
            // A missing profile_picture field becomes the text "null" through toString, so the
            // path becomes profile_pictures/null.
            val storageRef = FirebaseStorage.getInstance().reference
                    .child("profile_pictures/" + snapshot?.get("profile_picture").toString())
            Glide.with(activity)
                    .using(FirebaseImageLoader())
                    .load(storageRef)
                    .placeholder(activity.resources.getDrawable(R.mipmap.unknown_user_whitebg))
                    .dontAnimate()
                    .into(dialog.findViewById<CircleImageView>(R.id.invitationProfileimage))
        }
        catch (e: StorageException){
            e.printStackTrace()
            Toast.makeText(activity.applicationContext, "ERROR WHILE FETCHING PROFILE PICTURE: " + e.toString(), Toast.LENGTH_LONG).show()
        }
            catch (e : IllegalArgumentException){
                // Only logged, with no toast, unlike the storage error above.
                e.printStackTrace()
        }

        // Removing the old registration first keeps one levels query per listener; otherwise every
        // update would add another listener that also rewrites the dialog.
        levelsRegistration?.remove()
        // Keeps levels whose stars are at most the user's stars, highest first, so the first
        // result is the highest level reached: 120 stars against levels at 0, 100 and 150 picks
        // the one at 100. The stars field must hold a whole number for the Long cast.
        levelsRegistration = activity.db.collection("levels")
                .whereLessThanOrEqualTo("stars", snapshot.get("stars") as Long)
                .orderBy("stars", Query.Direction.DESCENDING).addSnapshotListener(object : EventListener<QuerySnapshot> {
                    override fun onEvent(levels: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        // An empty result, as with stars below every level, makes first() below
                        // throw.
                        levels ?: return

                        // The inviter's level id, shown in the dialog; activity.level stays the user's own.
                        val level = levels.first().get("id") as Long
                        dialog.findViewById<TextView>(R.id.invite_playerlevel).text = (activity.resources.getString(R.string.level) + " " + level)

                        // Background gradient depends on the player's level; negative levels keep this one
                        var col = LinearGradient(0.0f, 0.0f, 0.0f, 400.0f, Color.parseColor("#8c1bab"), Color.parseColor("#f660a1"), Shader.TileMode.CLAMP)

                        // Later checks overwrite earlier ones: level 20 passes 0 and 15 but not
                        // 30, so it gets the second gradient.
                        if(level >= 0){
                         col = LinearGradient(0.0f, 0.0f, 0.0f, 400.0f, Color.parseColor("#5efce8"), Color.parseColor("#736efe"), Shader.TileMode.CLAMP)
                        }
                        if(level >= 15){
                            col = LinearGradient(0.0f, 0.0f, 0.0f, 400.0f, Color.parseColor("#3f328d"), Color.parseColor("#7863fe"), Shader.TileMode.CLAMP)
                        }
                        if(level >= 30){
                            col = LinearGradient(0.0f, 0.0f, 0.0f, 400.0f, Color.parseColor("#f6416c"), Color.parseColor("#fff5b7"), Shader.TileMode.CLAMP)
                        }

                        val p  = Paint()
                        p.setDither(true);
                        p.setShader(col);
                        // The gradient spans 400 pixels and then clamps, so the bottom 128 rows of
                        // this 528-pixel square take the end color.
                        val canvasbitmap = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888);
                        val canvas = Canvas(canvasbitmap);
                        canvas.drawRect(RectF(0f, 0f, 528f, 528f), p);
                        dialog.findViewById<CircleImageView>(R.id.invitationProfileGradient).setImageBitmap(canvasbitmap)


                    }
                })

        // Replaced on each snapshot, so only the latest handler runs.
        dialog.findViewById<FancyButton>(R.id.btn_acceptInvite).setOnClickListener{

            // Disabling the button before the write stops a second tap from sending another
            // update.
            dialog.findViewById<FancyButton>(R.id.btn_acceptInvite).isClickable = false

            activity.db.collection("invites").document(inviteId).update("accepted", true)
                    .addOnFailureListener{
                        Toast.makeText(activity.applicationContext, "Error while accepting invite: " + it.toString(), Toast.LENGTH_LONG).show()
                    }
                    .addOnSuccessListener {

                        // Dismissed only on success; on failure the dialog stays open and a toast
                        // shows the error.
                        dialog.dismiss()

                    }
        }
    }

}
