package elrara.app2

import android.app.Dialog
import android.widget.TextView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

internal class StarsTextListener (private val dialog: Dialog): EventListener<DocumentSnapshot> {
    /**
     * Writes the snapshot's stars into textView11, the view StarsProgressListener also fills; a
     * missing level (past the highest) leaves it as it is.
     */
    override fun onEvent(p0: DocumentSnapshot?, p1: FirebaseFirestoreException?) {
        //show the received stars
        if (p0?.get("stars") == null) {
            return
        }
        dialog.findViewById<TextView>(R.id.textView11).text = p0?.get("stars").toString()
    }

}
