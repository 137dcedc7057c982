package elrara.app2

import android.app.Dialog
import android.graphics.Color
import android.widget.TextView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.Date
import java.util.Locale
import mehdi.sakout.fancybuttons.FancyButton

internal class GiftTimerListener (private val outer: StarsButtonListener, private val dialog: Dialog): EventListener<DocumentSnapshot> {
    override fun onEvent(p0: DocumentSnapshot?, p1: FirebaseFirestoreException?) {

        //receive user-data
        try {
            val got_gift = p0?.get("got_gift") as Date      //could throw TypeCastException if we didnt receive any data from the db

            //calculate if the last gift was less than 24h ago
            //disable the gift-button while we can't receive a new gift
            val currTimeH = Date().time / 3600000 //now in hours, approx. correct
            val lastTimeH = got_gift.time / 3600000 //last gift in hours, approx. correct

            if (currTimeH - lastTimeH < 24) {
                //don't receive a gift
                //set timer text and disable button
                val hoursUntilNextGift = 24 - (currTimeH - lastTimeH)

                if (hoursUntilNextGift < 0) {
                    //just dont disable the gift-button
                    return
                } else {
                    // Greys out the text while the gift is unavailable.
                    dialog.findViewById<TextView>(R.id.textView3).setTextColor(Color.parseColor("#c2bfd5"))
                    dialog.findViewById<FancyButton>(R.id.btn_editprofile).isClickable = false

                    //check language
                    val locale = Locale.getDefault()
                    if (locale.language == "de") {
                        // The German format has no space before the hours string.
                        dialog.findViewById<TextView>(R.id.textView3).setText(outer.activity.resources.getString(R.string.nextgiftin) + " " + hoursUntilNextGift + outer.activity.resources.getString(R.string.hours))
                    } else {
                        dialog.findViewById<TextView>(R.id.textView3).setText(outer.activity.resources.getString(R.string.nextgiftin) + " " + hoursUntilNextGift + " " + outer.activity.resources.getString(R.string.hours))
                    }
                }
            }

        } catch (e: TypeCastException) {
            //no gift date stored, leave the dialog as it is
        }

    }
}
