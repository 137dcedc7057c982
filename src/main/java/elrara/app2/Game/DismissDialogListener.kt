package elrara.app2.Game

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

import android.app.Dialog
import android.content.Context

internal class DismissDialogListener(private val outer: ResultsDialogListener, private val date: String) : EventListener<DocumentSnapshot> {
    override fun onEvent(documentSnapshot: DocumentSnapshot?, firebaseFirestoreException: FirebaseFirestoreException?) {
        // gameSaved2 makes this run only once even if the snapshot listener fires again.
        if (!outer.outer.outer.outer.outer.outer.gameSaved2) {
            outer.outer.outer.outer.outer.outer.gameSaved2 = true

            val sharedPrefs = outer.outer.outer.outer.outer.outer.getSharedPreferences("finishedGames", Context.MODE_PRIVATE)
            // A missing date key counts from 0, so the first finished game on a date stores 1.
            sharedPrefs.edit().putLong(date, sharedPrefs.getLong(date, 0) + 1).apply()
            (outer.outer.outer.outer.dialog.element as Dialog).dismiss()
            outer.outer.outer.outer.outer.outer.finish()
        }
    }
}
