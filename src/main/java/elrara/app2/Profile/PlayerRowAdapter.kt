package elrara.app2.Profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.bumptech.glide.Glide
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.storage.FirebaseStorage

import de.hdodenhof.circleimageview.CircleImageView

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.R

class PlayerRowAdapter(private val mContext: Context, private val playerList: MutableList<PlayerRow>) : RecyclerView.Adapter<PlayerRowAdapter.MyViewHolder>() {
    /**
     * Starts below zero so the row at position 0 still fades in on first bind.
     */
    private var lastPosition = -1

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.textPlayersName)
        var level: TextView = view.findViewById(R.id.textPlayersLevel)
        var profileImg: CircleImageView = view.findViewById(R.id.playerRowProfileimage)
        var gradient: CircleImageView = view.findViewById(R.id.playerRowProfileGradient)
        var button: FancyButton = view.findViewById(R.id.btn_remove)


    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_player, parent, false)
        return MyViewHolder(itemView)
    }


    /**
     * Holders are recycled, so every view state set here is set in each branch that can reach it.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        //Size of the gradient bitmap
        val realsize = 528
        val player = playerList[position]
        if (!player.nonAccountPlayer) {
            holder.name.text = player.name
            // Shows the level label, one space, the level, three spaces, then level_name.
            holder.level.text = mContext.resources.getString(R.string.level) + " " + player.level + "   " + player.level_name


            /**Generate Player Circle Gradient**/
            //Set gradient to Bitmap
            //Color depends on the player's level
            val mLinearGradient: LinearGradient = when {
                // Branches are checked top down, so 30 and above never reach the lower cases;
                // negative levels fall to the last colors.
                player.level >= 30 -> LinearGradient(0F, 0F, 0F, 400F, Color.parseColor("#f6416c"), Color.parseColor("#fff5b7"), Shader.TileMode.CLAMP)
                player.level >= 15 -> LinearGradient(0F, 0F, 0F, 400F, Color.parseColor("#3f328d"), Color.parseColor("#7863fe"), Shader.TileMode.CLAMP)
                // The gradient spans y 0 to 400 while the bitmap is 528 tall, so CLAMP fills rows
                // 400 to 527 with the end color.
                player.level >= 0 -> LinearGradient(0F, 0F, 0F, 400F, Color.parseColor("#5efce8"), Color.parseColor("#736efe"), Shader.TileMode.CLAMP)
                else -> LinearGradient(0F, 0F, 0F, 400F, Color.parseColor("#8c1bab"), Color.parseColor("#f660a1"), Shader.TileMode.CLAMP)

            }
            //Set dithering for player canvas
            val mPaint = Paint()
            mPaint.isDither = true
            mPaint.shader = mLinearGradient

            //Set size of player canvas
            val mBitmap = Bitmap.createBitmap(realsize, realsize, Bitmap.Config.ARGB_8888)
            //Create new canvas independent from view
            val mCanvas = Canvas(mBitmap)
            //Draw new canvas
            mCanvas.drawRect(RectF(0F, 0F, realsize.toFloat(), realsize.toFloat()), mPaint)

            //Set final Bitmap as View to player
            holder.gradient.setImageBitmap(mBitmap)

            //Show Button If Removable
            if (player.removable){
                // Both branches set visibility because a recycled holder would otherwise keep the
                // previous row's button state.
                holder.button.visibility=View.VISIBLE
            }
            else{
                holder.button.visibility=View.GONE

        }
            /**Player Profile Picture**/
            //Load Image
            val profilepicRef = FirebaseStorage.getInstance().reference.child("profile_pictures/" + player.profile_picture)
            Glide.with(holder.itemView.context).using(FirebaseImageLoader()).load(profilepicRef).placeholder(mContext.resources.getDrawable(R.mipmap.unknown_user_whitebg)).dontAnimate().into(holder.profileImg)

            setAnimation(holder.itemView, position)
            // Runs after the normal setup, so its text, image and gradient replace the ones just
            // set; the later Glide load into the same view takes the earlier one's place.
            if(player.invitePending){
                holder.level.text = mContext.resources.getString(R.string.waitingforresponse)
                Glide.with(holder.itemView.context).load(R.mipmap.dots_colored_whitebg).dontTransform().into(holder.profileImg)
                val mLinearGradient = LinearGradient(0f, 0f, 0f, 400f, Color.parseColor("#ee9ae5"), Color.parseColor("#5961f9"), Shader.TileMode.CLAMP)
                //Set dithering for player canvas
                val mPaint = Paint()
                mPaint.isDither = true
                mPaint.shader = mLinearGradient

                //Set size of player canvas
                val mBitmap = Bitmap.createBitmap(realsize, realsize, Bitmap.Config.ARGB_8888)
                //Create new canvas independent from view
                val mCanvas = Canvas(mBitmap)
                //Draw new canvas
                mCanvas.drawRect(RectF(0F, 0F, realsize.toFloat(), realsize.toFloat()), mPaint)

                //Set final Bitmap as View to player
                holder.gradient.setImageBitmap(mBitmap)


            }
        } else {

            holder.name.text = player.name
            // Rows without an account show fixed text instead of a level.
            holder.level.text = mContext.resources.getString(R.string.anewsoul)

            /**Generate Gradient**/
            val mLinearGradient: LinearGradient = LinearGradient(0F, 0F, 0F, 400F, Color.parseColor("#f761a1"), Color.parseColor("#8c1bab"), Shader.TileMode.CLAMP)
            //Set dithering for player canvas
            val mPaint = Paint()
            mPaint.isDither = true
            mPaint.shader = mLinearGradient

            //Set size of player canvas
            val mBitmap = Bitmap.createBitmap(realsize, realsize, Bitmap.Config.ARGB_8888)
            //Create new canvas independent from view
            val mCanvas = Canvas(mBitmap)
            //Draw new canvas
            mCanvas.drawRect(RectF(0F, 0F, realsize.toFloat(), realsize.toFloat()), mPaint)

            //Set final Bitmap as View
            holder.gradient.setImageBitmap(mBitmap)

            if (player.removable){
                holder.button.visibility=View.VISIBLE
            }
            else{
                holder.button.visibility=View.GONE

            }

            /**Profile Picture**/
            //Load Image

            Glide.with(holder.itemView.context).load(R.mipmap.unknown_user_whitebg).dontTransform().into(holder.profileImg)

            setAnimation(holder.itemView, position)
        }

        holder.button.setOnClickListener {
            // The row's player is looked up at click time, as an earlier removal shifts the
            // bind-time position until the rows are bound again; a second tap finds it gone.
            val position = playerList.indexOf(player)
            if (position == -1) return@setOnClickListener
            playerList.removeAt(position)
            notifyItemRemoved(position)
            notifyDataSetChanged()
        }
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // Only rows further down than any already shown fade in, so scrolling back up replays
        // nothing; lastPosition never goes down, even after removal.
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    override fun getItemCount(): Int {
        return playerList.size
    }
}
