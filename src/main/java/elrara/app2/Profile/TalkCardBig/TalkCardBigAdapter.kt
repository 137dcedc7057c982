/*
 * Fills each row of a RecyclerView with one TalkCardBig: the talk's title, up to three avatars in
 * a top row with a "+N" badge for the rest, and up to seven list slots. Each slot pairs an avatar
 * and a level-coloured ring with a star count and a bar scaled against the largest count.
 * onCreateViewHolder inflates row_talk_card_big and MyViewHolder looks up every view once;
 * onBindViewHolder then reads talkList[position] and writes into those views. Bar widths are
 * computed in runnables posted to the holder's barHandler 750 ms after binding, and avatars load
 * through Glide from Firebase Storage or fall back to a bundled placeholder. Because holders are
 * recycled, each bind resets plusNumber, cancels pending bar runnables and sets the visibility of
 * slots 3 to 7 again.
 */
package elrara.app2.Profile.TalkCardBig

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator

import com.bumptech.glide.Glide
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import de.hdodenhof.circleimageview.CircleImageView

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.R

/**
 * talkList is read only by position and size; mContext is the context every Glide request in
 * onBindViewHolder is bound to.
 */
class TalkCardBigAdapter(private val mContext: Context, private val talkList: List<TalkCardBig>): RecyclerView.Adapter<TalkCardBigAdapter.MyViewHolder>() {

    /**
     * Holds all card views, looked up once per inflated row. plusNumber is per holder and is reset
     * on every bind; the bar runnables posted to barHandler are cancelled on every bind.
     */
    inner class MyViewHolder(view: View): RecyclerView.ViewHolder(view) {

        /**
         * Count of stars_added entries past the third, written into the "+N" badge as text.
         */
        var plusNumber: Int = 0
        val barHandler = Handler()
        /**
         * Receives talk_title on every bind.
         */
        var name: TextView = view.findViewById(R.id.textView8)
        /**
         * The Pos views form the top row of up to three avatars; each avatar view has a paired
         * gradient view that receives the same level-coloured bitmap as the matching list slot.
         */
        var profileImgPos1: CircleImageView = view.findViewById(R.id.profile_image_pos1)
        var profileGradientPos1: CircleImageView = view.findViewById(R.id.gradientpb_pos1)
        var profileImgPos2: CircleImageView = view.findViewById(R.id.profile_image_pos2)
        var profileGradientPos2: CircleImageView = view.findViewById(R.id.gradientpb_pos2)
        var profileImgPos3: CircleImageView = view.findViewById(R.id.profile_image_pos3)
        var profileGradientPos3: CircleImageView = view.findViewById(R.id.gradientpb_pos3)
        /**
         * The circle and the "+N" text are always shown or hidden together.
         */
        var profileImgPlusCounterCircle: CircleImageView = view.findViewById(R.id.pb_plus_pos0)
        var profileImgsPlusCounter: TextView = view.findViewById(R.id.playerImgsCounter)
        /**
         * Slots List1 to List7 each hold an avatar, a gradient view, a star count and a foreground
         * bar; slots 3 to 7 also have a star icon and are the only slots whose visibility is
         * changed on bind.
         */
        var profileImgList1: CircleImageView = view.findViewById(R.id.profile_image_list1)
        var profileGradientList1: CircleImageView = view.findViewById(R.id.gradientpb_list1)
        var starsPlusCounterList1: TextView = view.findViewById(R.id.pluscounter_list1)
        /**
         * Foreground bars get their width animated and their gradient background set by the
         * delayed runnable in onBindViewHolder.
         */
        var starsPlusBarList1: FancyButton = view.findViewById(R.id.foregroundbar_list1)
        var profileImgList2: CircleImageView = view.findViewById(R.id.profile_image_list2)
        var profileGradientList2: CircleImageView = view.findViewById(R.id.gradientpb_list2)
        var starsPlusCounterList2: TextView = view.findViewById(R.id.pluscounter_list2)
        var starsPlusBarList2: FancyButton = view.findViewById(R.id.foregroundbar_list2)
        var profileImgList3: CircleImageView = view.findViewById(R.id.profile_image_list3)
        var profileGradientList3: CircleImageView = view.findViewById(R.id.gradientpb_list3)
        var starsPlusCounterList3: TextView = view.findViewById(R.id.pluscounter_list3)
        var starsPlusCounterImgList3: ImageView = view.findViewById(R.id.pluscounterStarimg_list3)
        var starsPlusBarList3: FancyButton = view.findViewById(R.id.foregroundbar_list3)
        var profileImgList4: CircleImageView = view.findViewById(R.id.profile_image_list4)
        var profileGradientList4: CircleImageView = view.findViewById(R.id.gradientpb_list4)
        var starsPlusCounterList4: TextView = view.findViewById(R.id.pluscounter_list4)
        var starsPlusCounterImgList4: ImageView = view.findViewById(R.id.pluscounterStarimg_list4)
        var starsPlusBarList4: FancyButton = view.findViewById(R.id.foregroundbar_list4)
        var profileImgList5: CircleImageView = view.findViewById(R.id.profile_image_list5)
        var profileGradientList5: CircleImageView = view.findViewById(R.id.gradientpb_list5)
        var starsPlusCounterList5: TextView = view.findViewById(R.id.pluscounter_list5)
        var starsPlusCounterImgList5: ImageView = view.findViewById(R.id.pluscounterStarimg_list5)
        var starsPlusBarList5: FancyButton = view.findViewById(R.id.foregroundbar_list5)
        var profileImgList6: CircleImageView = view.findViewById(R.id.profile_image_list6)
        var profileGradientList6: CircleImageView = view.findViewById(R.id.gradientpb_list6)
        var starsPlusCounterList6: TextView = view.findViewById(R.id.pluscounter_list6)
        var starsPlusCounterImgList6: ImageView = view.findViewById(R.id.pluscounterStarimg_list6)
        var starsPlusBarList6: FancyButton = view.findViewById(R.id.foregroundbar_list6)
        var profileImgList7: CircleImageView = view.findViewById(R.id.profile_image_list7)
        var profileGradientList7: CircleImageView = view.findViewById(R.id.gradientpb_list7)
        var starsPlusCounterList7: TextView = view.findViewById(R.id.pluscounter_list7)
        var starsPlusCounterImgList7: ImageView = view.findViewById(R.id.pluscounterStarimg_list7)
        var starsPlusBarList7: FancyButton = view.findViewById(R.id.foregroundbar_list7)
        /**
         * Background bars are never resized; their laid-out width is the full scale against which
         * each foreground bar's width is computed.
         */
        var starsPlusBarBackgroundBarList1: FancyButton = view.findViewById(R.id.backgroundbar_list1)
        var starsPlusBarBackgroundBarList2: FancyButton = view.findViewById(R.id.backgroundbar_list2)
        var starsPlusBarBackgroundBarList3: FancyButton = view.findViewById(R.id.backgroundbar_list3)
        var starsPlusBarBackgroundBarList4: FancyButton = view.findViewById(R.id.backgroundbar_list4)
        var starsPlusBarBackgroundBarList5: FancyButton = view.findViewById(R.id.backgroundbar_list5)
        var starsPlusBarBackgroundBarList6: FancyButton = view.findViewById(R.id.backgroundbar_list6)
        var starsPlusBarBackgroundBarList7: FancyButton = view.findViewById(R.id.backgroundbar_list7)

    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; passing parent still
     * gives the inflated root layout params from that parent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_talk_card_big, parent, false)

        return MyViewHolder(itemView)
    }

    /**
     * One row per TalkCardBig, so position in onBindViewHolder indexes talkList directly.
     */
    override fun getItemCount(): Int {
        return talkList.size
    }

    /**
     * The lint suppression covers the "+" + plusNumber text built for the badge.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // These locals are reassigned by the when blocks for each index from 0 to 6 and read only
        // under an index <= 6 guard, so they are never read before assignment; for larger indexes
        // no branch matches and they keep their earlier views.
        lateinit var starsPlusCounter: TextView
        lateinit var starsPlusBar: FancyButton
        lateinit var starsPlusBarBackgroundBar: FancyButton
        // profilePicturePos and profileGradientPos are assigned only for indexes 0 to 2 and read
        // only under a pic.index <= 2 guard.
        lateinit var profilePicturesList: CircleImageView
        lateinit var profileGradientList: CircleImageView
        lateinit var profilePicturePos: CircleImageView
        lateinit var profileGradientPos: CircleImageView


        // Both stars_added and profile_pictures of this talk are dereferenced with !!, so a null
        // list throws NullPointerException during the bind.
        val talk = talkList[position]
        // A runnable still pending from this holder's previous bind would size these bars with
        // that talk's data.
        holder.barHandler.removeCallbacksAndMessages(null)

        holder.name.text = talk.talk_title     //single talk name

        //loop to add all players with their bar length
        for (index in talk.stars_added!!.indices) {
            // Maps the entry index to the views of list slot index + 1.
            when (index) {
                0 -> {
                    starsPlusCounter = holder.starsPlusCounterList1
                    starsPlusBar = holder.starsPlusBarList1
                    starsPlusBarBackgroundBar = holder.starsPlusBarBackgroundBarList1
                }
                1 -> {
                    starsPlusCounter = holder.starsPlusCounterList2
                    starsPlusBar = holder.starsPlusBarList2
                    starsPlusBarBackgroundBar = holder.starsPlusBarBackgroundBarList2
                }
                2 -> {
                    starsPlusCounter = holder.starsPlusCounterList3
                    starsPlusBar = holder.starsPlusBarList3
                    starsPlusBarBackgroundBar = holder.starsPlusBarBackgroundBarList3
                }
                3 -> {
                    starsPlusCounter = holder.starsPlusCounterList4
                    starsPlusBar = holder.starsPlusBarList4
                    starsPlusBarBackgroundBar = holder.starsPlusBarBackgroundBarList4
                }
                4 -> {
                    starsPlusCounter = holder.starsPlusCounterList5
                    starsPlusBar = holder.starsPlusBarList5
                    starsPlusBarBackgroundBar = holder.starsPlusBarBackgroundBarList5
                }
                5 -> {
                    starsPlusCounter = holder.starsPlusCounterList6
                    starsPlusBar = holder.starsPlusBarList6
                    starsPlusBarBackgroundBar = holder.starsPlusBarBackgroundBarList6
                }
                6 -> {
                    starsPlusCounter = holder.starsPlusCounterList7
                    starsPlusBar = holder.starsPlusBarList7
                    starsPlusBarBackgroundBar = holder.starsPlusBarBackgroundBarList7
                }
            }

            // Entries from the eighth on get no counter or bar, but they still count towards the
            // "+N" badge below.
            if (index <= 6) {
                starsPlusCounter.text = talk.stars_added!![index].toString()
                // Copying into vals pins the views for this index: Kotlin closures capture local
                // vars by reference, so a runnable reading the lateinit locals would see whatever
                // the last loop pass assigned.
                val foregroundBar = starsPlusBar
                val backgroundBar = starsPlusBarBackgroundBar

                //progressbar
                var barWidth: Float
                // The width is read inside this delayed runnable, not at bind time, because a view
                // reports a width of 0 until it has been laid out, which would give every bar a
                // length of 0. The holder's Handler uses the main thread's looper, so the runnable
                // runs on that same thread after 750 ms, unless the holder is bound again first.
                holder.barHandler.postDelayed(object : Runnable {
                    override fun run() {
                        // Scale: this entry over 1.2 times the largest entry, times the background
                        // width, truncated. Example: width 600, entry 5, max 10 gives 600 * 5 / 12
                        // = 250; the largest entry gets 500, so no bar fills its background. max()
                        // is never null here because the runnable exists only for a non-empty
                        // list; when all entries are 0 the ratio is NaN and NaN.toInt() is 0.
                        barWidth =
                            (backgroundBar.width * (talk.stars_added!![index].toFloat() / (talk.stars_added!!.max()!!.toDouble() * 1.2).toFloat())).toInt()
                                .toFloat()


                        // INVISIBLE, not GONE, keeps the bar's place in the layout.
                        if (barWidth.toInt() == 0)
                            foregroundBar.visibility = View.INVISIBLE
                        else
                            foregroundBar.visibility = View.VISIBLE

                        // Each branch targets the same view as foregroundBar for that index,
                        // picked by the index captured when the runnable was posted.
                        when (index) {
                            0 -> {
                                // Animates the bar's layout width to barWidth over 1000 ms.
                                AdditiveAnimator()
                                    .setDuration(1000)
                                    .target(holder.starsPlusBarList1)
                                    .width(barWidth.toInt())
                                    .start()
                                // A fresh left-to-right two-colour drawable; the eight cornerRadii
                                // values are the x and y radius for each of the four corners,
                                // giving 30 px rounded ends.
                                var gd = GradientDrawable(
                                    GradientDrawable.Orientation.LEFT_RIGHT,
                                    intArrayOf(Color.parseColor("#3f328d"), Color.parseColor("#7863fe"))
                                )
                                gd.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
                                holder.starsPlusBarList1.background = gd
                            }
                            1 -> {
                                AdditiveAnimator()
                                    .setDuration(1000)
                                    .target(holder.starsPlusBarList2)
                                    .width(barWidth.toInt())
                                    .start()
                                var gd = GradientDrawable(
                                    GradientDrawable.Orientation.LEFT_RIGHT,
                                    intArrayOf(Color.parseColor("#3f328d"), Color.parseColor("#7863fe"))
                                )
                                gd.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
                                holder.starsPlusBarList2.background = gd
                            }
                            2 -> {
                                AdditiveAnimator()
                                    .setDuration(1000)
                                    .target(holder.starsPlusBarList3)
                                    .width(barWidth.toInt())
                                    .start()
                                var gd = GradientDrawable(
                                    GradientDrawable.Orientation.LEFT_RIGHT,
                                    intArrayOf(Color.parseColor("#3f328d"), Color.parseColor("#7863fe"))
                                )
                                gd.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
                                holder.starsPlusBarList3.background = gd
                            }
                            3 -> {
                                AdditiveAnimator()
                                    .setDuration(1000)
                                    .target(holder.starsPlusBarList4)
                                    .width(barWidth.toInt())
                                    .start()
                                var gd = GradientDrawable(
                                    GradientDrawable.Orientation.LEFT_RIGHT,
                                    intArrayOf(Color.parseColor("#3f328d"), Color.parseColor("#7863fe"))
                                )
                                gd.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
                                holder.starsPlusBarList4.background = gd
                            }
                            4 -> {
                                AdditiveAnimator()
                                    .setDuration(1000)
                                    .target(holder.starsPlusBarList5)
                                    .width(barWidth.toInt())
                                    .start()
                                var gd = GradientDrawable(
                                    GradientDrawable.Orientation.LEFT_RIGHT,
                                    intArrayOf(Color.parseColor("#3f328d"), Color.parseColor("#7863fe"))
                                )
                                gd.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
                                holder.starsPlusBarList5.background = gd
                            }
                            5 -> {
                                AdditiveAnimator()
                                    .setDuration(1000)
                                    .target(holder.starsPlusBarList6)
                                    .width(barWidth.toInt())
                                    .start()
                                var gd = GradientDrawable(
                                    GradientDrawable.Orientation.LEFT_RIGHT,
                                    intArrayOf(Color.parseColor("#3f328d"), Color.parseColor("#7863fe"))
                                )
                                gd.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
                                holder.starsPlusBarList6.background = gd
                            }
                            // Same animation and drawable as the other branches, for slot 7.
                            6 -> {
                                AdditiveAnimator()
                                    .setDuration(1000)
                                    .target(holder.starsPlusBarList7)
                                    .width(barWidth.toInt())
                                    .start()
                                var gd = GradientDrawable(
                                    GradientDrawable.Orientation.LEFT_RIGHT,
                                    intArrayOf(Color.parseColor("#3f328d"), Color.parseColor("#7863fe"))
                                )
                                gd.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
                                holder.starsPlusBarList7.background = gd
                            }
                        }

                    }
                }, 750)

            }
        }

        //count players beyond the first three
        holder.plusNumber = 0

        // Counts entries with index above 2, so plusNumber ends at size - 3. Example: five entries
        // give indexes 3 and 4, so the badge reads "+2".
        for (index in talk.stars_added!!.indices) {
            if (index > 2)
                holder.plusNumber++

            if (holder.plusNumber > 0)
                // Rewritten on each pass once the count is positive, so the last pass leaves the
                // final count; with three or fewer entries the text is not updated and the badge
                // is hidden below.
                holder.profileImgsPlusCounter.text = "+" + holder.plusNumber

            // With three or fewer entries the last index is at most 2, so the "+N" badge and its
            // circle are hidden; with more they are shown.
            if ((index == talk.stars_added!!.size-1) && (index <= 2)) {
                holder.profileImgsPlusCounter.visibility = View.GONE
                holder.profileImgPlusCounterCircle.visibility = View.GONE
            } else if (index == talk.stars_added!!.size-1) {
                holder.profileImgsPlusCounter.visibility = View.VISIBLE
                holder.profileImgPlusCounterCircle.visibility = View.VISIBLE
            }
        }

        //add profile images
        for (pic in talk.profile_pictures!!.withIndex()) {
            when (pic.index) {
                0 -> {
                    profilePicturesList = holder.profileImgList1
                    profilePicturePos = holder.profileImgPos1
                    profileGradientList = holder.profileGradientList1
                    profileGradientPos = holder.profileGradientPos1
                }
                1 -> {
                    profilePicturesList = holder.profileImgList2
                    profilePicturePos = holder.profileImgPos2
                    profileGradientList = holder.profileGradientList2
                    profileGradientPos = holder.profileGradientPos2
                }
                2 -> {
                    profilePicturesList = holder.profileImgList3
                    profilePicturePos = holder.profileImgPos3
                    profileGradientList = holder.profileGradientList3
                    profileGradientPos = holder.profileGradientPos3
                }
                3 -> {
                    profilePicturesList = holder.profileImgList4
                    profileGradientList = holder.profileGradientList4
                }
                4 -> {
                    profilePicturesList = holder.profileImgList5
                    profileGradientList = holder.profileGradientList5
                }
                5 -> {
                    profilePicturesList = holder.profileImgList6
                    profileGradientList = holder.profileGradientList6
                }
                6 -> {
                    profilePicturesList = holder.profileImgList7
                    profileGradientList = holder.profileGradientList7
                }
            }            //Show profile images

            // Each shown picture gets either the bundled placeholder or a Firebase Storage image,
            // and in both cases a 528 x 528 gradient bitmap for its ring.
            if (pic.index <= 6) {
                // An entry counts as missing when it is empty or contains the substring "null"
                // anywhere in it.
                if ((talk.profile_pictures!![pic.index].isEmpty()) || (talk.profile_pictures!![pic.index].contains("null"))) {
                    // Calling into() on a view replaces any earlier Glide request for that view,
                    // so a recycled row does not later receive the previous talk's image.
                    Glide.with(mContext)
                        .load(R.mipmap.unknown_user_whitebg)
                        .dontTransform()
                        .into(profilePicturesList)

                    if (pic.index <= 2) {
                        Glide.with(mContext)
                            .load(R.mipmap.unknown_user_whitebg)
                            .dontTransform()
                            .into(profilePicturePos)
                    }


                    // Vertical gradient from y = 0 to y = 400; with CLAMP, rows 400 to 528 of the
                    // bitmap are filled with the end colour.
                    val gradient = LinearGradient(
                        0f, 0f, 0f, 400f,
                        Color.parseColor("#f761a1"), Color.parseColor("#8c1bab"), Shader.TileMode.CLAMP
                    )
                    val paint = Paint()
                    paint.isDither = true
                    paint.setShader(gradient)
                    // ARGB_8888 uses 4 bytes per pixel, so each bitmap takes 528 * 528 * 4 =
                    // 1,115,136 bytes, built anew for each shown picture on every bind.
                    val bitmap = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    canvas.drawRect(RectF(0f, 0f, 528f, 528f), paint)
                    // For the first three pictures the same bitmap object is shared by the list
                    // ring and the top-row ring.
                    profileGradientList.setImageBitmap(bitmap)
                    if (pic.index <= 2)
                        profileGradientPos.setImageBitmap(bitmap)
                } else {
                    // The picture entry is used as a file name under profile_pictures/ in the
                    // default storage bucket.
                    val reference = FirebaseStorage.getInstance().getReference()
                    val storageRef = reference.child("profile_pictures/"+talk.profile_pictures!![pic.index])


                    // FirebaseImageLoader is what lets Glide take a StorageReference as its load
                    // source.
                    Glide.with(mContext)
                        .using<StorageReference>(FirebaseImageLoader())
                        .load(storageRef)
                        .into(profilePicturesList)

                    if (pic.index <= 2) {
                        Glide.with(mContext)
                            .using<StorageReference>(FirebaseImageLoader())
                            .load(storageRef)
                            .into(profilePicturePos)
                    }
                    // Thresholds are tried from the top, so the first match wins. Example: level
                    // 20 fails >= 30 and matches >= 15, getting the same two colours as the bars;
                    // only negative levels reach else.
                    val gradient: LinearGradient
                    when {
                        // levels must be non-null and hold an entry at every index up to the last
                        // shown picture, or this lookup throws.
                        talk.levels!![pic.index] >= 30 -> {
                            gradient = LinearGradient(
                                0f, 0f, 0f, 400f,
                                Color.parseColor("#f6416c"), Color.parseColor("#fff5b7"), Shader.TileMode.CLAMP
                            )
                        }
                        talk.levels!![pic.index] >= 15 -> {
                            gradient = LinearGradient(
                                0f, 0f, 0f, 400f,
                                Color.parseColor("#3f328d"), Color.parseColor("#7863fe"), Shader.TileMode.CLAMP
                            )
                        }
                        talk.levels!![pic.index] >= 0 -> {
                            gradient = LinearGradient(
                                0f, 0f, 0f, 400f,
                                Color.parseColor("#5efce8"), Color.parseColor("#736efe"), Shader.TileMode.CLAMP
                            )
                        }
                        else -> {
                            gradient = LinearGradient(
                                0f, 0f, 0f, 400f,
                                Color.parseColor("#8c1bab"), Color.parseColor("#f660a1"), Shader.TileMode.CLAMP
                            )
                        }
                    }

                    // Same 528 x 528 bitmap construction as the placeholder branch, with the
                    // level-based gradient.
                    val paint = Paint()
                    paint.isDither = true
                    paint.setShader(gradient)
                    val bitmap = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    canvas.drawRect(RectF(0f, 0f, 528f, 528f), paint)
                    profileGradientList.setImageBitmap(bitmap)
                    if (pic.index <= 2) {
                        profileGradientPos.setImageBitmap(bitmap)
                    }

                }

            }



            //manage position of player images
            if ((talk.profile_pictures!!.size-1 <= 1)) {
                holder.profileImgList3.visibility = View.GONE
                holder.profileGradientList3.visibility = View.GONE
                holder.profileImgPos3.visibility = View.GONE
                holder.profileGradientPos3.visibility = View.GONE
                holder.starsPlusCounterList3.visibility = View.GONE
                holder.starsPlusBarList3.visibility = View.GONE
                holder.starsPlusCounterImgList3.visibility = View.GONE
                holder.starsPlusBarBackgroundBarList3.visibility = View.GONE
            }
            else {
                holder.profileImgList3.visibility = View.VISIBLE
                holder.profileGradientList3.visibility = View.VISIBLE
                holder.profileImgPos3.visibility = View.VISIBLE
                holder.profileGradientPos3.visibility = View.VISIBLE
                holder.starsPlusCounterList3.visibility = View.VISIBLE
                // The bar runnables posted earlier run 750 ms later, after these settings, so the
                // visibility they give a foreground bar is the one that remains.
                holder.starsPlusBarList3.visibility = View.VISIBLE
                holder.starsPlusCounterImgList3.visibility = View.VISIBLE
                holder.starsPlusBarBackgroundBarList3.visibility = View.VISIBLE
            }

            // Slot 4 is hidden for three pictures or fewer.
            if (talk.profile_pictures!!.size-1 <= 2) {
                holder.profileImgList4.visibility = View.GONE
                holder.profileGradientList4.visibility = View.GONE
                holder.starsPlusCounterList4.visibility = View.GONE
                holder.starsPlusBarList4.visibility = View.GONE
                holder.starsPlusCounterImgList4.visibility = View.GONE
                holder.starsPlusBarBackgroundBarList4.visibility = View.GONE
            }
            else {
                holder.profileImgList4.visibility = View.VISIBLE
                holder.profileGradientList4.visibility = View.VISIBLE
                holder.starsPlusCounterList4.visibility = View.VISIBLE
                holder.starsPlusBarList4.visibility = View.VISIBLE
                holder.starsPlusCounterImgList4.visibility = View.VISIBLE
                holder.starsPlusBarBackgroundBarList4.visibility = View.VISIBLE
            }

            // Slot 5 is hidden for four pictures or fewer.
            if (talk.profile_pictures!!.size-1 <= 3) {
                holder.profileImgList5.visibility = View.GONE
                holder.profileGradientList5.visibility = View.GONE
                holder.starsPlusCounterList5.visibility = View.GONE
                holder.starsPlusBarList5.visibility = View.GONE
                holder.starsPlusCounterImgList5.visibility = View.GONE
                holder.starsPlusBarBackgroundBarList5.visibility = View.GONE
            }
            else {
                holder.profileImgList5.visibility = View.VISIBLE
                holder.profileGradientList5.visibility = View.VISIBLE
                holder.starsPlusCounterList5.visibility = View.VISIBLE
                holder.starsPlusBarList5.visibility = View.VISIBLE
                holder.starsPlusCounterImgList5.visibility = View.VISIBLE
                holder.starsPlusBarBackgroundBarList5.visibility = View.VISIBLE
            }

            // Slot 6 is hidden for five pictures or fewer.
            if (talk.profile_pictures!!.size-1 <= 4) {
                holder.profileImgList6.visibility = View.GONE
                holder.profileGradientList6.visibility = View.GONE
                holder.starsPlusCounterList6.visibility = View.GONE
                holder.starsPlusBarList6.visibility = View.GONE
                holder.starsPlusCounterImgList6.visibility = View.GONE
                holder.starsPlusBarBackgroundBarList6.visibility = View.GONE
            }
            else {
                holder.profileImgList6.visibility = View.VISIBLE
                holder.profileGradientList6.visibility = View.VISIBLE
                holder.starsPlusCounterList6.visibility = View.VISIBLE
                holder.starsPlusBarList6.visibility = View.VISIBLE
                holder.starsPlusCounterImgList6.visibility = View.VISIBLE
                holder.starsPlusBarBackgroundBarList6.visibility = View.VISIBLE
            }

            // Slot 7 is hidden for six pictures or fewer, so it shows only when all seven slots
            // are filled.
            if (talk.profile_pictures!!.size-1 <= 5) {
                holder.profileImgList7.visibility = View.GONE
                holder.profileGradientList7.visibility = View.GONE
                holder.starsPlusCounterList7.visibility = View.GONE
                holder.starsPlusBarList7.visibility = View.GONE
                holder.starsPlusCounterImgList7.visibility = View.GONE
                holder.starsPlusBarBackgroundBarList7.visibility = View.GONE
            }
            else {
                holder.profileImgList7.visibility = View.VISIBLE
                holder.profileGradientList7.visibility = View.VISIBLE
                holder.starsPlusCounterList7.visibility = View.VISIBLE
                holder.starsPlusBarList7.visibility = View.VISIBLE
                holder.starsPlusCounterImgList7.visibility = View.VISIBLE
                holder.starsPlusBarBackgroundBarList7.visibility = View.VISIBLE
            }

        }

    }

}
