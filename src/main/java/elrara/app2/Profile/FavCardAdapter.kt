/*
 * Shows the user's liked cards in a RecyclerView, styling each by its numeric type with a
 * background, a type icon and a label built from string resources and the card's level. The like
 * button deletes the card's document from the signed-in user's "liked" subcollection in Firestore.
 * Once that succeeds, it removes the card from the caller-owned mutable list and notifies the
 * adapter. The share button renders the row view into a bitmap, writes it as a PNG into the app
 * cache, exposes it through a FileProvider URI and opens a share chooser.
 */
package elrara.app2.Profile

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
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

class FavCardAdapter(private val mContext: Context, internal val cardList: MutableList<FavCard>) :
    RecyclerView.Adapter<FavCardAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_fav_card, parent, false)

        return MyViewHolder(itemView)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val card = cardList[position]
        holder.contentContent.text = card.content

        // The type is matched as text; a value other than 1, 2 or 3 matches no branch, so
        // background, label and icon are not set in this bind.
        when (card.type.toString()) {
            "1" -> {
                holder.bgImg.setImageBitmap(
                    BitmapFactory.decodeResource(
                        mContext.resources,
                        R.mipmap.purple_card_bg_new
                    )
                )
                // The label joins the type word, the placeholder text and the level with single
                // spaces, so level 3 gives "<question> <placeholder> 3".
                holder.contentDesc.text = mContext.resources.getString(R.string.question) +
                        " " + mContext.resources.getString(R.string.favCardsTypePlaceholder) +" "+ card.level.toString()
                holder.typeImg.setImageResource(R.mipmap.chat_white)
            }

            "2" -> {
                holder.bgImg.setImageBitmap(
                    BitmapFactory.decodeResource(
                        mContext.resources,
                        R.mipmap.orange_card_bg_new
                    )
                )
                holder.contentDesc.text = mContext.resources.getString(R.string.task) +
                                           " " + mContext.resources.getString(R.string.favCardsTypePlaceholder) + " " + card.level.toString()
                holder.typeImg.setImageResource(R.mipmap.flame_white)
            }

            "3" -> {
                holder.bgImg.setImageBitmap(
                    BitmapFactory.decodeResource(
                        mContext.resources,
                        R.mipmap.blue_card_background
                    )
                )
                holder.contentDesc.text = mContext.resources.getString(R.string.quote) +
                        " " + mContext.resources.getString(R.string.favCardsTypePlaceholder) +" "+ card.level.toString()
                holder.typeImg.setImageResource(R.mipmap.graduation_white)
            }
        }

        holder.likeBtn.setOnClickListener {

            val fs = FirebaseFirestore.getInstance()
            // The uid is force-unwrapped below, so a tap with no signed-in user throws.
            val auth: FirebaseAuth = FirebaseAuth.getInstance()

            val usersCollection = fs.collection("users")

            // The document path is users/{uid}/liked/{card.id}, and the list changes only in the
            // success listener, so a failed delete leaves the card shown.
            usersCollection.document(auth.uid!!).collection("liked").document(card.id).delete()
                .addOnSuccessListener {
                    // positions shift after earlier removals, so look the card up again
                    val index = cardList.indexOf(card)
                    // FavCard is a plain class, so indexOf matches by reference; -1 means this
                    // object is already gone from the list, for example after a second successful
                    // tap.
                    if (index != -1) {
                        cardList.removeAt(index)
                        notifyItemRemoved(index)
                    }
                }

        }

        holder.shareBtn.setOnClickListener {
            //Creating and sharing
            val image = loadBitmapFromView(holder.itemView)
            shareImage(image)
        }

    }

    override fun getItemCount(): Int {
        return cardList.size
    }

    fun loadBitmapFromView(v: View): Bitmap {
        // The bitmap takes the view's current size; createBitmap throws if either dimension is
        // zero, so the view must already be laid out.
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Re-laying the view at its own bounds before drawing keeps the render at its on-screen
        // size.
        v.layout(v.left, v.top, v.right, v.bottom)
        v.draw(c)
        return b
    }

    fun shareImage(bitmap: Bitmap) {

        try {
            val cachePath = File(mContext.cacheDir, "images")
            cachePath.mkdirs()
            // Every share writes to the same cache/images/image.png, replacing the previous
            // picture.
            val stream = FileOutputStream(cachePath.path + "/image.png")
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.close()
        } catch (e: IOException) { // Catch the exception
            e.printStackTrace()
        }

        val imagePath = File(mContext.cacheDir, "images")
        val newFile = File(imagePath, "image.png")
        // The authority must match a FileProvider declared in the manifest, and getUriForFile
        // throws if the file lies outside that provider's configured paths.
        val contentUri: Uri? = FileProvider.getUriForFile(
            mContext, "elrara.app2.fileprovider", newFile
        )


        if (contentUri != null) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // temp permission for receiving app to read this file
            // Setting type later clears this data URI, so the receiving app gets the file through
            // EXTRA_STREAM.
            shareIntent.setDataAndType(contentUri, mContext.contentResolver.getType(contentUri))
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            shareIntent.type = "image/png"
            mContext.startActivity(
                Intent.createChooser(
                    shareIntent,
                    mContext.resources.getString(R.string.chooseanapp)
                )
            )
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var contentDesc: TextView = view.findViewById(R.id.card_game_textTaskDesc)
        var contentContent: TextView = view.findViewById(R.id.card_game_textTaskContent)
        var typeImg: ImageView = view.findViewById(R.id.imageView5)
        var bgImg: ImageView = view.findViewById(R.id.card_game_bgImg)
        var likeBtn: FancyButton = view.findViewById(R.id.game_card_btnLike)
        var shareBtn: FancyButton = view.findViewById(R.id.game_card_btnShare)
    }
}
