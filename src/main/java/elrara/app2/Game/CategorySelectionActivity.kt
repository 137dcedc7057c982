/*
 * Lets the user choose which of three content categories (tasks, questions, quotes) to include in
 * a game for a talk, then starts GameActivity with those choices. onCreate builds three
 * CategoryRow entries in a fixed order (index 0 tasks, 1 questions, 2 quotes), and the Next button
 * reads their active flags by those indexes. updateAvailable nests three Firestore snapshot
 * listeners per row (admin minimum level, the user's stars, the level reached) to set each row's
 * available flag, and every registration goes into registrations, which onDestroy removes. A
 * ticker and a label show how many rows are active, recounted after touches and after each
 * availability update.
 */
package elrara.app2.Game

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.rd.utils.DensityUtils
import com.robinhood.ticker.TickerUtils
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter
import kotlinx.android.synthetic.main.activity_category_selection.*
import elrara.app2.Profile.CategoryRow
import elrara.app2.Profile.CategoryRowAdapter
import elrara.app2.R
import elrara.app2.helper.GridSpacingItemDecoration

class CategorySelectionActivity : AppCompatActivity() {

    /**
     * Persistence is switched on in onCreate before this screen runs any query on the instance.
     */
    lateinit var db: FirebaseFirestore
    var recyclerView: RecyclerView? = null
    var adapter: CategoryRowAdapter? = null
    /**
     * The same list object is handed to the adapter, so changes to rows or to the list show after
     * a notifyDataSetChanged call.
     */
    var categoryList: MutableList<CategoryRow>? = null
    /**
     * Read from the launching intent and forwarded unchanged to GameActivity.
     */
    lateinit var talkId: String
    lateinit var mAuth: FirebaseAuth
    /** The screen's snapshot listeners, removed in onDestroy. */
    val registrations = ArrayList<ListenerRegistration>()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_selection)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)

        db = FirebaseFirestore.getInstance()
        val settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build()
        db.firestoreSettings = settings
        mAuth = FirebaseAuth.getInstance()

        talkId = intent.getStringExtra("talkId")

        val window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(applicationContext,R.color.colorPrimary)

        tickerSelected.setAnimationDuration(750L);
        tickerSelected.setAnimationInterpolator(OvershootInterpolator())
        tickerSelected.gravity = Gravity.START
        tickerSelected.setCharacterLists(TickerUtils.provideNumberList())
        // Shown until the first recount replaces it with the real number of active rows.
        tickerSelected.setText("1")


        recyclerView = findViewById<RecyclerView>(R.id.recyclerview_categrories)
        categoryList = ArrayList()
        adapter = CategoryRowAdapter(applicationContext, categoryList!!)


        // One span gives a single-column list, and the spacing decoration below is built with the
        // same span count of 1.
        val mLayoutManager = GridLayoutManager(applicationContext, 1, GridLayoutManager.VERTICAL, false)

        recyclerView!!.layoutManager = mLayoutManager

        val spanCount = 1
        // 16 dp is converted to pixels for the current screen density.
        val spacing = DensityUtils.dpToPx(16)
        val includeEdge = false
        recyclerView!!.addItemDecoration(GridSpacingItemDecoration(spanCount, spacing, includeEdge))
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        val scaleInAdapter = ScaleInAnimationAdapter(adapter)
        // With false, rows play the scale-in animation every time they are bound, not only on
        // their first appearance.
        scaleInAdapter.setFirstOnly(false)
        recyclerView!!.adapter = scaleInAdapter



        // add tasks category
        var category = CategoryRow()
        category.name = resources.getString(R.string.tasks)
        category.desc = resources.getString(R.string.tasksDesc)
        category.image = R.mipmap.flame
        // The availability listeners answer later, on the main thread, after onCreate has
        // finished, so the row is already in the list when its flags change.
        updateAvailable("tasks",category,adapter!!);
        // Adding at 0, 1 and 2 appends in order; the Next button and the extras rely on exactly
        // these indexes.
        categoryList!!.add(0,category)

        category = CategoryRow()
        category.name = resources.getString(R.string.questions)
        category.desc = resources.getString(R.string.questionsDesc)
        category.image = R.mipmap.chat_colored
        updateAvailable("questions",category,adapter!!);
        categoryList!!.add(1,category)

        category = CategoryRow()
        category.name = resources.getString(R.string.quotes)
        category.desc = resources.getString(R.string.quotesDesc)
        category.image = R.mipmap.graduation_colored
        updateAvailable("quotes",category,adapter!!);
        categoryList!!.add(2,category)

        adapter!!.notifyDataSetChanged()



        btn_chooseCategoryNext.setOnClickListener {
            // With no category active the list shakes and the screen stays open.
            if(!categoryList!!.get(0).active && !categoryList!!.get(1).active && !categoryList!!.get(2).active){
                val shake = AnimationUtils.loadAnimation(applicationContext, R.anim.shake);
                recyclerView!!.startAnimation(shake);
            }else{
                val intent = Intent(this, GameActivity::class.java)
                intent.putExtra("talkId", talkId)
                // Index 1 is questions, index 0 tasks and index 2 quotes, matching the order the
                // rows were added in.
                intent.putExtra("questions", categoryList!!.get(1).active)
                intent.putExtra("tasks", categoryList!!.get(0).active)
                intent.putExtra("quotes", categoryList!!.get(2).active)
                startActivity(intent)
                // Finishing means pressing back in the game does not return to this selection
                // screen.
                this.finish()
            }
        }

        recyclerView?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // Called for each touch event on the list; the recount runs 500 ms later, so it reads
            // the active flags after that touch has been handled.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean
            {
                Handler().postDelayed({
                    var count = 0
                    for(i in 0..categoryList!!.size - 1){
                        if(categoryList!!.get(i).active){
                            count += 1
                        }
                    }
                    tickerSelected.setText(count.toString(),true)
                    // More than one active row uses the plural label; zero or one uses the
                    // singular.
                    if(count > 1 ){
                        textView12.text = resources.getString(R.string.itemsselected)
                    }else{
                        textView12.text = resources.getString(R.string.itemselected)
                    }
                }, 500)

                // Returning false lets the touch pass on to the rows themselves.
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                Handler().postDelayed({
                    var count = 0
                    for(i in 0..categoryList!!.size - 1){
                        if(categoryList!!.get(i).active){
                            count += 1
                        }
                    }
                    tickerSelected.setText(count.toString(),true)
                }, 500)
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }
        })

    }

    /**
     * Three listeners are nested: the admin document gives the row's minimum level, the user
     * document gives the star count, and the levels query gives the level reached. Each event of
     * an outer listener registers a new inner listener, and every registration is kept in
     * registrations for onDestroy.
     */
    private fun updateAvailable(category: String,categoryrow: CategoryRow, adapter: CategoryRowAdapter) {
        // INCLUDE also fires events on metadata-only changes, such as a switch between cached and
        // server data.
        db.collection("admin_preferences").document("talk_content_availability").addSnapshotListener(MetadataChanges.INCLUDE, EventListener { snapshot, e ->

            snapshot ?: return@EventListener
            // The field name is the category key, e.g. "quotes", and its value is that category's
            // minimum level.
            val minLvl = snapshot.get(category) as Long
            categoryrow.minLvl = minLvl
            // This requires a signed-in user, since the uid is force-unwrapped.
            db.collection("users")
                    .document(mAuth.uid!!)
                    .addSnapshotListener(MetadataChanges.INCLUDE, EventListener { snapshot, e ->
                        snapshot ?: return@EventListener
                        // A user with no "stars" field counts as 0, so only a level whose
                        // threshold is 0 or below can match.
                        val currentXp = snapshot.get("stars") as Long? ?: 0L
                        db.collection("levels")
                                .whereLessThanOrEqualTo("stars", currentXp)
                                .orderBy("stars", Query.Direction.DESCENDING).addSnapshotListener(object: EventListener<QuerySnapshot> {
                            override fun onEvent(documentSnapshots: QuerySnapshot?, e: FirebaseFirestoreException?) {
                                // The query returns levels whose star threshold is at or below the
                                // user's stars, highest first, so the first is the level reached.
                                // With thresholds 0, 100 and 250 and 180 stars, the 100-star level
                                // is used.
                                // No level yet (an empty or failed query) leaves the row as it is.
                                var level = documentSnapshots?.firstOrNull()?.get("id") as Long? ?: return
                                // For example, level 2 against a minimum of 3 makes the row
                                // unavailable, and level 3 or higher makes it available.
                                categoryrow.available = level>=minLvl
                                // This is the same recount as after touches, run again because
                                // availability can change while the screen is open.
                                var count = 0
                                for(i in 0..categoryList!!.size - 1){
                                    if(categoryList!!.get(i).active){
                                        count += 1
                                    }
                                }
                                tickerSelected.setText(count.toString(),true)
                                if(count > 1 ){
                                    textView12.text = resources.getString(R.string.itemsselected)
                                }else{
                                    textView12.text = resources.getString(R.string.itemselected)
                                }
                                // Rebinds every row so the new available flag is drawn.
                                adapter.notifyDataSetChanged();
                            }

                        }).also { registrations.add(it) }
                    }).also { registrations.add(it) }
        }).also { registrations.add(it) }
    }

    override fun onDestroy() {
        // Stops all the Firestore listeners that updateAvailable registered, including the nested
        // ones.
        for (registration in registrations) registration.remove()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                // Respond to the action bar's Up/Home button
                android.R.id.home -> onBackPressed()
            }
        }

        // The superclass result is returned even after home is handled here.
        return super.onOptionsItemSelected(item)
    }

}
