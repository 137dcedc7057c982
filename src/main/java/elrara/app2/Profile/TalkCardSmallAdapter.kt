/*
 * Binds each TalkCardSmall in a fixed list to a row_talk_card_small row showing a talk title and
 * up to three players. onCreateViewHolder inflates the row, and MyViewHolder looks up every view
 * once. onBindViewHolder then fills the row in passes over the item's lists: star counts with
 * bars, the "+N" counter, and profile pictures with level-coloured rings. Each of the first three
 * players' picture and ring appears twice, once in a top (Pos) row and once in the list row. Bar
 * widths are set by runnables posted on the holder's barHandler 750 ms after binding, so every
 * bind first clears any runnables still pending from the holder's previous item.
 */
package elrara.app2.Profile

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

import com.bumptech.glide.Glide
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.storage.FirebaseStorage

import de.hdodenhof.circleimageview.CircleImageView

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.R

/**
 * mContext is used only as the Glide context. talkList is read by index on each bind, and its size
 * is the item count.
 */
class TalkCardSmallAdapter (private val mContext : Context, private val talkList: List<TalkCardSmall>) : RecyclerView.Adapter<TalkCardSmallAdapter.MyViewHolder>(){
    /**
     * Holds one row's views, found once when the holder is created and reused whenever
     * RecyclerView rebinds the holder to another item. Slots 1 to 3 of the List and Pos views
     * belong to the first three players of an item.
     */
    inner class MyViewHolder( itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Receives the item's talk_title on each bind.
         */
        var name: TextView = itemView.findViewById(R.id.textView8)

        var profileImgPos1: CircleImageView = itemView.findViewById(R.id.profile_image_pos1)
        var profileGradientPos1: CircleImageView = itemView.findViewById(R.id.gradientpb_pos1)

        var profileImgPos2: CircleImageView = itemView.findViewById(R.id.profile_image_pos2)
        var profileGradientPos2: CircleImageView = itemView.findViewById(R.id.gradientpb_pos2)

        var profileImgPos3: CircleImageView = itemView.findViewById(R.id.profile_image_pos3)
        var profileGradientPos3: CircleImageView = itemView.findViewById(R.id.gradientpb_pos3)

        /**
         * Circle behind the "+N" text. Both are shown or hidden together in onBindViewHolder.
         */
        var profileImgPlusCounterCircle: CircleImageView = itemView.findViewById(R.id.pb_plus_pos0)
        var profileImgsPlusCounter: TextView = itemView.findViewById(R.id.playerImgsCounter)

        var profileImgList1: CircleImageView = itemView.findViewById(R.id.profile_image_list1)
        var profileGradientList1: CircleImageView = itemView.findViewById(R.id.gradientpb_list1)
        var starsPlusCounterList1: TextView = itemView.findViewById(R.id.pluscounter_list1)
        var starsPlusBarList1: FancyButton  = itemView.findViewById(R.id.foregroundbar_list1)

        var profileImgList2: CircleImageView = itemView.findViewById(R.id.profile_image_list2)
        var profileGradientList2: CircleImageView = itemView.findViewById(R.id.gradientpb_list2)
        var starsPlusCounterList2: TextView = itemView.findViewById(R.id.pluscounter_list2)
        var starsPlusBarList2: FancyButton  = itemView.findViewById(R.id.foregroundbar_list2)

        var profileImgList3: CircleImageView = itemView.findViewById(R.id.profile_image_list3)
        var profileGradientList3: CircleImageView = itemView.findViewById(R.id.gradientpb_list3)
        var starsPlusCounterList3: TextView = itemView.findViewById(R.id.pluscounter_list3)
        var starsPlusCounterImgList3: ImageView = itemView.findViewById(R.id.pluscounterStarimg_list3)
        var starsPlusBarList3: FancyButton  = itemView.findViewById(R.id.foregroundbar_list3)

        /**
         * Full-length tracks behind the foreground bars. Their measured width is the 100% length
         * that the star bars are scaled against.
         */
        var starsPlusBarBackgroundBarList1 :FancyButton = itemView.findViewById(R.id.backgroundbar_list1)
        var starsPlusBarBackgroundBarList2 :FancyButton =itemView.findViewById(R.id.backgroundbar_list2)
        var starsPlusBarBackgroundBarList3 :FancyButton =itemView.findViewById(R.id.backgroundbar_list3)

        //Handler for the delayed bar animations, cancelled on every bind
        val barHandler = Handler()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Inflating with attachToRoot false lets RecyclerView add the row itself while the
        // parent's layout params still apply.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_talk_card_small, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * Fills a recycled row from talkList[position]. Every view that a previous item could have
     * changed has to be set again here, because RecyclerView reuses holders without resetting
     * their views.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val talkCardSmall = talkList[position]
        //A runnable still pending from the previous bind would size the bars with that item's data
        holder.barHandler.removeCallbacksAndMessages(null)
        holder.name.text = talkCardSmall.talk_title
        //---------------------------PLAYER---------------------------------//
        //Show the plus counters
        //Single variables, so the loop can reassign them
        //instead of needing three loops
        var starptext = holder.starsPlusCounterList1
        var starpbar = holder.starsPlusBarList1
        var starpbarbg = holder.starsPlusBarBackgroundBarList1
        // stars_added must be non-null or the !! throws. Entries past index 2 match no slot and
        // are skipped by the i <= 2 check.
        for (i in talkCardSmall.stars_added!!.indices) {
            when (i) {
                0 -> { starptext = holder.starsPlusCounterList1
                    starpbar = holder.starsPlusBarList1
                    starpbarbg = holder.starsPlusBarBackgroundBarList1}
                1 -> {starptext = holder.starsPlusCounterList2
                    starpbar = holder.starsPlusBarList2
                    starpbarbg = holder.starsPlusBarBackgroundBarList2}
                2 -> {starptext = holder.starsPlusCounterList3
                    starpbar = holder.starsPlusBarList3
                    starpbarbg = holder.starsPlusBarBackgroundBarList3 }
                else -> {
                }
            }
            //Set the bar width in proportion to the stars earned
            if (i <= 2) {
                // The raw count is shown as text right away. Only the bar waits for the delay.
                starptext.text = talkCardSmall.stars_added!![i].toString()

                //This player's bars, kept for the delayed animation
                val foregroundBar = starpbar
                val backgroundBar = starpbarbg

                //Bar animation after a 750 ms delay
                holder.barHandler.postDelayed({
                    // The width is read when the runnable runs, 750 ms after binding, not at bind
                    // time. The lambda captures this pass's i, because a Kotlin for loop gives
                    // each pass its own value.
                    var starBarLength:Int= backgroundBar.getWidth()
                    // Bars are scaled against 1.2 times the largest count, so the top player fills
                    // 5/6 of the track. For example, with a 300 px track and stars [5, 10], the
                    // denominator is 12 and the widths are 300*5/12 = 125 and 300*10/12 = 250. If
                    // every count is 0, 0f/0f is NaN and toInt() gives 0, which hides the bar
                    // below.
                    var barWidth = (starBarLength*(talkCardSmall.stars_added!![i].toFloat()/
                            ((talkCardSmall.stars_added!!.max())!!.toDouble()*1.2).toFloat())).toInt()

                    // A zero width, such as for a player with no stars, hides the foreground bar.
                    // INVISIBLE keeps its space in the layout. Any other width shows it again.
                    if(barWidth == 0){
                        foregroundBar.visibility = View.INVISIBLE
                    }else{
                        foregroundBar.visibility = View.VISIBLE
                    }
                    when (i) {
                        0 -> {
                            // This is the same bar as foregroundBar for this index. It grows to
                            // barWidth over 1000 ms and gets a rounded left-to-right gradient.
                            AdditiveAnimator().setDuration(1000).target(holder.starsPlusBarList1).width(barWidth).start()
                            val gd = GradientDrawable(
                                GradientDrawable.Orientation.LEFT_RIGHT,
                                intArrayOf(Color.parseColor("#3f328d"), Color.parseColor("#7863fe")))
                            // Eight values give the x and y radius for each of the four corners,
                            // 30 px each.
                            gd.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
                            holder.starsPlusBarList1.background = gd
                        }
                        1 -> {AdditiveAnimator().setDuration(1000).target(holder.starsPlusBarList2).width(barWidth).start()
                            val gd = GradientDrawable(
                                GradientDrawable.Orientation.LEFT_RIGHT,
                                intArrayOf(Color.parseColor("#3f328d"), Color.parseColor("#7863fe")))
                            gd.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
                            holder.starsPlusBarList2.background = gd}
                        2 -> {AdditiveAnimator().setDuration(1000).target(holder.starsPlusBarList3).width(barWidth).start()
                            val gd = GradientDrawable(
                                GradientDrawable.Orientation.LEFT_RIGHT,
                                intArrayOf(Color.parseColor("#3f328d"), Color.parseColor("#7863fe")))
                            gd.cornerRadii = floatArrayOf(30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
                            holder.starsPlusBarList3.background = gd}
                        else -> {
                        }
                    }
                }, 750)
            }
        }

        var profileText = holder.profileImgsPlusCounter
        // Only indices above 2 write the text, each time with the same value. For example, five
        // entries give "+2". With three or fewer entries no pass writes it, so it keeps the
        // previous item's text, and the next loop hides it.
        for (i in talkCardSmall.stars_added!!.indices){

            //Number of players beyond the three shown
            if (i >2){
                profileText.text = "+"+(talkCardSmall.stars_added!!.size-3).toString()
            }
        }

        //Hide or show the plus counter
        for (i in talkCardSmall.stars_added!!.indices){
            // Only the last index does anything here. The "+N" counter and its circle are hidden
            // when there are one to three entries and shown when there are more. An empty list
            // leaves them unchanged.
            if(i == talkCardSmall.stars_added!!.size-1){
                if (i<=2){
                    // Three or fewer entries mean there are no extra players, so there is no "+N"
                    // badge.
                    holder.profileImgsPlusCounter.visibility = View.GONE
                    holder.profileImgPlusCounterCircle.visibility = View.GONE
                }else{
                    holder.profileImgsPlusCounter.visibility = View.VISIBLE
                    holder.profileImgPlusCounterCircle.visibility = View.VISIBLE
                }

            }
        }


        //----------------Variables for showing the players' pictures-----------
        var circleImageView = holder.profileImgList1

        //The player's picture in the top (Pos) row
        var circleImageViewPos=  holder.profileImgPos1
        //The player's gradient in the top (Pos) row
        var circleImageViewGradientPos=  holder.profileGradientPos1

        var circleImageViewGradient  = holder.profileGradientList1

        // profile_pictures must be non-null. Only indices 0 to 2 are drawn. Later entries only
        // re-run the slot 3 visibility check at the end of each pass.
        for (i in talkCardSmall.profile_pictures!!.indices){
            when (i) {
                0 -> {circleImageView = holder.profileImgList1
                    circleImageViewGradient = holder.profileGradientList1
                    circleImageViewPos = holder.profileImgPos1
                    circleImageViewGradientPos = holder.profileGradientPos1
                }
                1 -> {circleImageView = holder.profileImgList2
                    circleImageViewGradient = holder.profileGradientList2
                    circleImageViewPos = holder.profileImgPos2
                    circleImageViewGradientPos = holder.profileGradientPos2
                }
                2 -> {circleImageView = holder.profileImgList3
                    circleImageViewGradient = holder.profileGradientList3
                    circleImageViewPos =  holder.profileImgPos3
                    circleImageViewGradientPos = holder.profileGradientPos3
                }
                else -> {
                }
            }

            if(i <= 2){
                // An empty name, or one containing the text null, falls through to the placeholder
                // image and its fixed gradient.
                if(talkCardSmall.profile_pictures!![i].length != 0 && !talkCardSmall.profile_pictures!![i].contains("null")) {

                    //Load the profile picture from Firebase Storage
                    val storage = FirebaseStorage.getInstance()
                    // Pictures are looked up under profile_pictures/ by name. The same reference
                    // is loaded into both the list view and the top-row view.
                    val pathReferencePlayer = storage.reference.child("profile_pictures/" + talkCardSmall.profile_pictures!![i])
                    Glide.with(mContext).using(FirebaseImageLoader()).load(pathReferencePlayer).into(circleImageView)
                    Glide.with(mContext).using(FirebaseImageLoader()).load(pathReferencePlayer).into(circleImageViewPos)

                    // levels must have an entry at every index used here, or the lookup throws.
                    // The ranges are 30 and up, 15 to 29, 0 to 14, and negative, each with its own
                    // colour pair. For example, a level of 20 picks the second pair.
                    val shader :LinearGradient
                    if (talkCardSmall.levels!![i] >= 30){
                        shader  = LinearGradient(
                            0f, 0f,
                            0f, 400f,
                            Color.parseColor("#f6416c"),
                            Color.parseColor("#fff5b7"),
                            Shader.TileMode.CLAMP)
                    }else if(talkCardSmall.levels!![i] >= 15){
                        shader  = LinearGradient(
                            0f, 0f,
                            0f, 400f,
                            Color.parseColor("#3f328d"),
                            Color.parseColor("#7863fe"),
                            Shader.TileMode.CLAMP)
                    }else if(talkCardSmall.levels!![i] >= 0){
                        shader  = LinearGradient(
                            0f, 0f,
                            0f, 400f,
                            Color.parseColor("#5efce8"),
                            Color.parseColor("#736efe"),
                            Shader.TileMode.CLAMP)
                    }else{
                        shader  = LinearGradient(
                            0f, 0f,
                            0f, 400f,
                            Color.parseColor("#8c1bab"),
                            Color.parseColor("#f660a1"),
                            Shader.TileMode.CLAMP)
                    }

                    val b =  Paint()
                    b.isDither = true
                    b.shader = shader

                    // The shader fills a 528 px square. The gradient runs down the first 400 px,
                    // and CLAMP keeps the end colour below that. One bitmap is shared by the list
                    // ring view and the top-row ring view.
                    val bitmap = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
                    val c = Canvas(bitmap)
                    val r = RectF(0f, 0f, 528f, 528f)
                    c.drawRect(r, b)

                    circleImageViewGradient.setImageBitmap(bitmap)
                    circleImageViewGradientPos.setImageBitmap(bitmap)
                }else{
                    // dontTransform keeps Glide from applying its own transformation to the
                    // placeholder resource.
                    Glide.with(mContext).load(R.mipmap.unknown_user_whitebg).dontTransform().into(circleImageView)
                    Glide.with(mContext).load(R.mipmap.unknown_user_whitebg).dontTransform().into(circleImageViewPos)
                    // The placeholder ring uses a fixed colour pair, so levels is not read for
                    // this index.
                    var shader  = LinearGradient(
                        0f, 0f,
                        0f, 400f,
                        Color.parseColor("#f761a1"),
                        Color.parseColor("#8c1bab"),
                        Shader.TileMode.CLAMP)
                    val b =  Paint()
                    b.isDither = true
                    b.shader = shader

                    val bitmap = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
                    val c = Canvas(bitmap)
                    val r = RectF(0f, 0f, 528f, 528f)
                    c.drawRect(r, b)
                    circleImageViewGradient.setImageBitmap(bitmap)
                    circleImageViewGradientPos.setImageBitmap(bitmap)

                }
            }
            // Two or fewer pictures hide every view of the third slot. Three or more show them
            // again, undoing a hide left over from a recycled row. This runs on every pass with
            // the same result, so an empty list leaves slot 3 as the last bind set it. The delayed
            // bar runnable can still hide the third foreground bar afterwards if its width works
            // out to 0.
            if(talkCardSmall.profile_pictures!!.size-1 <= 1){
                holder.profileImgList3.visibility = View.INVISIBLE
                holder.profileGradientList3.visibility = View.INVISIBLE
                holder.profileImgPos3.visibility = View.INVISIBLE
                holder.profileGradientPos3.visibility = View.INVISIBLE

                holder.starsPlusCounterList3.visibility = View.INVISIBLE
                holder.starsPlusBarList3.visibility = View.INVISIBLE
                holder.starsPlusCounterImgList3.visibility = View.INVISIBLE

                holder.starsPlusBarBackgroundBarList3.visibility = View.INVISIBLE
            }else{
                holder.profileImgList3.visibility = View.VISIBLE
                holder.profileGradientList3.visibility = View.VISIBLE
                holder.profileImgPos3.visibility = View.VISIBLE
                holder.profileGradientPos3.visibility = View.VISIBLE

                holder.starsPlusCounterList3.visibility = View.VISIBLE
                holder.starsPlusBarList3.visibility = View.VISIBLE
                holder.starsPlusCounterImgList3.visibility = View.VISIBLE

                holder.starsPlusBarBackgroundBarList3.visibility = View.VISIBLE
            }
        }
    }

    override fun getItemCount(): Int {
        // There is one row per talk in talkList.
        return talkList.size
    }
}
