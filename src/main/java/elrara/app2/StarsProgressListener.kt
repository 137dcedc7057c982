/*
 * Turns a level document's stars field into the dialog's progress display: the number goes into
 * textView11 and the shared starsToNextLevel holder, then the foreground bar is sized as a
 * fraction of the background bar's width. The activity's stars and starsFromLastLevel must be set
 * beforehand, and the background bar must already be laid out, since an unmeasured view reports
 * width 0.
 */
package elrara.app2

import android.app.Dialog
import android.widget.TextView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlin.jvm.internal.Ref
import mehdi.sakout.fancybuttons.FancyButton

internal class StarsProgressListener (private val outer: StarsButtonListener, private val dialog: Dialog, private val starsToNextLevel: Ref.LongRef): EventListener<DocumentSnapshot> {
    override fun onEvent(p0: DocumentSnapshot?, p1: FirebaseFirestoreException?) {
        if (p0?.get("stars") == null) {
            return
        }

        dialog.findViewById<TextView>(R.id.textView11).text = p0?.get("stars").toString()

        starsToNextLevel.element = p0?.get("stars") as Long

        val bar = dialog.findViewById<FancyButton>(R.id.backgroundbar_list1) //the background bar gives the full length
        val full_bar_length = bar.width

        //calculate resulting bar length
        val progress = outer.activity.stars!! - outer.activity.starsFromLastLevel
        // Example: last level at 100, next at 200, user has 150 stars, so 50 / 100 = 0.5, and a
        // 400 px background bar gives a 200 px foreground bar.
        val progress_needed = starsToNextLevel.element.toFloat() - outer.activity.starsFromLastLevel
        val progress_multiplicator = progress / progress_needed
        val resulting_bar_length_progress = full_bar_length * progress_multiplicator

        val bar_progression_view = dialog.findViewById<FancyButton>(R.id.foregroundbar_list1)
        val layoutParams = bar_progression_view.layoutParams
        layoutParams.width = resulting_bar_length_progress.toInt()

        if (layoutParams.width == 0) {
            layoutParams.width = 1
        }   //never leave the bar at zero width

        bar_progression_view.layoutParams = layoutParams
    }

}
