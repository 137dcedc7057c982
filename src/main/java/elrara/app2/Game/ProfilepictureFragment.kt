/*
 * Shows a round profile picture over a gradient bitmap, with a pulsing animation behind it.
 * onCreateView loads the picture from Firebase Storage using the "pbName" argument, or loads a
 * placeholder and sets noUser. onActivityCreated runs after that and reads noUser to choose the
 * gradient. With no user it draws one fixed gradient. Otherwise it listens to a Firestore query on
 * "levels" filtered by the "stars" argument and picks gradient colors from the id of the best
 * match. The listener registration is kept so onDestroyView can remove it before the view goes
 * away.
 */
package elrara.app2.Game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException

import de.hdodenhof.circleimageview.CircleImageView

import elrara.app2.R

import pl.bclogic.pulsator4droid.library.PulsatorLayout

class ProfilepictureFragment : Fragment() {

    /**
     * Written only in onCreateView and read in onActivityCreated. It is only ever set to true.
     */
    var noUser = false
    /** The levels listener that draws the gradient, removed with the view. */
    var levelsRegistration: ListenerRegistration? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(
            R.layout.fragment_profilepicture, container, false) as ViewGroup

        // The view is inflated without being attached, then added to the container and removed
        // again at once. It ends with no parent, which a view returned from onCreateView must
        // have, because the fragment manager attaches it itself.
        container!!.addView(rootView)
        if (rootView.parent != null) {
            val parentViewGroup = rootView.parent as ViewGroup
            parentViewGroup.removeView(rootView)
        }



        // arguments!! throws if the fragment was created without arguments. A missing or null
        // "pbName" becomes the text "null" through toString(), and the check below catches that.
        val profilePictureName: String = arguments!!.get("pbName").toString()



        // A name such as "abc.jpg" loads profile_pictures/abc.jpg. An empty name, or any name
        // containing "null", falls back to the placeholder.
        if (profilePictureName.isNotEmpty() && !profilePictureName.contains("null")) {
            try {
                val storageReference = FirebaseStorage.getInstance().reference
                val imageRef = storageReference.child("profile_pictures/$profilePictureName")
                // FirebaseImageLoader lets Glide load directly from a StorageReference.
                Glide.with(activity).using(FirebaseImageLoader()).load(imageRef).into(rootView.findViewById<ImageView>(R.id.profilepicture))
            } catch (ex: StorageException) {
                //no picture
            }
        } else {
            Glide
                .with(activity)
                .load(R.mipmap.unknown_user_whitebg)
                .dontTransform()
                .into(rootView.findViewById<ImageView>(R.id.profilepicture))
            // This makes onActivityCreated draw the fixed gradient instead of querying levels.
            noUser = true
        }




        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // view is the root returned by onCreateView, which has run by this point.
        val pulsator : PulsatorLayout = view.findViewById(R.id.pulsator)
        pulsator.start()
        if (noUser) {
            // The gradient runs vertically from y=0 to y=400 on a 528×528 bitmap. CLAMP fills rows
            // 400 to 528 with the end color.
            val mLinearGradient =  LinearGradient(0f, 0f, 0f, 400f, Color.parseColor("#f761a1"), Color.parseColor("#8c1bab"), Shader.TileMode.CLAMP)
            val mPaint = Paint()
            mPaint.isDither = true
            mPaint.shader = mLinearGradient
            val gradientBM = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(gradientBM)
            val newRect = RectF(0f, 0f, 528f, 528f)
            canvas.drawRect(newRect, mPaint)
            view.findViewById<CircleImageView>(R.id.gradientpb).setImageBitmap(gradientBM)
        } else {
            val db = FirebaseFirestore.getInstance()
            val levelsRef = db.collection("levels")
            // This selects levels whose "stars" is at most the player's stars, highest first, so
            // the first document is the highest level reached. For example, with 120 stars and
            // levels at 0, 50, 100 and 150, the first result is the level at 100.
            val query: Query = levelsRef.whereLessThanOrEqualTo("stars", arguments!!.get("stars")).orderBy("stars", Query.Direction.DESCENDING)

            // The listener fires again on every change to matching levels and redraws the gradient
            // each time.
            levelsRegistration = query.addSnapshotListener(object : EventListener<QuerySnapshot?> {
                override fun onEvent(
                    value: QuerySnapshot?,
                    error: FirebaseFirestoreException?
                ) {
                    // An error delivers a null value, and a player below every level gets an empty
                    // result. In both cases the gradient is left unset.
                    if (value != null && !value.isEmpty) {
                        var mLinearGradient: LinearGradient
                        val doc = value.first()
                        // The cast throws if the document has no "id" field or stores it as
                        // anything other than an integer.
                        val id = doc?.get("id") as Long
                        // The branches cover ids of 30 and up, 15 to 29, 0 to 14, and negative
                        // ids. For example, id 20 picks the second gradient.
                        when {
                            id >= 30L -> {
                                mLinearGradient = LinearGradient(0f, 0f, 0f, 400f, Color.parseColor("#f6416c"), Color.parseColor("#fff5b7"), Shader.TileMode.CLAMP)
                            }
                            id >= 15L -> {
                                mLinearGradient = LinearGradient(0f, 0f, 0f, 400f, Color.parseColor("#3f328d"), Color.parseColor("#7863fe"), Shader.TileMode.CLAMP)
                            }
                            id >= 0L -> {
                                mLinearGradient = LinearGradient(0f, 0f, 0f, 400f, Color.parseColor("#5efce8"), Color.parseColor("#736efe"), Shader.TileMode.CLAMP)
                            }
                            else -> {
                                mLinearGradient =  LinearGradient(0f, 0f, 0f, 400f, Color.parseColor("#8c1bab"), Color.parseColor("#f660a1"), Shader.TileMode.CLAMP)
                            }
                        }
                        val mPaint = Paint()
                        mPaint.isDither = true
                        mPaint.shader = mLinearGradient
                        val gradientBM = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(gradientBM)
                        val newRect = RectF(0f, 0f, 528f, 528f)
                        canvas.drawRect(newRect, mPaint)
                        view.findViewById<CircleImageView>(R.id.gradientpb).setImageBitmap(gradientBM)
                    }
                }
            })
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        // Removing the registration stops further callbacks, which would otherwise look up views
        // on a destroyed view.
        levelsRegistration?.remove()
        super.onDestroyView()
    }
}
