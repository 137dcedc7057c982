/*
 * Listens to a Firestore query and repaints one circle image from the "id" field of the first
 * result. On each snapshot the value picks one of four two-colour vertical gradients, which fills
 * a new 528x528 bitmap that replaces the image of the CircleImageView at position i in the shared
 * list.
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

import java.util.ArrayList

/**
 * Paints the circle at index i of gradientCircleArray with a gradient chosen by the level in the
 * first result document.
 */
class GradientCircleListener(private val gradientCircleArray: ArrayList<CircleImageView>, private val i: Int): EventListener<QuerySnapshot> {
    override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
        // An empty result or an error event (no snapshot) leaves the image unchanged.
        if(!(value ?: return).isEmpty) {
            // The cast throws if the field is missing or not stored as an integer, because
            // Firestore returns whole numbers as Long.
            val level = value.first().get("id") as Long
            val shader: Shader
            // Highest threshold first, so each level range gets its own gradient
            if (level >= 30) {
                // The gradient runs from y=0 to y=400 with CLAMP, so rows 400 to 527 of the
                // 528-pixel bitmap take the end colour.
                shader = LinearGradient(
                    0f, 0f, 0f, 400f,
                    Color.parseColor("#f6416c"),
                    Color.parseColor("#fff5b7"), Shader.TileMode.CLAMP
                )
            } else if (level >= 15) {
                // For example, a level of 20 fails the first test and lands here, because 20 is at
                // least 15 but below 30.
                shader = LinearGradient(
                    0f, 0f, 0f, 400f,
                    Color.parseColor("#3f328d"),
                    Color.parseColor("#7863fe"), Shader.TileMode.CLAMP
                )
            } else if (level >= 0) {
                shader = LinearGradient(
                    0f, 0f, 0f, 400f,
                    Color.parseColor("#5efce8"),
                    Color.parseColor("#736efe"), Shader.TileMode.CLAMP
                )
            } else {
                // Only negative values reach this branch, for example a level of -1.
                shader = LinearGradient(
                    0f, 0f, 0f, 400f,
                    Color.parseColor("#8c1bab"),
                    Color.parseColor("#f660a1"), Shader.TileMode.CLAMP
                )
            }
            val p = Paint()
            p.isDither = true
            p.shader = shader
            val size = 528
            val mutable = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val c = Canvas(mutable)
            val b = RectF(0f, 0f, 528f, 528f)
            c.drawRect(b, p)
            // Index i must be within gradientCircleArray, or this throws
            // IndexOutOfBoundsException; each event replaces the previous bitmap.
            gradientCircleArray[i].setImageBitmap(mutable)
        }
    }
}
