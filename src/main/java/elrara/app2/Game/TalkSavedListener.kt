/*
 * Finishes a game once its save is confirmed: on the first snapshot it counts one more finished
 * game for the given date in the finishedGames preferences, then closes the dialog and the game
 * screen. It reaches both through three parent hops from the PlayersSavedListener it holds, and
 * uses the activity's gameCounted flag as a one-shot guard.
 */
package elrara.app2.Game

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

import android.content.Context

internal class TalkSavedListener(private val outer: PlayersSavedListener, private val date: String) : EventListener<DocumentSnapshot> {
    override fun onEvent(documentSnapshot: DocumentSnapshot?, firebaseFirestoreException: FirebaseFirestoreException?) {
        // An error event (no snapshot) confirms no save. gameCounted makes this run only once even
        // if the snapshot listener fires again.
        documentSnapshot ?: return
        if (!outer.parent.parent.parent.owner.activity.gameCounted) {
            outer.parent.parent.parent.owner.activity.gameCounted = true

            // Keys in this file are date strings and values are game counts.
            val sharedPrefs = outer.parent.parent.parent.owner.activity.getSharedPreferences("finishedGames", Context.MODE_PRIVATE)
            // A missing date key counts from 0, so the first finished game on a date stores 1.
            sharedPrefs.edit().putLong(date, sharedPrefs.getLong(date, 0) + 1).apply()
            outer.parent.parent.parent.dialog.dismiss()
            outer.parent.parent.parent.owner.activity.finish()
        }
    }
}
