/*
 * This listener turns a Firestore query result into one of four two-color vertical gradients,
 * chosen by the first document's numeric "id". It renders the gradient into a square bitmap and
 * sets that bitmap on the view given at construction.
 */
package elrara.app2.Game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Paints a gradient, chosen from the "id" of the first document, into the CircleImageView
 * profileGradient. An empty result or an error event (no snapshot) leaves the image as it was.
 */
internal class ProfileGradientListener(private val profileGradient: CircleImageView) : EventListener<QuerySnapshot> {
    override fun onEvent(querySnapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
        if (querySnapshot == null)
            return

        if (!querySnapshot.isEmpty) {
            // The branches are checked from the top, so the thresholds act as ranges: id 40 uses
            // the first gradient, 20 the second, 5 the third, and any negative id the last. An
            // "id" that is missing or not stored as Long makes the cast throw.
            val gradient: LinearGradient = when {
                querySnapshot.firstOrNull()?.get("id") as Long >= 30 -> LinearGradient(0f, 0f, 0f, 400f, Color.parseColor(
                    "#f6416c"
                ), Color.parseColor("#fff5b7"), Shader.TileMode.CLAMP)
                querySnapshot.firstOrNull()?.get("id") as Long >= 15 -> LinearGradient(0f, 0f, 0f, 400f, Color.parseColor(
                    "#3f328d"
                ), Color.parseColor("#7863fe"), Shader.TileMode.CLAMP)
                querySnapshot.firstOrNull()?.get("id") as Long >= 0 -> LinearGradient(0f, 0f, 0f, 400f, Color.parseColor(
                    "#5efce8"
                ), Color.parseColor("#736efe"), Shader.TileMode.CLAMP)
                else -> LinearGradient(0f, 0f, 0f, 400f, Color.parseColor(
                    "#8c1bab"
                ), Color.parseColor("#f660a1"), Shader.TileMode.CLAMP)
            }
            val p = Paint()
            p.isDither = true
            p.shader = gradient
            // The gradient runs vertically from 0 to 400 px with CLAMP, so rows 400 to 527 of this
            // 528-pixel bitmap all keep the end color.
            val b = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(b)
            canvas.drawRect(RectF(0f, 0f, 528f, 528f), p)
            profileGradient.setImageBitmap(b)
        }
    }
}
