/*
 * Lets the signed-in user build the list of players for a game, then opens category selection. On
 * create it listens to the user's own profile and inserts that user as the first row, with the
 * level found in the "levels" collection. The add-player dialog either looks up an account by
 * username, writes an invite document and adds a pending row that clears once the invite is
 * accepted, or adds a player known only by name. The next button needs at least two rows and no
 * pending invite. It then writes a "talks" document listing the players and opens
 * CategorySelectionActivity with that document's id. Long-lived snapshot listeners are collected
 * in registrations and removed in onDestroy.
 */
package elrara.app2.Game

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.rd.utils.DensityUtils

import java.util.Locale

import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter
import jp.wasabeef.recyclerview.animators.FadeInDownAnimator

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.Profile.PlayerRow
import elrara.app2.Profile.PlayerRowAdapter
import elrara.app2.R
import elrara.app2.helper.GridSpacingItemDecoration

/**
 * Every listener and click handler created in onCreate reads and changes the fields below, and all
 * of them run on the main thread.
 */
class PlayerSelectionActivity : AppCompatActivity() {
    lateinit var mAuth: FirebaseAuth
    lateinit var db: FirebaseFirestore
    var adapter: PlayerRowAdapter? = null
    var recyclerView: RecyclerView? = null
    /**
     * The same ArrayList object is handed to the adapter, so rows are changed through a cast to
     * ArrayList, followed by notifyDataSetChanged. New rows always go in at index 0, so the most
     * recently added player appears at the top.
     */
    var playerList: List<PlayerRow>? = null
    /**
     * Set only after the own row has been inserted by the level callback. From then on, further
     * profile and level snapshots are ignored, so later changes do not update or re-add the row.
     */
    var ownProfileAddedAsPlayer = false
    /** The screen's snapshot listeners, removed in onDestroy. */
    val registrations = ArrayList<ListenerRegistration>()
    /**
     * Filled from the own profile snapshot and sent as the inviter's "name" in each invite. It
     * stays empty until that snapshot has arrived.
     */
    var ownName =""
    /**
     * Guards navigation, because the talk document's listener can fire more than once (local
     * write, then server confirmation). Only the first event opens the next screen.
     */
    var gameStarted = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_selection)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true);
        // Both instances are needed before any listener below is registered.
        db  = FirebaseFirestore.getInstance()
        mAuth = FirebaseAuth.getInstance()
        val window = this.window
        // A custom status bar colour only takes effect once translucent status is cleared and the
        // window draws system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setStatusBarColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        recyclerView = findViewById<RecyclerView>(R.id.recyclerview_players)
        playerList = ArrayList<PlayerRow>()
        // The adapter keeps this exact list, which is why later mutations of playerList show up
        // after a notify call.
        adapter = PlayerRowAdapter(applicationContext,playerList as ArrayList<PlayerRow>)
        var numberOfColumns = 1
        // A grid with one column lays the rows out as a plain vertical list.
        var layoutManager = GridLayoutManager(applicationContext, numberOfColumns, GridLayoutManager.VERTICAL, false)
        recyclerView!!.layoutManager = layoutManager
        val spanCount = 1
        // A 16 dp gap, converted to pixels, between the single column's items.
        val largePadding = DensityUtils.dpToPx(16)
        recyclerView!!.addItemDecoration(GridSpacingItemDecoration(spanCount, largePadding,false))
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        val scaleInAdapter = ScaleInAnimationAdapter(adapter!!)
        // With false, items are scaled in each time they are bound, not only on their first
        // appearance.
        scaleInAdapter.setFirstOnly(false)
        recyclerView!!.adapter = scaleInAdapter
        // This assignment replaces the DefaultItemAnimator set above, since the last value of
        // itemAnimator is the one used.
        recyclerView!!.itemAnimator = FadeInDownAnimator()


        // Listens to the own user document, keyed by the auth uid. With MetadataChanges.INCLUDE,
        // metadata-only changes (cache versus server state) also trigger events, which is one
        // reason the ownProfileAddedAsPlayer guard is needed.
        db.collection("users").document(mAuth.uid.toString()).addSnapshotListener(MetadataChanges.INCLUDE,   object: com.google.firebase.firestore.EventListener<DocumentSnapshot> {
            override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                // A null snapshot comes with an error, and nothing is added in that case.
                snapshot ?: return
                if(!ownProfileAddedAsPlayer){
                    val playerrow = PlayerRow()
                    playerrow.uid = snapshot?.get("uid").toString()
                    playerrow.name = snapshot?.get("name").toString()
                    // stars must be stored as an integer. The cast throws if the field has another
                    // type; a profile without stars counts as 0, as a new one.
                    playerrow.stars= snapshot?.get("stars")as Long? ?: 0L
                    ownName = snapshot?.get("name").toString()
                    playerrow.profile_picture = snapshot?.get("profile_picture").toString()
                    // The own row is marked not removable, unlike every invited or name-only row.
                    playerrow.removable = false
                    val stars =   snapshot?.get("stars") as Long? ?: 0L
                    // The inequality filter and the descending order on the same field make the
                    // first result the level with the highest star threshold that does not exceed
                    // the player's stars. Example: with thresholds 0, 10 and 25 and 17 stars, the
                    // results are 10 and then 0, so the level with threshold 10 is used.
                    db.collection("levels").whereLessThanOrEqualTo("stars",stars).orderBy("stars",Query.Direction.DESCENDING)  .addSnapshotListener(object: com.google.firebase.firestore.EventListener<QuerySnapshot>{
                        override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                            // The flag is set here and not in the profile callback. Repeated
                            // profile snapshots before the first level result may each start a
                            // levels listener, but only the first level result to arrive adds the
                            // row.
                            if(ownProfileAddedAsPlayer || snapshot == null) return
                            // The level number comes from the matching level document's "id"
                            // field.
                            playerrow.level = snapshot?.first()?.get("id") as Long
                            // A German device locale selects name_de; every other language falls
                            // back to name_en.
                            var languageCode = Locale.getDefault().language
                            if(languageCode =="de"){
                                playerrow.level_name = snapshot?.first()?.get("name_de").toString()
                            } else{
                                playerrow.level_name = snapshot?.first()?.get("name_en").toString()
                            }
                            (playerList as ArrayList<PlayerRow>).add(0,playerrow)
                            // Once set, this also stops the levels listener from re-adding the row
                            // when level data changes.
                            ownProfileAddedAsPlayer = true
                            adapter!!.notifyDataSetChanged()
                        }
                    }).also { registrations.add(it) }

                }
            }

        }).also { registrations.add(it) }
        // Opens the add-player dialog unless the list is full.
        findViewById<FancyButton>(R.id.btn_addplayer).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                //If Player list is too long
                if((playerList as ArrayList<PlayerRow>).size >=7){
                    val shake = android.view.animation.AnimationUtils.loadAnimation(this@PlayerSelectionActivity, R.anim.shake)
                    findViewById<TextView>(R.id.textView12).startAnimation(shake)
                    return
                }
                //Start dialog
                val dialog = Dialog(this@PlayerSelectionActivity, R.style.PauseDialog)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_add_player)
                // This changes the activity's window background, not the dialog's.
                this@PlayerSelectionActivity.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
                dialog.window!!.setGravity(Gravity.CENTER);
                dialog.show()
                // The dialog opens in account mode, matching addedPlayerUnknown = false below, so
                // the hint asks for an account name.
                dialog.findViewById<EditText>(R.id.input_namePlayer).setHint(resources.getString(R.string.accountname))
                dialog.findViewById<TextInputLayout>(R.id.emailInputlayout_login).setHint(null)


                dialog.findViewById<EditText>(R.id.input_namePlayer).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // Scroll the input into view once the keyboard is shown
                        Handler().postDelayed({
                            dialog.findViewById<ScrollView>(R.id.addplayerScrollview).smoothScrollTo(0, dialog.findViewById<ConstraintLayout>(R.id.addplayerMainlayout).height+450)
                        }, 500)
                        Handler().postDelayed({
                            dialog.findViewById<ScrollView>(R.id.addplayerScrollview).smoothScrollTo(0, dialog.findViewById<ConstraintLayout>(R.id.addplayerMainlayout).height+450)
                        }, 1500)
                    }
                })

                dialog.findViewById<FancyButton>(R.id.btn_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        dialog.dismiss()
                    }
                })
                // The dialog's mode, captured by the button closures below: false means invite an
                // existing account, true means add a name-only player.
                var addedPlayerUnknown = false
                // Switches to name-only mode: this button gets the highlight colours, the account
                // button is greyed out, and the description, hint and confirm label change to
                // match.
                dialog.findViewById<FancyButton>(R.id.btn_unknown).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        addedPlayerUnknown = true
                        dialog.findViewById<FancyButton>(R.id.btn_account).setBackgroundColor(Color.WHITE)
                        dialog.findViewById<TextView>(R.id.btn_account_Text).setTextColor(Color.parseColor("#c1bebe"))
                        dialog.findViewById<FancyButton>(R.id.btn_unknown).setBackgroundColor(resources.getColor(R.color.colorPrimary))
                        dialog.findViewById<TextView>(R.id.btn_unknown_Text).setTextColor(resources.getColor(R.color.colorAccent))
                        dialog.findViewById<TextView>(R.id.textView14).text = resources.getString(R.string.addaplayerNoAccount)
                        dialog.findViewById<EditText>(R.id.input_namePlayer).setHint(resources.getString(R.string.playername))
                        dialog.findViewById<TextInputLayout>(R.id.emailInputlayout_login).setHint(null)
                        dialog.findViewById<TextView>(R.id.textView3).text = resources.getString(R.string.addplayer)
                    }
                })
                // Switches back to account mode, the mirror image of the handler above, with the
                // confirm label set to send a request.
                dialog.findViewById<FancyButton>(R.id.btn_account).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        addedPlayerUnknown = false
                        dialog.findViewById<FancyButton>(R.id.btn_unknown).setBackgroundColor(Color.WHITE)
                        dialog.findViewById<TextView>(R.id.btn_unknown_Text).setTextColor(Color.parseColor("#c1bebe"))
                        dialog.findViewById<FancyButton>(R.id.btn_account).setBackgroundColor(resources.getColor(R.color.colorPrimary))
                        dialog.findViewById<TextView>(R.id.btn_account_Text).setTextColor(resources.getColor(R.color.colorAccent))
                        dialog.findViewById<TextView>(R.id.textView14).text = resources.getString(R.string.addaplayerAccount)
                        dialog.findViewById<EditText>(R.id.input_namePlayer).setHint(resources.getString(R.string.accountname))
                        dialog.findViewById<TextInputLayout>(R.id.emailInputlayout_login).setHint(null)
                        dialog.findViewById<TextView>(R.id.textView3).text = resources.getString(R.string.sendrequest)
                    }
                })

                dialog.findViewById<FancyButton>(R.id.btn_confirmAdd).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        if(!addedPlayerUnknown){
                            // Usernames are matched against the typed text exactly as entered.
                            val userQuery = db.collection("users").whereEqualTo("username", dialog.findViewById<EditText>(R.id.input_namePlayer).text.toString())
                            // The lookups are one-shot: later changes of the user or the levels
                            // send no further invites.
                            var userRegistration: ListenerRegistration? = null
                            // Used as a one-shot lookup: the callback removes its own
                            // registration, and that registration is not stored in registrations.
                            userRegistration = userQuery.addSnapshotListener(object : com.google.firebase.firestore.EventListener<QuerySnapshot> {
                                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                                    userRegistration?.remove()
                                    snapshot ?: return
                                    // An empty result leaves the dialog open and shows the
                                    // not-found message from the else branch.
                                    if (!snapshot.isEmpty) {
                                        val playerrow = PlayerRow()
                                        // If several users share the username, only the first
                                        // match is used, and its FCM token is stored in the
                                        // invite.
                                        val targetFCMtoken = snapshot.first()["FCMtoken"].toString()
                                        playerrow.uid = snapshot.first()["uid"].toString()

                                        playerrow.name = snapshot.first()["name"].toString()
                                        playerrow.profile_picture = snapshot.first()["profile_picture"].toString()
                                        // Missing stars count as 0, the same rule as for the own
                                        // row.
                                        playerrow.stars = snapshot.first()["stars"] as Long? ?: 0L
                                        playerrow.removable = true
                                        playerrow.invitePending = true
                                        val stars =   snapshot.first()["stars"] as Long? ?: 0L
                                        var levelsRegistration: ListenerRegistration? = null
                                        // The same level lookup as for the own row, but removed
                                        // after its first event.
                                        levelsRegistration = db.collection("levels").whereLessThanOrEqualTo("stars",stars).orderBy("stars",Query.Direction.DESCENDING).addSnapshotListener(object: com.google.firebase.firestore.EventListener<QuerySnapshot>{
                                            override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                                                levelsRegistration?.remove()
                                                snapshot ?: return
                                                playerrow.level = snapshot?.first()?.get("id") as Long
                                                var languageCode = Locale.getDefault().language
                                                if(languageCode =="de"){
                                                    playerrow.level_name = snapshot?.first()?.get("name_de").toString()
                                                } else{
                                                    playerrow.level_name = snapshot?.first()?.get("name_en").toString()
                                                }
                                                //Register invitation
                                                val inviteRef = db.collection("invites").document()
                                                playerrow.inviteID = inviteRef.id
                                                playerrow.invitePending = true
                                                playerrow.removable = true
                                                var inviteRegister = HashMap<String, Any?>()
                                                inviteRegister.put("accepted",false)
                                                inviteRegister.put("invited_by",mAuth.uid)
                                                inviteRegister.put("inviteTo",playerrow.uid)
                                                inviteRegister.put("name",ownName)
                                                inviteRegister.put("fcm",targetFCMtoken)
                                                inviteRegister.put("inviteId",playerrow.inviteID)
                                                // The write runs asynchronously. On failure the user
                                                // sees a toast and the row is flagged with
                                                // inviteError, but the row stays in the list.
                                                inviteRef.set(inviteRegister).addOnFailureListener(object: OnFailureListener{
                                                    override fun onFailure(p0: Exception) {
                                                        Toast.makeText(applicationContext, "Unable to send invite: "+p0.toString(), Toast.LENGTH_LONG).show()
                                                        playerrow.inviteError = true
                                                    }
                                                })
                                                (playerList as ArrayList<PlayerRow>).add(0,playerrow)
                                                adapter!!.notifyDataSetChanged()
                                                // Watches the invite document until this screen is
                                                // destroyed. The comparison with true treats a null
                                                // snapshot or a missing field as not accepted, so
                                                // only an explicit true clears the pending state.
                                                db.collection("invites").document(playerrow.inviteID!!).addSnapshotListener(MetadataChanges.INCLUDE,   object: com.google.firebase.firestore.EventListener<DocumentSnapshot> {
                                                    override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                                                        if (snapshot?.get("accepted")  == true){
                                                            playerrow.invitePending = false
                                                            adapter!!.notifyDataSetChanged()
                                                        }
                                                    }

                                                }).also { registrations.add(it) }

                                                    // The dialog closes only after the level lookup
                                                    // answers, so the user sees it until the row exists.
                                                    dialog.dismiss()
                                                }})




                                    }
                                    else{

                                        // Shown when no user has that exact username.
                                        Toast.makeText(applicationContext, resources.getString(R.string.unabletofind), Toast.LENGTH_LONG).show()
                                    }

                                }
                            })

                        }else{
                            // Any non-empty text is accepted as a name, and no lookup or invite is
                            // made.
                            if(dialog.findViewById<EditText>(R.id.input_namePlayer).text.length != 0 ){
                                val playerrow = PlayerRow()
                                playerrow.name = dialog.findViewById<EditText>(R.id.input_namePlayer).text.toString()
                                // Only the name and these flags are set here; uid, level, stars
                                // and picture keep whatever defaults PlayerRow gives them.
                                playerrow.nonAccountPlayer= true
                                playerrow.removable= true
                                (playerList as ArrayList<PlayerRow>).add(0,playerrow)
                                adapter!!.notifyDataSetChanged()
                                dialog.dismiss()
                            } else{
                                Toast.makeText(applicationContext, resources.getString(R.string.enteraname), Toast.LENGTH_LONG).show()
                            }

                        }
                    }
                })
            }
        });


        //Continue to category selection
        findViewById<FancyButton>(R.id.btn_playerAddNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // At least two rows are needed, for example the own row plus one added player.
                // With one row or none, the add button, the hint and this button shake and nothing
                // is written.
                if(playerList!!.size<=1){
                    val shake = android.view.animation.AnimationUtils.loadAnimation(this@PlayerSelectionActivity, R.anim.shake)
                    findViewById<FancyButton>(R.id.btn_addplayer).startAnimation(shake)
                    findViewById<TextView>(R.id.textView10).startAnimation(shake)
                    findViewById<FancyButton>(R.id.btn_playerAddNext).startAnimation(shake)
                    return
                }
                else{
                    // Continuing is blocked while any invite is still pending. The shake goes to
                    // the pending row's view, if it is on screen.
                    for(i in playerList!!.indices){
                        if ((playerList as ArrayList<PlayerRow>)[i].invitePending) {
                            val shake = android.view.animation.AnimationUtils.loadAnimation(this@PlayerSelectionActivity, R.anim.shake)
                            recyclerView!!.findViewHolderForAdapterPosition(i)?.itemView?.startAnimation(shake)
                            return
                        }
                    }
                }

                     // Creates a new talk under the current user, with a client-generated id that
                     // goes into the document and into the intent below.
                     val talkRef = db.collection("users").document(mAuth.uid.toString()).collection("talks").document()
                    var player_insertData = HashMap<String, Any?>()
                    player_insertData.put("uid",mAuth.currentUser?.uid)
                    player_insertData.put("id",talkRef.id)
                    player_insertData.put("created",Timestamp.now())
                    // Each row becomes a map, kept in list order. Example: own row first, then
                    // player A and then player B added gives [B, A, own].
                    var playersList = ArrayList<HashMap<String, Any?>>()
                    for (j in (playerList as ArrayList<PlayerRow>).indices) {
                        var player_map = HashMap<String, Any?>()
                        player_map.put("uid",(playerList as ArrayList<PlayerRow>)[j].uid)
                        player_map.put("name",(playerList as ArrayList<PlayerRow>)[j].name)
                        player_map.put("level",(playerList as ArrayList<PlayerRow>)[j].level)
                        player_map.put("stars",(playerList as ArrayList<PlayerRow>)[j].stars)
                        player_map.put("profile_picture",(playerList as ArrayList<PlayerRow>)[j].profile_picture)
                        playersList.add(player_map)


                    }
                    player_insertData.put("players",playersList)
                    // The success callback does nothing; moving on is driven by the snapshot
                    // listener below instead.
                    talkRef.set(player_insertData).addOnSuccessListener(object: OnSuccessListener<Void>  {
                        override fun onSuccess(p0: Void?) {
                        }
                    })
                    // Firestore reports the local write right away, so this usually fires before
                    // the server confirms. gameStarted makes later events do nothing.
                    talkRef.addSnapshotListener(object : com.google.firebase.firestore.EventListener<DocumentSnapshot> {
                        override fun onEvent(snapshot: DocumentSnapshot?, firebaseFirestoreException: FirebaseFirestoreException?) {
                            if(!gameStarted){
                                gameStarted = true
                                //Continue to category selection
                                val intent = Intent(this@PlayerSelectionActivity, CategorySelectionActivity::class.java)
                                intent.putExtra("talkId", talkRef.id)
                                startActivity(intent)
                                // Finishing removes this screen from the back stack, and its
                                // listeners are removed in onDestroy.
                                finish()

                            }



                        }}).also { registrations.add(it) }


                }
          })
    }

    /**
     * Removes every listener stored in registrations. The one-shot lookups in the dialog remove
     * themselves and are not in this list.
     */
    override fun onDestroy() {
        for (registration in registrations) registration.remove()
        super.onDestroy()
    }

    /**
     * The toolbar's up arrow behaves like the back button. The call to super still runs afterwards
     * and supplies the return value.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {

            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
