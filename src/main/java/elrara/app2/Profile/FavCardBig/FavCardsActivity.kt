/*
 * Shows the signed-in user's liked cards in a single-column list. onCreate configures the toolbar
 * and status bar. It then creates an empty list and gives that same list to FavCardBigAdapter.
 * About 100 ms later it reads users/<uid>/liked from Firestore and turns each document into a
 * FavCardBig. Content is taken in German or English depending on the device language. The cards
 * are appended to the shared list, followed by a single adapter refresh. The toolbar handles the
 * up arrow and a settings item.
 */
package elrara.app2.Profile.FavCardBig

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
import com.google.firebase.storage.FirebaseStorage

import java.util.Locale

import elrara.app2.R
import elrara.app2.Settings.SettingsActivity

class FavCardsActivity : AppCompatActivity() {

    var recyclerView: RecyclerView? = null
    var adapter: FavCardBigAdapter? = null
    /**
     * The adapter holds this same instance: this activity appends to it and the adapter removes
     * from it.
     */
    var favCardList: MutableList<FavCardBig>? = null
    lateinit var db: FirebaseFirestore
    lateinit var mAuth: FirebaseAuth
    lateinit var storage: FirebaseStorage


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fav_cards)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        mAuth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()

        val window = window
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // finally change the color
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)




        recyclerView = findViewById(R.id.profile_favsRecyclerview)

        favCardList = ArrayList()
        // The list must exist before this call because the adapter keeps a reference to it.
        adapter = FavCardBigAdapter(this, favCardList!!)

        val layoutManager = GridLayoutManager(applicationContext, 1, RecyclerView.VERTICAL, false)

        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = adapter

        // The Handler posts to this thread's looper, so the query starts roughly 100 ms after
        // onCreate. Its success callback then fills the list.
        Handler().postDelayed({
            db.collection("users").document(mAuth.uid!!).collection("liked").get().addOnSuccessListener {
                for (x in 0 until it.documents.size) {
                    val favcard = FavCardBig()
                    val locale = Locale.getDefault()
                    // Only language "de" selects content_de; every other locale uses content_en. A
                    // missing field yields the text "null", because toString on a null value
                    // returns that word.
                    if (locale.language == "de") {
                        favcard.content = it.documents[x].get("content_de").toString()
                    } else {
                        favcard.content = it.documents[x].get("content_en").toString()
                    }
                    // The Long casts throw if a document lacks type or level, or stores them as
                    // non-integers.
                    favcard.type = it.documents[x].get("type") as Long
                    favcard.id = it.documents[x].id
                    favcard.level = it.documents[x].get("level") as Long

                    favCardList!!.add(favcard)

                }
                // One full refresh after every document has been appended, rather than one
                // notification per item.
                adapter!!.notifyDataSetChanged()
            }
        }, 100)
    }




    //region Toolbar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // No menu resource is inflated here; returning true still lets the options menu be shown.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when {
            // Handles the up arrow enabled in onCreate.
            item != null && item.itemId == android.R.id.home -> {
                onBackPressed()
            }
            item != null && item.itemId == R.id.action_settings
            -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
        }
        // Both handled cases still fall through to the superclass handler.
        return super.onOptionsItemSelected(item)
    }

    //endregion
}
