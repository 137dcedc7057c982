package elrara.app2.Profile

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
import android.view.View
import android.view.Window
import android.view.WindowManager

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage
import com.bumptech.glide.Glide
import com.firebase.ui.storage.images.FirebaseImageLoader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_own_profile.*

import elrara.app2.Profile.FavCardBig.FavCardsActivity
import elrara.app2.Profile.TalkCardBig.TalkCardsActivity
import elrara.app2.R
import elrara.app2.Settings.SettingsActivity

/**
 * This screen shows the signed-in user's level, name, picture, recent talks and liked cards, all
 * read from Firestore and Storage.
 */
class OwnProfileActivity : AppCompatActivity() {
    //global variables to load db and storage
    lateinit var  mAuth : FirebaseAuth
    lateinit var  db : FirebaseFirestore
    lateinit var  storage : FirebaseStorage
    /**
     * This is overwritten on every snapshot of the user document.
     */
    var profilepictureRefName : String? = null
    //setting talkcardlist & adapter variables for recyclerview
    var recyclerView : RecyclerView? = null
    /**
     * These lists are declared as List but always hold an ArrayList, which is why they are cast
     * before items are added.
     */
    var talkCardList : List<TalkCardSmall>?=null
    var adapter: TalkCardSmallAdapter?=null
    //setting talkcard favs list & adapter variables for recyclerview
    var recyclerViewFavs : RecyclerView? = null
    var favCardsList : List<FavCard>?=null
    var adapterFavs: FavCardAdapter?=null
    //listeners on the user document and on its level, removed when the screen is destroyed
    var userRegistration : ListenerRegistration? = null
    var levelsRegistration : ListenerRegistration? = null


    /**
     * The user document is listened to live. Talks and liked cards are read once, after a short
     * delay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        //set activity content
        super.onCreate(savedInstanceState)
        // The layout must be inflated before any synthetic view property below is touched.
        setContentView(R.layout.activity_own_profile)

        //set SUPPORTACTION BAR
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar must be set before supportActionBar is used, or supportActionBar stays null.
        setSupportActionBar(myToolbar)
        //Show back arrw button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        //Show back arrw button
        supportActionBar?.setDisplayShowHomeEnabled(true)

        //initialise db, storage & auth to fectch data
        mAuth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()

        // set STATUS BAR color: clear translucent flag, draw system bar background and set new statusbar color //
        val window: Window = window
        // The status bar colour only takes effect when the translucent flag is cleared and the
        // window draws the system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)

        //make the talks recyclerview not focusable
        profile_talksRecyclerview.isFocusable = false

        //intanciate profiles background gradient's pulsator-layout start
        pulsator.start()

        // scroll the profile to the top
        scrollview_ownprofile.scrollTo(0,0)

        //pull profile picture, level and name from listener and fill the blanks
        userRegistration = db.collection("users").document(mAuth.uid.toString()).addSnapshotListener(MetadataChanges.INCLUDE,EventListener<DocumentSnapshot> { snapshot, e ->
            if(snapshot?.get("stars") == null) return@EventListener
            // Firestore returns whole numbers as Long, so "stars" must be stored as an integer for
            // this cast to hold.
            val stars = snapshot?.get("stars") as Long

            //get level from levels by using the users stars
            val docRefLevels = db.collection("levels").whereLessThanOrEqualTo("stars", stars).orderBy("stars",Query.Direction.DESCENDING)

            // Matching levels have a threshold at or below the user's stars, sorted descending, so
            // the first document is the highest level reached. With 120 stars and thresholds 0,
            // 50, 100 and 200, the level at 100 is chosen. The previous star count's listener is
            // removed first.
            levelsRegistration?.remove()
            levelsRegistration = docRefLevels.addSnapshotListener(EventListener<QuerySnapshot> { snapshot, e ->
                if(snapshot?.firstOrNull()?.get("id") == null) return@EventListener
                // The level number is the "id" field of the level document, not the document id.
                val level = snapshot?.first()?.get("id") as Long

                // Only German uses the "_de" fields. Every other language falls back to the "_en"
                // fields.
                if(Locale.getDefault().language == "de") {
                    //translate title text german
                    welcomescreen_levelnname.text = resources.getString(R.string.level) + " " + level.toString() + " " + snapshot.first()?.get("name_de")
                    //insert desc to output
                    welcomescreen_leveldesc.text = snapshot?.first()?.get("desc_de").toString()
                } else {
                    //translate title text english
                    welcomescreen_levelnname.text = resources.getString(R.string.level) + " " + level.toString() + " " + snapshot.first()?.get("name_en")
                    //insert desc to output
                    welcomescreen_leveldesc.text = snapshot?.first()?.get("desc_en").toString()
                }


                //fill gradient with correct colour depending on the level
                val shader: Shader?
                if (level >= 30) {
                    // The gradient runs vertically from 0 to 400, and CLAMP fills rows 400 to 528
                    // of the bitmap with the end colour. Levels of 30 and above get this pair, 15
                    // to 29 the next, 0 to 14 the third, and negative levels the last.
                    shader = LinearGradient(0f, 0f, 0f, 400f, Color.parseColor("#f6416c"), Color.parseColor("#fff5b7"), Shader.TileMode.CLAMP)
                } else if (level >= 15){
                    shader = LinearGradient(0f, 0f, 0f, 400f, Color.parseColor("#3f328d"), Color.parseColor("#7863fe"), Shader.TileMode.CLAMP)
                } else if (level >= 0){
                   shader = LinearGradient(0f, 0f, 0f, 400f, Color.parseColor("#5efce8"), Color.parseColor("#736efe"), Shader.TileMode.CLAMP)
                } else{
                    shader = LinearGradient(0f, 0f, 0f, 400f, Color.parseColor("#8c1bab"), Color.parseColor("#f660a1"), Shader.TileMode.CLAMP)
                }

                val p = Paint()
                // Dithering softens colour banding in the gradient.
                p.isDither = true
                p.shader = shader
                // The bitmap is 528 x 528 ARGB_8888, about 1.1 MB (528 * 528 * 4 bytes), and is
                // rebuilt each time the levels listener fires.
                val bitmap = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawRect(RectF(0f, 0f, 528f, 528f), p);
                gradientpb.setImageBitmap(bitmap);
            })

            //Load name
            welcomescreen_name.text = snapshot?.get("name").toString()

            //get Profilepicture Ref from own profile to load it from storage as profile picture
            profilepictureRefName = snapshot?.get("profile_picture").toString()
            // A missing "profile_picture" field becomes the literal text "null" in this path. The
            // placeholder image shows until Glide has loaded the picture.
            val profilepicRef = FirebaseStorage.getInstance().getReference().child("profile_pictures/" + profilepictureRefName)

            //load profile picture into the profile_image fied
            Glide.with(applicationContext).using(FirebaseImageLoader()).load(profilepicRef).placeholder(resources.getDrawable(R.mipmap.unknown_user_whitebg)).dontAnimate().into(profile_image)
        })


        //on EditProfile button press go to EditProfileActivity
        btn_editprofile.setOnClickListener {
            startActivity(Intent(this, EditProfileActivity::class.java))
        }

        //on btnViewAllFavs button press go to FavCardsActivity
        btn_ViewAllFavs.setOnClickListener {
            startActivity(Intent(this, FavCardsActivity::class.java))
        }

        //on btnViewAllTalks button press go to TalkCardsActivity
        btn_ViewAllTalks.setOnClickListener {
            startActivity(Intent(this, TalkCardsActivity::class.java))
        }

        //find the talks list
        recyclerView = findViewById(R.id.profile_talksRecyclerview)

        //create empty talkCardList to save all Talkcard-Datas
        talkCardList = ArrayList<TalkCardSmall>()

        //pass context to recycler view and add talkcardlist to view entrys
        adapter = TalkCardSmallAdapter(applicationContext,talkCardList as ArrayList<TalkCardSmall>)
        // One span in horizontal orientation gives a single row that scrolls sideways.
        recyclerView!!.layoutManager = GridLayoutManager(applicationContext, 1,GridLayoutManager.HORIZONTAL,false)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = adapter

        //fectch the data for the horizontal scrolling Recyclerview after a short delay
        Handler().postDelayed({
            // This runs on the main thread about 5 ms after onCreate returns. mAuth.uid!! throws
            // if no user is signed in. Talks are listed newest first.
            db.collection("users").document(mAuth.uid!!).collection("talks").orderBy("created",Query.Direction.DESCENDING)
                    .get()
                    .addOnSuccessListener {
                        for (i in 0 until it.documents.size) {
                            //only talks where the first player got stars are shown
                            if (((it.documents[i].get("players") as ArrayList<HashMap<String, Any?>>)[0])["starsGot"] != null) {
                                val talkcard = TalkCardSmall()
                                //get the name of the talk
                                talkcard.talk_title = it.documents[i].get("name").toString()
                                //create lists for the profile picture names, for the starsAdded and for the levels
                                val profilePicArray : ArrayList<String> = ArrayList()
                                // These three lists run parallel by player position, so index n
                                // always refers to the same player.
                                val gotStarsArray : ArrayList<Long> = ArrayList()
                                val levelsArray : ArrayList<Long> = ArrayList()
                                //fill the lists with the information of each player
                                for (ia in 0 until (it.documents[i].get("players") as ArrayList<HashMap<String, Any?>>).size) {
                                    profilePicArray.add(((it.documents[i].get("players") as ArrayList<HashMap<String, Any?>>)[ia])["profile_picture"].toString())
                                    gotStarsArray.add(((it.documents[i].get("players") as ArrayList<HashMap<String, Any?>>)[ia])["starsGot"] as Long? ?: 0L)
                                    levelsArray.add(((it.documents[i].get("players") as ArrayList<HashMap<String, Any?>>)[ia])["level"] as Long)
                                }
                                //add them to the card
                                talkcard.profile_pictures = profilePicArray
                                talkcard.stars_added = gotStarsArray
                                talkcard.levels = levelsArray
                                (talkCardList as ArrayList<TalkCardSmall>).add(talkcard)
                            }
                        }
                        // The adapter is refreshed once, after all cards are added.
                        adapter!!.notifyDataSetChanged()
                    }
        }, 5)

        //find the liked cards list
        recyclerViewFavs = findViewById(R.id.profile_favsRecyclerview)
        //create empty favCardsList to save all FavCard-Datas
        favCardsList = ArrayList<FavCard>()
        //pass context to recycler view and add favcardslist to view entrys
        adapterFavs = FavCardAdapter(this,favCardsList as ArrayList<FavCard>)
        // This list uses the same single horizontal row as the talks list.
        recyclerViewFavs!!.layoutManager = GridLayoutManager(applicationContext, 1,GridLayoutManager.HORIZONTAL,false)
        recyclerViewFavs!!.itemAnimator = DefaultItemAnimator()
        recyclerViewFavs!!.adapter = adapterFavs

        //fectch the data for the horizontal scrolling Recyclerview after a short delay
        Handler().postDelayed({
            // Liked cards are listed by "added", newest first. An empty result hides the label and
            // button, and leaves the list invisible but still taking space.
            db.collection("users").document(mAuth.uid!!).collection("liked").orderBy("added",Query.Direction.DESCENDING)
                    .get()
                    .addOnSuccessListener {
                        for (i in 0 until it.documents.size) {
                            val favcard = FavCard()
                            
                            //get card content depending on phone language
                            if(Locale.getDefault().language == "de")
                                // This uses the same language rule as the level title: German gets
                                // "content_de", every other language "content_en".
                                favcard.content = it.documents[i].get("content_de").toString()
                            else
                                favcard.content = it.documents[i].get("content_en").toString()

                            //get card type
                            favcard.type = it.documents[i].get("type") as Long

                            //get card id (-> doc id)
                            val id = it.documents[i].id
                            // The card id is the Firestore document id, not a field in the
                            // document.
                            favcard.id = id

                            //get card level
                            favcard.level = it.documents[i].get("level") as Long

                            (favCardsList as ArrayList<FavCard>).add(favcard)
                        }

                        //hide the fav cards section if there are no cards fectched
                        if(favCardsList!!.size == 0) {
                                    //hide the label for fav cards
                            likedcardslabel.visibility = View.GONE

                            //hide the button to see all fav cards
                            btn_ViewAllFavs.visibility = View.GONE

                            //set recyclerview for fav cards to invisible, still taking space
                            profile_favsRecyclerview.visibility = View.INVISIBLE
                        }

                        //update the data in adapter
                        adapterFavs!!.notifyDataSetChanged()
                    }
        }, 5)
    }


    override fun onDestroy() {
        userRegistration?.remove()
        levelsRegistration?.remove()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_profile, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        //handle back arrow press
        if(item?.itemId ==  android.R.id.home) {
            // The toolbar up arrow acts like the system back button.
            onBackPressed()
        }

        //if settings is pressed go to settings activity
        if(item?.itemId  == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // The result of super is returned even after the up arrow or settings item has been
        // handled here.
        return super.onOptionsItemSelected(item)
    }
}
