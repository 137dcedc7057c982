/*
 * Reads the players list from each talk snapshot, stores the user's completed level, then listens
 * on the user's own document and hands the list to PlayersSavedListener.
 */
package elrara.app2.Game

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

internal class PlayersLoadListener(val parent: ResultsDoneClickListener) : EventListener<DocumentSnapshot> {

    override fun onEvent(documentSnapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        // A null snapshot returns early; the players field is cast without checks, so every entry
        // must be a map.
        val players = (documentSnapshot ?: return)["players"] as ArrayList<HashMap<String, Any?>>

        this.parent.parent.owner.activity.db.collection("users").document(this.parent.parent.owner.activity.mAuth.uid!!).update("gameLevelCompleted", this.parent.parent.owner.activity.ownLevel).addOnSuccessListener(EmptySuccessListener)
        this.parent.parent.owner.activity.registrations.add(this.parent.parent.owner.activity.db.collection("users").document(this.parent.parent.owner.activity.mAuth.uid!!).addSnapshotListener(PlayersSavedListener(this, players)))
    }
}
