/*
 * Fills the results dialog after it is shown: run scales each star score against the top score
 * plus headroom, animates each bar's width and fades in its counter, loads the profile picture or
 * draws a placeholder gradient, and attaches level queries whose snapshot listeners may replace
 * that gradient. Rows are bound by fixed view ids per index, and all row data comes from lists on
 * the game activity read by that same index. The listener registrations are kept in the activity's
 * registrations list. Last, the done button gets a listener holding this handler.
 */
package elrara.app2.Game

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator

import com.bumptech.glide.Glide
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException

import de.hdodenhof.circleimageview.CircleImageView

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.R

/**
 * Fills up to seven result rows in the results dialog, one per entry of starsGotArray, each with a
 * bar, a profile picture and a star count.
 */
internal class ResultsDialogHandler(val owner: ShowResultsClickListener, val dialog: Dialog) : Runnable {
    /**
     * For each shown row i, starsGotArray, pbArray and starsArray are all read at index i, so the
     * latter two need at least as many entries as there are shown rows.
     */
    override fun run() {
        // max()!! throws when starsGotArray is empty, so at least one entry is required.
        val maxValue: Long = owner.activity.starsGotArray.max()!!
        // Adds a fifth of the top score as headroom using integer division, so the top bar never
        // quite fills: max 10 gives 12 and a top bar at 10/12. When max is below 5 the headroom is
        // 0 and the top bar fills fully.
        val maxBarValue: Long = (maxValue + (maxValue / 5))
        // The row-one lookups give these vars their non-null view types before the loop; the when
        // then rebinds all six on every pass, index 0 included.
        var backgroundBar = dialog.findViewById<FancyButton>(R.id.backgroundbar_list1)
        var foregroundBar = dialog.findViewById<FancyButton>(R.id.foregroundbar_list1)
        // profileGradient and profilePicture are separate views: the picture gets the photo or
        // placeholder, while the gradient view gets the drawn bitmap or images set by the snapshot
        // listeners.
        var profileGradient = dialog.findViewById<CircleImageView>(R.id.gradientpb_list1)
        var profilePicture = dialog.findViewById<CircleImageView>(R.id.profile_image_list1)
        // starCounter and starImg always get the same visibility and the same fade, so they act as
        // one counter.
        var starCounter = dialog.findViewById<TextView>(R.id.pluscounter_list1)
        // These six vars are reassigned for each row, and all later steps in a pass use only them,
        // never the ids.
        var starImg = dialog.findViewById<ImageView>(R.id.starCounterImg1)

        // Index i maps to views suffixed i+1; entries past index 6 are never shown.
        for (i in 0..6) {
            // Each branch binds one row's six views; a further row would need its own branch, its
            // own layout ids and a wider range.
            when (i) {
                // Index 0 rebinds the same row-one views looked up before the loop.
                0 -> {
                    backgroundBar = dialog.findViewById<FancyButton>(R.id.backgroundbar_list1)
                    foregroundBar = dialog.findViewById<FancyButton>(R.id.foregroundbar_list1)
                    profileGradient = dialog.findViewById<CircleImageView>(R.id.gradientpb_list1)
                    profilePicture = dialog.findViewById<CircleImageView>(R.id.profile_image_list1)
                    starCounter = dialog.findViewById<TextView>(R.id.pluscounter_list1)
                    starImg = dialog.findViewById<ImageView>(R.id.starCounterImg1)
                }
                1 -> {
                    backgroundBar = dialog.findViewById<FancyButton>(R.id.backgroundbar_list2)
                    foregroundBar = dialog.findViewById<FancyButton>(R.id.foregroundbar_list2)
                    profileGradient = dialog.findViewById<CircleImageView>(R.id.gradientpb_list2)
                    profilePicture = dialog.findViewById<CircleImageView>(R.id.profile_image_list2)
                    starCounter = dialog.findViewById<TextView>(R.id.pluscounter_list2)
                    starImg = dialog.findViewById<ImageView>(R.id.starCounterImg2)
                }
                2 -> {
                    backgroundBar = dialog.findViewById<FancyButton>(R.id.backgroundbar_list3)
                    foregroundBar = dialog.findViewById<FancyButton>(R.id.foregroundbar_list3)
                    profileGradient = dialog.findViewById<CircleImageView>(R.id.gradientpb_list3)
                    profilePicture = dialog.findViewById<CircleImageView>(R.id.profile_image_list3)
                    starCounter = dialog.findViewById<TextView>(R.id.pluscounter_list3)
                    starImg = dialog.findViewById<ImageView>(R.id.starCounterImg3)
                }
                3 -> {
                    backgroundBar = dialog.findViewById<FancyButton>(R.id.backgroundbar_list4)
                    foregroundBar = dialog.findViewById<FancyButton>(R.id.foregroundbar_list4)
                    profileGradient = dialog.findViewById<CircleImageView>(R.id.gradientpb_list4)
                    profilePicture = dialog.findViewById<CircleImageView>(R.id.profile_image_list4)
                    starCounter = dialog.findViewById<TextView>(R.id.pluscounter_list4)
                    starImg = dialog.findViewById<ImageView>(R.id.starCounterImg4)
                }
                4 -> {
                    backgroundBar = dialog.findViewById<FancyButton>(R.id.backgroundbar_list5)
                    foregroundBar = dialog.findViewById<FancyButton>(R.id.foregroundbar_list5)
                    profileGradient = dialog.findViewById<CircleImageView>(R.id.gradientpb_list5)
                    profilePicture = dialog.findViewById<CircleImageView>(R.id.profile_image_list5)
                    starCounter = dialog.findViewById<TextView>(R.id.pluscounter_list5)
                    starImg = dialog.findViewById<ImageView>(R.id.starCounterImg5)
                }
                5 -> {
                    backgroundBar = dialog.findViewById<FancyButton>(R.id.backgroundbar_list6)
                    foregroundBar = dialog.findViewById<FancyButton>(R.id.foregroundbar_list6)
                    profileGradient = dialog.findViewById<CircleImageView>(R.id.gradientpb_list6)
                    profilePicture = dialog.findViewById<CircleImageView>(R.id.profile_image_list6)
                    starCounter = dialog.findViewById<TextView>(R.id.pluscounter_list6)
                    starImg = dialog.findViewById<ImageView>(R.id.starCounterImg6)
                }
                6 -> {
                    backgroundBar = dialog.findViewById<FancyButton>(R.id.backgroundbar_list7)
                    foregroundBar = dialog.findViewById<FancyButton>(R.id.foregroundbar_list7)
                    profileGradient = dialog.findViewById<CircleImageView>(R.id.gradientpb_list7)
                    profilePicture = dialog.findViewById<CircleImageView>(R.id.profile_image_list7)
                    starCounter = dialog.findViewById<TextView>(R.id.pluscounter_list7)
                    starImg = dialog.findViewById<ImageView>(R.id.starCounterImg7)
                }
            }
            // Rows without an entry are set to GONE so they take no space.
            if (!(owner.activity.starsGotArray.size > i)) {
                // With three scores, rows 4 to 7 have every view hidden, not just the bar, so no
                // stray picture or counter remains.
                backgroundBar.visibility = View.GONE
                foregroundBar.visibility = View.GONE
                profileGradient.visibility = View.GONE
                profilePicture.visibility = View.GONE
                starCounter.visibility = View.GONE
                starImg.visibility = View.GONE
            } else {
                // Visibility is set in both branches, so a row's state never rests on what the
                // layout declared.
                backgroundBar.visibility = View.VISIBLE
                foregroundBar.visibility = View.VISIBLE
                profileGradient.visibility = View.VISIBLE
                profilePicture.visibility = View.VISIBLE
                starCounter.visibility = View.VISIBLE
                starImg.visibility = View.VISIBLE
                //Get Bar Length in screen pixels
                val barLength = backgroundBar.width
                //Fraction of the full bar (based on points)
                val barFraction = owner.activity.starsGotArray.get(i).toFloat() / maxBarValue
                // With a 600 px bar, 10 stars and maxBarValue 12, the target width is 500 px. If
                // every score is 0, 0/0 gives NaN, which toInt() turns into 0.
                val barWidth = (barLength * barFraction).toInt()

                //If level didn't get success = no points
                if (barWidth == 0) {
                    // INVISIBLE rather than GONE keeps the row's layout space.
                    foregroundBar.visibility = View.INVISIBLE
                }
                //Animate ProgressBar Width
                val lpp = foregroundBar.getLayoutParams()
                // Starts at 1 px so the animation visibly grows the bar from almost nothing.
                lpp.width = 1
                // The 1 px params are applied before the animator is built, so the grow begins
                // from that width.
                foregroundBar.setLayoutParams(lpp)
                // The bar grows for 3000 ms after a 1000 ms delay; a barWidth of 0 still animates,
                // on the invisible bar.
                AdditiveAnimator()
                        .setDuration(3000)
                        .target(foregroundBar)
                        .width(barWidth)
                        .setStartDelay(1000)
                        .start()
                // The counter stays hidden until the bar is nearly done: the bar runs from 1000 to
                // 4000 ms and the fade from 3500 to 4250 ms.
                starCounter.alpha = 0f
                // Alpha 0 rather than GONE keeps both views in the layout while unseen, so the row
                // does not shift when they appear.
                starImg.alpha = 0f
                // One animator targets both views in turn, so both share the 750 ms fade and the
                // 3500 ms delay.
                AdditiveAnimator()
                        .setDuration(750)
                        .target(starCounter)
                        .alpha(1f)
                        .target(starImg)
                        .alpha(1f)
                        .setStartDelay(3500)
                        .start()
                // An empty name, or one containing "null", gets the placeholder picture and a
                // drawn gradient ring instead of a storage download.
                if (!owner.activity.pbArray[i].isNotEmpty() || owner.activity.pbArray[i].contains("null")) {
                    // The application context ties the load to the app's lifecycle rather than the
                    // dialog's.
                    Glide.with(owner.activity.applicationContext)
                            .load(R.mipmap.unknown_user_whitebg)
                            .dontTransform()
                            .into(profilePicture)

                    // The gradient spans 400 px of the 528 px bitmap; CLAMP fills the rest with
                    // the end color.
                    val gradient = LinearGradient(0f, 0f, 0f, 400f, Color.parseColor("#f761a1"), Color.parseColor("#8c1bab"), Shader.TileMode.CLAMP)
                    // Dithering softens banding in the two-color ramp.
                    val p = Paint()
                    p.isDither = true
                    p.shader = gradient
                    // At 528 by 528 px and four bytes per pixel, each placeholder row holds a
                    // 1,115,136-byte bitmap.
                    val bitmap = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    // The rectangle covers the whole bitmap, so no pixel stays transparent.
                    val rectF = RectF(0f, 0f, 528f, 528f)
                    canvas.drawRect(rectF, p)
                    // Only placeholder rows get this bitmap; rows with a stored picture keep the
                    // layout's image until a snapshot listener changes it.
                    profileGradient.setImageBitmap(bitmap)
                } else {
                    //PROFILE PICTURE
                    try {
                        // Create a reference to the image file we want to download
                        val storageRef = FirebaseStorage.getInstance().reference.child("profile_pictures/${owner.activity.pbArray[i]}")
                        // Load the image using Glide
                        Glide.with(owner.activity.applicationContext)
                                .using(FirebaseImageLoader())
                                .load(storageRef)
                                .into(profilePicture)
                    } catch (ex: StorageException) {

                    }
                }

                //STAR COUNTER
                //Set Progressbar text counter
                starCounter.text = owner.activity.starsGotArray.get(i).toString()

                //PB DRAWING
                val gd = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.parseColor("#3f328d"), Color.parseColor("#7863fe")))
                // Eight values give x and y radii for all four corners.
                gd.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
                // A fresh drawable per row keeps the bars from sharing one drawable's state; it
                // replaces the layout's background.
                foregroundBar.setBackground(gd)

                //Levels reachable with these stars
                val mFirestore = FirebaseFirestore.getInstance()
                // The listener stays attached until the game screen is destroyed, so it runs again
                // on every later change to matching levels. The query uses starsArray, not
                // starsGotArray.
                owner.activity.registrations.add(mFirestore.collection("levels")
                        .whereLessThanOrEqualTo("stars", owner.activity.starsArray.get(i))
                        .orderBy("stars", Query.Direction.DESCENDING).addSnapshotListener { task, ex ->
                            if (ex != null) {
                                // On error the snapshot is null, so it returns before the !!
                                // below.
                                return@addSnapshotListener
                            }

                            //if there are database entries
                            if (task!!.documentChanges.size != 0) {
                            } else {
                                // When the snapshot has no document changes, this replaces the
                                // gradient set above.
                                profileGradient.setImageResource(R.drawable.gradient_profile2)
                            }
                        })
                // This registration passes snapshots of the same levels query to
                // ProfileGradientListener, along with this row's profileGradient view.
                owner.activity.registrations.add(mFirestore.collection("levels").whereLessThanOrEqualTo("stars", owner.activity.starsArray.get(i)).orderBy("stars", Query.Direction.DESCENDING).addSnapshotListener(ProfileGradientListener(profileGradient)))
            }
        }
        // Bound once, after every row is filled; the listener gets this handler, and through it
        // the dialog and owner.
        dialog.findViewById<FancyButton>(R.id.btn_results_done).setOnClickListener(ResultsDoneClickListener(this))
    }

}
