/*
 * Keeps the welcome screen in step with the signed-in user's document. Each snapshot with a stars
 * field updates the star count and re-registers a query on the levels collection that fills the
 * level label and starsFromLastLevel. It then shows the name and loads the profile picture from
 * Firebase Storage through Glide. When the document has no username, a non-cancelable dialog asks
 * for one, and its confirm handler checks the users collection for a clash before writing.
 * Snapshots without stars are ignored entirely.
 */
package elrara.app2

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale
import mehdi.sakout.fancybuttons.FancyButton

class WelcomeUserListener (private val outer: WelcomeActivity): EventListener<DocumentSnapshot> {

    override fun onEvent(docSnapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {

        val star = docSnapshot?.get("stars")
        if (star != null) {
            // The cast expects a Long, which is how Firestore reads integer fields.
            outer.stars = star as Long
            outer.findViewById<TextView>(R.id.textView7).text = outer.stars.toString()

            val rf_levels = outer.db.collection("levels")
            // Levels at or below the user's stars, highest first, so the first result is the level
            // reached. A new listener is registered on every user snapshot, replacing the last one.
            outer.levelsRegistration?.remove()
            outer.levelsRegistration = rf_levels.whereLessThanOrEqualTo("stars", outer.stars!!).orderBy("stars", Query.Direction.DESCENDING).addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    // id is the level number; a level document without one is skipped before
                    // anything is written.
                    if (snapshot?.first()?.get("id") == null) {
                        return
                    }
                    outer.level = snapshot?.first()?.get ("id") as Long

                    // The threshold of the reached level becomes the lower end of the progress
                    // range, for example 100 for a level that starts at 100 stars.
                    outer.starsFromLastLevel = snapshot.first()?.get("stars") as Long


                    val locale = Locale.getDefault()
                    if (locale.getLanguage() == "de") {
                        outer.findViewById<TextView>(R.id.welcomescreen_levelnname).text = outer.resources.getString(R.string.level) + " " + outer.level.toString() + " " + snapshot.first()?.get("name_de")
                    } else {
                        outer.findViewById<TextView>(R.id.welcomescreen_levelnname).text = outer.resources.getString(R.string.level) + " " + outer.level.toString() + " " + snapshot.first()?.get("name_en")
                    }
                }
            })
        } else {
            // Without stars nothing below runs, so the name, the picture and the username prompt
            // wait for a snapshot that carries stars.
            return
        }


        val welcome_name = outer.findViewById<TextView>(R.id.welcomescreen_name)
        welcome_name.text = docSnapshot?.get("name").toString()
        try {
            val profilepictureRefName = docSnapshot?.get("profile_picture").toString()
            // profile_picture holds a file name under profile_pictures in the default bucket; the
            // placeholder shows until the image has loaded.
            val profilepicRef = FirebaseStorage.getInstance().reference.child("profile_pictures/" + profilepictureRefName)
            Glide.with(outer)
                    .using(FirebaseImageLoader())
                    .load(profilepicRef)
                    .placeholder(outer.resources.getDrawable(R.mipmap.unknown_user_whitebg))
                    .dontAnimate()
                    .into(outer.findViewById<CircleImageView>(R.id.profile_image))

        } catch (e: StorageException) {
            // Storage failures are also shown to the user as a long toast, while an
            // IllegalArgumentException is only logged.
            e.printStackTrace()
            Toast.makeText(outer.applicationContext, "ERROR WHILE FETCHING PROFILE PICTURE: " + e.toString(), Toast.LENGTH_LONG).show()
        }catch (e: IllegalArgumentException){
            e.printStackTrace()
        }
        if (docSnapshot?.get("username") == null) {
            // Snapshots served from the local cache are skipped so a stale copy cannot open the
            // prompt, and dialogShown keeps later snapshots from opening a second one while this
            // activity lives.
            if (!docSnapshot!!.getMetadata().isFromCache() && !outer.dialogShown) {
                outer.dialogShown = true
                //DIALOG showing a custom layout
                val dialog = Dialog(outer, R.style.PauseDialog)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                // Not cancelable, so the only way out is a successful username write, which
                // dismisses it.
                dialog.setCancelable(false)
                dialog.setContentView(R.layout.dialog_set_username)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                dialog.window!!.setGravity(Gravity.CENTER)

                dialog.show()

                val confirmButton = dialog.findViewById<FancyButton>(R.id.btn_confirmAdd)
                confirmButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Disabled at once to block a second tap while the lookup and write run;
                        // every path that ends without dismissing the dialog turns it back on.
                        confirmButton.isClickable = false
                        //check if there is somebody with this name
                        val editname = dialog.findViewById<EditText>(R.id.input_namePlayer_setu)
                        // An empty name is rejected without touching the database.
                        if (editname.getText().toString().length > 0) {
                            val usersRef = outer.db.collection("users")
                            // Looks for any user document whose username equals the typed text
                            // exactly, so the match is case-sensitive.
                            usersRef.whereEqualTo("username", dialog.findViewById<EditText>(R.id.input_namePlayer_setu).text.toString()).get().addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                                override fun onSuccess(matches: QuerySnapshot) {
                                    if (matches.isEmpty()) {
                                        //nobody found with that name, update
                                        val userRef = outer.db.collection("users").document(outer.mAuth.uid.toString())
                                        // The document is keyed by the auth uid and only its
                                        // username field is written; the dialog closes when the
                                        // write succeeds.
                                        userRef.update("username", dialog.findViewById<EditText>(R.id.input_namePlayer_setu).text.toString()).addOnSuccessListener(object : OnSuccessListener<Void> {
                                            override fun onSuccess(aVoid: Void?) {
                                                dialog.dismiss()
                                            }
                                        }).addOnFailureListener(object : OnFailureListener {
                                            override fun onFailure(e: Exception) {
                                                confirmButton.isClickable = true
                                            }
                                        })
                                    } else {
                                        //somebody found
                                        Toast.makeText(outer.applicationContext, outer.resources.getString(R.string.usernameinuse), Toast.LENGTH_LONG).show()
                                        // The name is taken, so the user sees the in-use message
                                        // and can edit and retry.
                                        confirmButton.isClickable = true
                                    }
                                }
                            }).addOnFailureListener(object : OnFailureListener {
                                override fun onFailure(e: Exception) {
                                    // A failed lookup only re-enables the button, with no message,
                                    // so the user can tap again.
                                    confirmButton.isClickable = true
                                }
                            })
                        } else {
                            confirmButton.isClickable = true
                        }
                    }
                })
            }

        }

    }
}
