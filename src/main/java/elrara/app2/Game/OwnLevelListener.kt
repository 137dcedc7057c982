/*
 * Loads the cards for a game from the player's level and appends them to the activity's shared
 * cardsArrayForLikes. A level snapshot sets activity.ownLevel and triggers a single read of the
 * user document. If the level is above gameLevelCompleted, every card of exactly that level is
 * added. The Ready button is then enabled and the pager moves to playerIndex. After that, cards
 * one level lower are added, filtered by allowedTypes. Otherwise, all allowed cards up to the
 * level are loaded and shuffled. Every failed query shows the same three toasts.
 */
package elrara.app2.Game

import android.widget.Toast

import com.google.firebase.Timestamp
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.R

/**
 * Takes the player's level from the first result document. It then reads the user document once
 * and fills cardsArrayForLikes according to how far the player has got.
 */
class OwnLevelListener(private val owner: GameActivityDocumentListener): EventListener<QuerySnapshot> {
    override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
        // All state is read from and written to the activity obtained through owner.
        val activity = owner.gameActivity
        // An error event (no snapshot) is ignored. An empty snapshot throws here, because first()
        // rejects an empty result.
        activity.ownLevel = (value ?: return).first().get("id") as Long
        // The user document is read once, so its later changes (e.g. the completed level saved at
        // the end) append no cards again.
        activity.db.collection("users").document(activity.mAuth.uid!!).get().addOnSuccessListener { documentSnapshot ->
            if (activity.ownLevel > documentSnapshot!!.get("gameLevelCompleted") as Long) {
                // For example, with ownLevel 5 and gameLevelCompleted 3 this branch runs, while
                // with ownLevel 3 and 3 the else branch runs; a missing gameLevelCompleted field
                // makes the cast throw.
                activity.db.collection("contents")
                    .whereEqualTo("level", activity.ownLevel)
                    .get()
                    .addOnSuccessListener { result ->
                        for (document in result.documents) {
                            // Each card map gets the same seven keys. "added" holds the client
                            // time at loading, not a value from the content document.
                            val cardMap: MutableMap<String, Any?> = HashMap()
                            cardMap["content_de"] = document.get("content_de")
                            cardMap["content_en"] = document.get("content_en")
                            cardMap["level"] = document.get("level")
                            cardMap["type"] = document.get("type")
                            cardMap["added"] = Timestamp.now()
                            cardMap["id"] = document.id
                            cardMap["author"] = document.get("author")
                            (activity.cardsArrayForLikes as ArrayList<Map<String, Any?>>).add(cardMap)
                        }
                        // The button is enabled and the pager moves once the current-level cards
                        // are in, before the previous-level query below has finished. Those older
                        // cards therefore arrive later. Unlike below, no type filter was applied
                        // to the current-level cards.
                        activity.findViewById<FancyButton>(R.id.game_card_btnReady).isClickable = true
                        activity.mPager.viewPager.setCurrentItem(activity.playerIndex, true)
                        // This query is nested so that it starts only after the current-level
                        // query succeeds. For ownLevel 5 it asks for level 4, and for ownLevel 0
                        // it asks for level -1.
                        activity.db.collection("contents")
                            .whereEqualTo("level", activity.ownLevel - 1)
                            .get()
                            .addOnSuccessListener { result ->
                                for (document in result.documents) {
                                    // toString() on a missing type gives "null", so such a
                                    // document passes only if allowedTypes contains "null".
                                    if (activity.allowedTypes.contains(document.get("type").toString())) {
                                        val cardMap: MutableMap<String, Any?> = HashMap()
                                        cardMap["content_de"] = document.get("content_de")
                                        cardMap["content_en"] = document.get("content_en")
                                        cardMap["level"] = document.get("level")
                                        cardMap["type"] = document.get("type")
                                        cardMap["added"] = Timestamp.now()
                                        cardMap["id"] = document.id
                                        cardMap["author"] = document.get("author")
                                        (activity.cardsArrayForLikes as ArrayList<Map<String, Any?>>).add(cardMap)
                                    }
                                }
                            }
                            .addOnFailureListener { exception ->
                                Toast.makeText(
                                    activity.applicationContext,
                                    activity.resources.getString(R.string.errormsg),
                                    Toast.LENGTH_LONG
                                ).show()
                                // The three toasts are queued, and each shows after the previous
                                // one ends.
                                Toast.makeText(
                                    activity.applicationContext,
                                    activity.resources.getString(R.string.pleasescreenshoterror),
                                    Toast.LENGTH_LONG
                                ).show()
                                // The raw exception text is shown so that the user can capture it.
                                Toast.makeText(
                                    activity.applicationContext,
                                    exception.toString(),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                    }
                    .addOnFailureListener { exception ->
                        Toast.makeText(
                            activity.applicationContext,
                            activity.resources.getString(R.string.errormsg),
                            Toast.LENGTH_LONG
                        ).show()
                        // These are the same three messages as for the previous-level query, here
                        // for the current-level query.
                        Toast.makeText(
                            activity.applicationContext,
                            activity.resources.getString(R.string.pleasescreenshoterror),
                            Toast.LENGTH_LONG
                        ).show()
                        Toast.makeText(
                            activity.applicationContext,
                            exception.toString(),
                            Toast.LENGTH_LONG
                        ).show()
                    }
            } else {
                // This is a range query, so it returns every level from the lowest stored one up
                // to ownLevel.
                activity.db.collection("contents")
                    .whereLessThanOrEqualTo("level", activity.ownLevel)
                    .get()
                    .addOnSuccessListener { result ->
                        for (document in result.documents) {
                            if (activity.allowedTypes.contains(document.get("type").toString())) {
                                // This repeats the query's upper bound on the client. getLong
                                // returns null for a non-numeric level, which the !! turns into an
                                // exception.
                                if (document.getLong("level")!! <= activity.ownLevel) {
                                    val cardMap: MutableMap<String, Any?> = HashMap()
                                    cardMap["content_de"] = document.get("content_de")
                                    cardMap["content_en"] = document.get("content_en")
                                    cardMap["level"] = document.get("level")
                                    cardMap["type"] = document.get("type")
                                    cardMap["added"] = Timestamp.now()
                                    cardMap["id"] = document.id
                                    cardMap["author"] = document.get("author")
                                    (activity.cardsArrayForLikes as ArrayList<Map<String, Any?>>).add(cardMap)
                                }
                            }
                        }
                        // shuffled() returns a new list, so the property is reassigned. Only this
                        // branch randomises the order, and the other branch keeps query order.
                        activity.cardsArrayForLikes = activity.cardsArrayForLikes.shuffled()
                    }
                    .addOnFailureListener { exception ->
                        Toast.makeText(
                            activity.applicationContext,
                            activity.resources.getString(R.string.errormsg),
                            Toast.LENGTH_LONG
                        ).show()
                        Toast.makeText(
                            activity.applicationContext,
                            activity.resources.getString(R.string.pleasescreenshoterror),
                            Toast.LENGTH_LONG
                        ).show()
                        // Failures here leave cardsArrayForLikes without the cards from this
                        // query.
                        Toast.makeText(
                            activity.applicationContext,
                            exception.toString(),
                            Toast.LENGTH_LONG
                        ).show()
                    }
            }
        }
    }
}
