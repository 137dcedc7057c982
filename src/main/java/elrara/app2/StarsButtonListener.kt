/*
 * Opens a full-screen stars dialog from WelcomeActivity and fills it from the activity's `stars`
 * and `level`. Two snapshot listeners keep it current, and both are removed when the dialog is
 * dismissed. The gift button runs a chain of asynchronous calls: it stamps `got_gift` with the
 * current time, reads the user's document, adds 1000 to `stars` and writes the total back. Only
 * after that write succeeds does it update the ticker, the progress bar and the countdown text. A
 * shared `Ref.LongRef` passes the next level's star threshold from the level listener into that
 * chain, which uses it to decide on a level up. The shop button opens ShopActivity.
 */
package elrara.app2

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.robinhood.ticker.TickerUtils
import com.robinhood.ticker.TickerView
import kotlin.jvm.internal.Ref
import mehdi.sakout.fancybuttons.FancyButton
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

internal class StarsButtonListener(val activity: WelcomeActivity) : View.OnClickListener {
    /**
     * A new dialog is built on every click, so each tap adds its own listeners, and those last
     * only until that dialog is dismissed.
     */
    override fun onClick(v: View) {
        val dialog = Dialog(activity, R.style.PauseDialog)
        // `requestWindowFeature` has to come before `setContentView`; Android rejects window
        // features once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_stars)
        // The transparent background and MATCH_PARENT layout let the dialog layout's own drawing
        // fill the whole screen.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.show()

        val dialogButton = dialog.findViewById<FancyButton>(R.id.btn_closestars)
        // Closing through this button fires the dismiss listener set further down, which detaches
        // both snapshot listeners.
        dialogButton.setOnClickListener(DismissDialogListener(dialog))
        dialog.findViewById<TickerView>(R.id.tickerView).setTextColor(Color.parseColor("#5c5590"))

        // Each change in the count rolls over 750 ms, and OvershootInterpolator makes the digits
        // go slightly past their target before settling.
        dialog.findViewById<TickerView>(R.id.tickerView).setAnimationDuration(750L)
        dialog.findViewById<TickerView>(R.id.tickerView).setAnimationInterpolator(OvershootInterpolator())

        dialog.findViewById<TickerView>(R.id.tickerView).setGravity(Gravity.START)
        // The ticker animates digits only when the number character list is set.
        dialog.findViewById<TickerView>(R.id.tickerView).setCharacterLists(TickerUtils.provideNumberList())
        // Watches the `users` document keyed by the current uid. The registration is kept so that
        // it can be removed on dismiss.
        val giftTimerRegistration = activity .db.collection("users").document(activity .mAuth.uid.toString())
            .addSnapshotListener (GiftTimerListener(this, dialog))
        // The starting count comes from the activity's cached `stars`, so it is shown before any
        // snapshot arrives.
        dialog.findViewById<TickerView>(R.id.tickerView).text = activity .stars .toString()
        // Shows the level after the cached one: if `level` is 4, the text reads "Level 5".
        dialog.findViewById<TextView>(R.id.textView13).text = "Level " + (activity .level!!+1)

        // Filled in by the level snapshot listener
        val starsToNextLevel = Ref.LongRef()
        // Listens to the `levels` document whose id is `level + 1`. It shares `starsToNextLevel`
        // with the gift chain below, and that value stays 0 until the listener fills it in.
        val progressRegistration = activity .db.collection("levels").document((activity .level!!+1).toString()).addSnapshotListener (StarsProgressListener(this, dialog, starsToNextLevel))
        // Removing both registrations stops updates aimed at a dialog that is no longer shown.
        dialog.setOnDismissListener { giftTimerRegistration.remove(); progressRegistration.remove() }

        // Picks the bar's fill by level band: 0–14, 15–29 and 30 or more. The final `else` is
        // reached only when `level` is negative.
        if (activity .level!! in 0..14){
            val shape = GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                intArrayOf(Color.parseColor("#5efce8"), Color.parseColor("#736efe")))
            // The eight values are x/y radius pairs for the four corners, so every corner is
            // rounded by 30 px.
            shape.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
            dialog.findViewById<FancyButton>(R.id.foregroundbar_list1).background = shape
        } else if (activity .level!! in 15..29){
            val shape = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#7367f0"), Color.parseColor("#7367f0")))
            shape.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
            dialog.findViewById<FancyButton>(R.id.foregroundbar_list1).background = shape
        } else if (activity .level!! >= 30){
            val shape = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#f6416c"), Color.parseColor("#fff5b7")))
            shape.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
            dialog.findViewById<FancyButton>(R.id.foregroundbar_list1).background = shape
        } else{
            val shape = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#8c1bab"), Color.parseColor("#f660a1")))
            shape.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
            dialog.findViewById<FancyButton>(R.id.foregroundbar_list1).background = shape
        }

        // Despite its id, this is the gift button.
        val giftButton = dialog.findViewById<FancyButton>(R.id.btn_editprofile)
        giftButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                // Disabled at once, so a second tap can't claim the gift again while this one is written
                v.isClickable = false
                // Set Last Got Gift at to now
                activity .db.collection("users").document(activity .mAuth.uid!!).update("got_gift",Timestamp.now())
                    .addOnSuccessListener (
                        object : OnSuccessListener<Void?> {
                            // Runs only after `got_gift` is saved. The document is then read again
                            // to get the current `stars` before adding to it.
                            override fun onSuccess(result: Void?) {
                                activity .db.collection("users")
                                    .document(activity .mAuth.uid!!)
                                    .get()
                                    .addOnSuccessListener (
                                        object : OnSuccessListener<DocumentSnapshot?> {
                                            override fun onSuccess(snapshot: DocumentSnapshot?) {
                                                // The stored field is read as a Long, and the
                                                // 1000-star gift is added to it.
                                                var newStars = snapshot?.get("stars") as Long
                                                newStars+=1000
                                                activity .db.collection("users").document(activity .mAuth.uid!!).update("stars",newStars)
                                                    .addOnSuccessListener (object: OnSuccessListener<Void?>{
                                                        // The UI changes only after the new star count is
                                                        // written, so the screen never shows a total the
                                                        // document lacks.
                                                        override fun onSuccess(result: Void?){
                                                            Log.d("success","yeye")
                                                            // The ticker rolls from the old number to the new
                                                            // one using the animation set up earlier.
                                                            dialog.findViewById<TickerView>(R.id.tickerView).text = newStars.toString()

                                                            //Calculate and animation level bar
                                                            val barLength= dialog.findViewById<FancyButton>(R.id.backgroundbar_list1).width
                                                            // Gives how far the new total lies between the last
                                                            // level's threshold and the next one. For example,
                                                            // with `starsFromLastLevel` 2000, a next threshold
                                                            // of 5000 and 3500 stars, it is (3500 − 2000) /
                                                            // (5000 − 2000) = 0.5. On a 600 px bar that makes
                                                            // `calcLength` 300.
                                                            val progressFraction= (newStars-activity .starsFromLastLevel)/(starsToNextLevel.element.toFloat()-activity .starsFromLastLevel)
                                                            var calcLength= (barLength*progressFraction).toLong()
                                                            // Level up once the stars reach the next level's threshold (0 while it is unknown)
                                                            if (starsToNextLevel.element > 0 && newStars >= starsToNextLevel.element){
                                                                // On a level up the bar shrinks to 1 px, starting
                                                                // progress toward the new level from empty.
                                                                calcLength =1
                                                                //Confetti for Level Up
                                                                dialog.findViewById<KonfettiView>(R.id.viewKonfetti).build()
                                                                    .addColors(activity.resources.getColor(R.color.dk_green), activity.resources.getColor(R.color.dk_cyan), activity.resources.getColor(R.color.lt_yellow), activity.resources.getColor(
                                                                        R.color.dk_red
                                                                    ), activity.resources.getColor(R.color.lt_orange))
                                                                    .setDirection(0.0, 359.0)
                                                                    .setSpeed(1f, 8f)
                                                                    .setFadeOutEnabled(true)
                                                                    .setTimeToLive(4000L)
                                                                    .addShapes(Shape.CIRCLE)
                                                                    .addSizes(Size(12), Size(16, 600f))
                                                                    .setPosition(dialog.findViewById<KonfettiView>(R.id.viewKonfetti).getX() + dialog.findViewById<KonfettiView>(R.id.viewKonfetti).getWidth() / 1.9f, dialog.findViewById<KonfettiView>(R.id.viewKonfetti).getY() + dialog.findViewById<KonfettiView>(R.id.viewKonfetti).getHeight() / 4)
                                                                    .burst(100)
                                                                //Show the new level: activity.level may not hold it yet, so it is looked up by the new stars
                                                                activity .db.collection("levels").whereLessThanOrEqualTo("stars", newStars).orderBy("stars", Query.Direction.DESCENDING).get().addOnSuccessListener { levels ->
                                                                    val newLevel = levels.first().get("id") as Long
                                                                    // The query takes the level with the highest `stars`
                                                                    // threshold not above the new total. With thresholds
                                                                    // 0, 1000 and 3000 and 3500 stars, it returns the
                                                                    // 3000 document. Its `id` plus one is then shown,
                                                                    // like the label set when the dialog opened.
                                                                    dialog.findViewById<TextView>(R.id.textView13).text = "Level " + (newLevel+1)
                                                                    // Attaches StarsTextListener to the document of the
                                                                    // level after the one just found. This registration
                                                                    // is not kept or removed on dismiss.
                                                                    activity .db.collection("levels").document((newLevel + 1).toString()).addSnapshotListener (StarsTextListener(dialog))
                                                                }
                                                            }


                                                            // Animates the foreground bar's width to
                                                            // `calcLength` over 500 ms. That is either the
                                                            // computed fraction of the background bar or 1 px
                                                            // after a level up.
                                                            AdditiveAnimator().setDuration(500L).target(dialog.findViewById<View>(R.id.foregroundbar_list1)).width(calcLength.toInt()).start()

                                                            //Change Time since last got_gift
                                                            dialog.findViewById<TextView>(R.id.textView3).setTextColor(Color.parseColor("#c2bfd5"))
                                                            // Since the gift was just claimed, the countdown
                                                            // text is reset to the full 24 hours.
                                                            dialog.findViewById<TextView>(R.id.textView3).text = activity.resources.getString(R.string.nextgiftin) + " 24 " + activity.resources.getString(R.string.hours)

                                                            //disable button
                                                            dialog.findViewById<FancyButton>(R.id.btn_editprofile).isClickable = false

                                                        }
                                                    }).addOnFailureListener(object: OnFailureListener{
                                                        // Failures of the `stars` write are only logged. The
                                                        // button stays unclickable and the dialog keeps its
                                                        // old values.
                                                        override fun onFailure(ite: Exception) {
                                                            Log.e("error", ite.toString())
                                                        }

                                                    })
                                            }

                                        })
                            }

                        })
            }


        })

        // Starts ShopActivity on top without dismissing this dialog, so its snapshot listeners
        // stay attached.
        dialog.findViewById<FancyButton>(R.id.btn_gotoshop).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(activity, ShopActivity::class.java)
                activity.startActivity(intent)
            }
        })
    }

}
