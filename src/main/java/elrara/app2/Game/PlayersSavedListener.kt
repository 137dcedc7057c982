/*
 * Saves a finished game once: it adds stars to each player unless today's counter is above three,
 * writes the talk's name and players list, then watches the talk with TalkSavedListener, passing
 * along the date key. The activity's gameSaved flag stops later snapshot events from saving again.
 */
package elrara.app2.Game

import android.content.Context
import android.widget.EditText
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import java.text.SimpleDateFormat
import java.util.Calendar
import elrara.app2.R

internal class PlayersSavedListener(val parent: PlayersLoadListener, val players: ArrayList<HashMap<String, Any?>>) : EventListener<DocumentSnapshot>{


    override fun onEvent(documentSnapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        // Save the finished game only once
        if (!this.parent.parent.parent.owner.activity.gameSaved) {
            // The flag is set before any write, so events fired again by the writes below skip the
            // whole save.
            this.parent.parent.parent.owner.activity.gameSaved = true
            // Update the players' stars if fewer than 4 games were finished on the same day
            var sdf = SimpleDateFormat("dd/MM/yyyy")
            val c = Calendar.getInstance()
            val date = sdf.format(c.time)
            val finishedGamesToday = this.parent.parent.parent.owner.activity.getSharedPreferences("finishedGames", Context.MODE_PRIVATE)
            // The per-day counter is keyed by the day/month/year string and reads 0 when nothing
            // is stored for that day.
            val finishedGamesTodayC = finishedGamesToday.getLong(date, 0)
            // Counts 0 to 3 award stars; at 4 or more the loop is skipped, but the name and
            // players are still saved.
            if (finishedGamesTodayC <= 3) {
                for (i in players.indices) {
                    // starsGotArray is read by the same index as players, so a player at index 1
                    // holding 10 stars who got 2 is written 12, and starsGot is kept in the map.
                    val starsGot = this.parent.parent.parent.owner.activity.starsGotArray.get(i)
                    players.get(i)["starsGot"] = starsGot
                    this.parent.parent.parent.owner.activity.db.collection("users").document(players.get(i)["uid"].toString()).update("stars", (players.get(i)["stars"] as Long) + starsGot)
                }
            }
            val newValues = HashMap<String, Any>()
            val nameText = this.parent.parent.parent.dialog.findViewById<EditText>(R.id.input_talk_name).text.toString()
            newValues["name"] = nameText
            if (this.parent.parent.parent.dialog.findViewById<EditText>(R.id.input_talk_name).text.length == 0) {
                newValues["name"] = this.parent.parent.parent.owner.activity.resources.getString(R.string.standardTalkName)
            }
            newValues["players"] = players
            this.parent.parent.parent.owner.activity.db.collection("users").document(this.parent.parent.parent.owner.activity.mAuth.uid!!).collection("talks").document(this.parent.parent.parent.owner.activity.talkId).update(newValues).addOnSuccessListener(OnSuccessListener<Void> {})
            this.parent.parent.parent.owner.activity.registrations.add(this.parent.parent.parent.owner.activity.db.collection("users").document(this.parent.parent.parent.owner.activity.mAuth.uid!!).collection("talks").document(this.parent.parent.parent.owner.activity.talkId).addSnapshotListener(TalkSavedListener(this, date)))
        }
    }
}
