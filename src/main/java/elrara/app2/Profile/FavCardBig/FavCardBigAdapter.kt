/*
 * Binds a caller-supplied mutable list of FavCardBig into row_fav_card_big rows. Each row's
 * background, icon and label come from the card's numeric type. The like button deletes the card's
 * document under users/<uid>/liked in Firestore. Once that succeeds, it removes the card from the
 * same list object the caller passed in and animates the removal. The share button draws the row
 * into a bitmap, saves it as a PNG in the app cache, and offers it to other apps through a
 * FileProvider uri and a chooser.
 */
package elrara.app2.Profile.FavCardBig

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.R

/**
 * cardList is not copied: removals made by the like handler change the caller's list directly.
 */
class FavCardBigAdapter(private val mContext: Context, private val cardList: MutableList<FavCardBig>) : RecyclerView.Adapter<FavCardBigAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var contentDesc: TextView = view.findViewById(R.id.card_game_textTaskDesc)
        var contentContent: TextView = view.findViewById(R.id.card_game_textTaskContent)
        var typeImg: ImageView = view.findViewById(R.id.imageView5)
        var bgImg: ImageView = view.findViewById(R.id.card_game_bgImg)
        var likeBtn: FancyButton = view.findViewById(R.id.game_card_btnLike)
        var shareButton: FancyButton = view.findViewById(R.id.game_card_btnShare)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_fav_card_big, parent, false)

        return MyViewHolder(itemView)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val card = cardList[position]
        holder.contentContent.text = card.content
        // Only types 1, 2 and 3 set the background, icon and label. Any other value leaves these
        // three views showing whatever the recycled holder last displayed.
        when (card.type.toString()) {
            "1" -> {
                holder.bgImg.setImageBitmap(BitmapFactory.decodeResource(mContext.resources,
                        R.mipmap.purple_card_bg_new))
                // The label joins two string resources and the level with spaces. For level 2 this
                // reads "<question> <placeholder> 2".
                holder.contentDesc.text = mContext.resources.getString(R.string.question) + " " + mContext.resources.getString(R.string.favCardsTypePlaceholder) + " " + card.level.toString()
                holder.typeImg.setImageResource(R.mipmap.chat_white)
            }
            "2" -> {
                holder.bgImg.setImageBitmap(BitmapFactory.decodeResource(mContext.resources,
                        R.mipmap.orange_card_bg_new))
                holder.contentDesc.text = mContext.resources.getString(R.string.task) + " " + mContext.resources.getString(R.string.favCardsTypePlaceholder) + " " + card.level.toString()
                holder.typeImg.setImageResource(R.mipmap.flame_white)
            }
            "3" -> {
                holder.bgImg.setImageBitmap(BitmapFactory.decodeResource(mContext.resources,
                        R.mipmap.blue_card_background))
                holder.contentDesc.text = mContext.resources.getString(R.string.quote) + " " + mContext.resources.getString(R.string.favCardsTypePlaceholder) + " " + card.level.toString()
                holder.typeImg.setImageResource(R.mipmap.graduation_white)
            }
        }

        holder.likeBtn.setOnClickListener {
            val db = FirebaseFirestore.getInstance()
            val mAuth = FirebaseAuth.getInstance()
            // The uid!! throws if no user is signed in. The delete targets
            // users/{uid}/liked/{card.id}, the document the card was built from.
            db.collection("users").document(mAuth.uid!!).collection("liked").document(card.id).delete().addOnSuccessListener {
                // the bound position is stale once earlier rows were removed
                val index = cardList.indexOf(card)
                // If two taps both succeed, the second indexOf returns -1. This check keeps
                // removeAt and notifyItemRemoved from running for a card that is already gone.
                if (index >= 0) {
                    cardList.removeAt(index)
                    notifyItemRemoved(index)
                }
            }
        }

        holder.shareButton.setOnClickListener {
            // The capture is the whole row as currently drawn, including its buttons.
            shareImage(loadBitmapFromView(holder.itemView))
        }

    }

    override fun getItemCount(): Int {
        return cardList.size
    }

    fun loadBitmapFromView(v: View): Bitmap {
        // createBitmap throws if the view's width or height is zero, as it is before layout.
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Lays the view out again at its current bounds so draw renders into the bitmap's 0,0
        // origin.
        v.layout(v.left, v.top, v.right, v.bottom)
        v.draw(c)
        return b
    }

    fun shareImage(bitmap: Bitmap) {
        try {
            val cachePath = File(mContext.cacheDir, "images")
            cachePath.mkdirs() // don't forget to make the directory
            // Every share overwrites the same images/image.png file.
            val stream = FileOutputStream(cachePath.path + "/image.png")
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val imagePath = File(mContext.cacheDir, "images")
        val newFile = File(imagePath, "image.png")
        val contentUri = FileProvider.getUriForFile(mContext, "elrara.app2.fileprovider", newFile)

        if (contentUri != null) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, mContext.contentResolver.getType(contentUri))
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            // Intent.setType clears the data uri set two lines up. The image therefore reaches the
            // receiver only through EXTRA_STREAM, typed image/png.
            shareIntent.type = "image/png"
            mContext.startActivity(Intent.createChooser(shareIntent, mContext.resources.getString(R.string.chooseanapp)))
        }

    }
}
