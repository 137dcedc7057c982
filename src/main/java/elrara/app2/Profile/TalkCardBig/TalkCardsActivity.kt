/*
 * Shows the signed-in user's talks as a one-column list of cards. onCreate sets up the toolbar,
 * the status bar colour and the RecyclerView, whose adapter is bound to talkBigCardList. After a
 * 100 ms delay it queries the user's talks, newest first. Each document that passes the star check
 * becomes a TalkCardBig and is appended to that shared list, and the adapter is notified once
 * every document has been handled. The options handler closes the screen on the up arrow or opens
 * settings.
 */
package elrara.app2.Profile.TalkCardBig

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage

import java.util.ArrayList

import elrara.app2.R
import elrara.app2.Settings.SettingsActivity

class TalkCardsActivity : AppCompatActivity(){



    /**
     * These lateinit fields are assigned in onCreate before the delayed query reads them, so that
     * query must not run earlier.
     */
    lateinit var mAuth : FirebaseAuth
    lateinit var db : FirebaseFirestore
    lateinit var storage: FirebaseStorage
    var recyclerView: RecyclerView? = null
    var adapter: TalkCardBigAdapter? = null
    /**
     * The adapter holds this same list object, so adding cards and then notifying refreshes the
     * screen without a new adapter.
     */
    var talkBigCardList: MutableList<TalkCardBig>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_talkbig_cards)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = this.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        mAuth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)


        recyclerView = findViewById(R.id.profile_talkbigcardsRecyclerview)
        talkBigCardList = ArrayList<TalkCardBig>()
        // The cast always succeeds because the list was created as an ArrayList on the line above.
        adapter = TalkCardBigAdapter(applicationContext, talkBigCardList as ArrayList<TalkCardBig>)
        // A vertical grid with span count 1 lays the cards out as a single column.
        val layoutManager = GridLayoutManager(applicationContext, 1, GridLayoutManager.VERTICAL, false)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = adapter



        val handler = Handler()
        handler.postDelayed({

            // The path is users/{uid}/talks, sorted by "created" descending. The uid!! throws if
            // no user is signed in when the delay ends.
            db.collection("users").document(mAuth.uid!!).collection("talks")
                    .orderBy("created",Query.Direction.DESCENDING).get()
                    .addOnSuccessListener { result ->
                        for (i in 0 until result.documents.size) {
                            // Each talk's players field is read as a list of maps. Index 0 is read
                            // right away, so a talk with an empty players list throws here.
                            var players = result.documents[i].get("players") as ArrayList<HashMap<String,Any?>>
                            // only talks where the first player already has stars are shown
                            if(players[0]["starsGot"] != null) {
                                val talkcard = TalkCardBig()
                                // A document without a name gets the text "null" as its title.
                                talkcard.talk_title = result.documents[i].get("name").toString()

                                val picRef = ArrayList<String>()
                                val starsGot = ArrayList<Long>()
                                val levels = ArrayList<Long>()

                                // Each player entry must hold a Long level; a player without
                                // starsGot yet counts 0 stars. The three lists are filled in step,
                                // so one index gives one player.
                                for (ia in 0 until (result.documents[i].get("players") as ArrayList<HashMap<String, Any?>>).size) {
                                    // A player without profile_picture adds the string "null"
                                    // instead of skipping the entry.
                                    picRef.add((result.documents[i].get("players") as ArrayList<HashMap<String, Any?>>)
                                            [ia]["profile_picture"].toString())
                                    starsGot.add((result.documents[i].get("players") as ArrayList<HashMap<String, Any?>>)
                                            [ia]["starsGot"] as Long? ?: 0L)
                                    levels.add((result.documents[i].get("players") as ArrayList<HashMap<String, Any?>>)
                                            [ia]["level"] as Long)
                                }
                                talkcard.profile_pictures = picRef
                                talkcard.stars_added = starsGot
                                talkcard.levels = levels
                                (talkBigCardList as ArrayList<TalkCardBig>).add(talkcard)
                            }
                        }
                        // The adapter is notified once after the whole loop. No failure listener
                        // is attached, so a failed query leaves the list empty.
                        adapter!!.notifyDataSetChanged()
                    }

        }, 100)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> onBackPressed()

            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
        }

        // The superclass result is returned for every item, so items handled here also go through
        // the default handling.
        return super.onOptionsItemSelected(item)
    }

}
