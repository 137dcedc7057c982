/*
 * Runs a card game for one talk: onCreate reads the talk id and the chosen card types from the
 * launching intent, subscribes to the signed-in user's talk document in Firestore, and hands this
 * activity to the listener objects behind the card, the buttons and that subscription. The public
 * fields hold the game's state next to those listeners, and the player lists start empty until the
 * first snapshot fills them. Every snapshot registration goes into one list so onDestroy can
 * detach them all. Two wave views loop decorative animations for the screen's whole life, and the
 * card can be captured as a bitmap and shared through a FileProvider.
 */
package elrara.app2.Game

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import com.gelitenight.waveview.library.WaveView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.Game.ViewPagify.ViewPagify
import elrara.app2.R

/**
 * The view lookups and listener wiring in onCreate must run before the user can interact, and the
 * talk listener must be registered before any state that depends on the talk document is read.
 */
class GameActivity : AppCompatActivity() {
    lateinit var db : FirebaseFirestore
    lateinit var mAuth : FirebaseAuth
    lateinit var talkId : String

    /**
     * These five lists are set to empty ArrayLists in onCreate, so code reading them before the
     * talk snapshot arrives sees size zero instead of an uninitialised lateinit.
     */
    lateinit var nameArray : List<String>
    lateinit var pbArray : List<String>
    lateinit var starsArray : List<Long>
    lateinit var starsGotArray : List<Long>
    lateinit var cardsArrayForLikes : List<Map<String, Any>>
    var gameSaved = false
    var gameCounted = false
    var ownLevel = 0L
    var likedCard = false
    var numberOfCards = 0
    var playerIndex = 0
    var cardIndex = 0
    /**
     * Built in onCreate by appending "1", "2" and "3" in that fixed order for each enabled type,
     * so questions plus quotes gives "13" and no enabled type leaves it empty.
     */
    var allowedTypes = ""
    lateinit var mPager : ViewPagify
    // The screen's snapshot listeners, removed when it is destroyed.
    val registrations = ArrayList<ListenerRegistration>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
        }


        db=FirebaseFirestore.getInstance()
        mAuth = FirebaseAuth.getInstance()
        // The launching intent must carry a "talkId" extra, because the value goes straight into a
        // non-null String and also names the Firestore document listened to below.
        talkId = intent.getStringExtra("talkId")
        mPager=findViewById<ViewPagify>(R.id.pager)

        // Empty until the first talk snapshot replaces them.
        nameArray = ArrayList()
        starsArray = ArrayList()
        pbArray = ArrayList()
        starsGotArray= ArrayList()
        cardsArrayForLikes= ArrayList()




        // Colour the status bar
        val window = this.window
        // The translucent flag must be cleared and the system-bar flag added, or setting
        // statusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)



        val btnReady =findViewById<FancyButton>(R.id.game_card_btnReady)
        btnReady.setClickable(false)

        //check whether which card types to play
        if(intent.getBooleanExtra("questions", false)) {
            // Each flag is read with a default of false, so an intent without it simply leaves
            // that type out.
            allowedTypes += "1"
        }

        if(intent.getBooleanExtra("tasks", false)) {
            allowedTypes += "2"
        }

        if(intent.getBooleanExtra("quotes", false)) {
            allowedTypes += "3"
        }





        //// -------- GETTING STUFF FROM DB AND THE GENERAL GAME SETUP -------- ////

        val talksRef = db.collection("users").document(mAuth.uid!!).collection("talks")
        // This listener fires on every change to the talk document, including the writes this
        // screen makes itself. Only the first firing fills the player lists.
        registrations.add(talksRef.document(talkId).addSnapshotListener(GameActivityDocumentListener(this)))




        // The Ready button only hides itself, uncovering whatever lies beneath it in the layout.
        btnReady.setOnClickListener {
            btnReady.visibility = View.GONE
        }
        // Tapping the card is handled by a listener that gets this activity.
        findViewById<CardView>(R.id.card_game_cardViewLayout).setOnClickListener(GameActivityCardClickListener(this))

        val btnCompleted = findViewById<FancyButton>(R.id.game_card_btnCompleted)
        // The Completed and Failed buttons share one listener class, and only the Failed one gets
        // a MediaPlayer as well.
        btnCompleted.setOnClickListener(CardFlipClickListener(this))


        // Created once here and reused on every Failed click, rather than created per tap.
        val mp = MediaPlayer.create(applicationContext, R.raw.negative)
        val btnFailed  = findViewById<FancyButton>(R.id.game_card_btnFailed)
        btnFailed .setOnClickListener(CardFlipClickListener(this, mp))

        val btnShowResults = findViewById<FancyButton>(R.id.game_btnShowresults)
        btnShowResults.setOnClickListener(ShowResultsClickListener(this))

        // Shares the card exactly as it is drawn right now, so the image matches what the user
        // sees.
        findViewById<FancyButton>(R.id.game_card_btnShare).setOnClickListener {
            shareImage(loadBitmapFromView(findViewById<CardView>(R.id.card_game_cardViewLayout)))
        }


        val btnLike = findViewById<FancyButton>(R.id.game_card_btnLike)
        btnLike.setOnClickListener(LikeClickListener(this))



        /////////////  WATERWAVEVIEW

        findViewById<WaveView>(R.id.waveview).setShapeType(
            WaveView.ShapeType.SQUARE
        )
        // The alpha byte in the colour string makes the waves mostly see-through over the
        // background.
        findViewById<WaveView>(R.id.waveview).setWaveColor(
            Color.parseColor("#10ffffff"),
            Color.parseColor("#10ffffff")
        )
        findViewById<WaveView>(R.id.waveview).setShowWave(true)

        // The three animators below are played together so the wave scrolls, swells and rises at
        // once.
        val waveAnimatorSet: AnimatorSet = AnimatorSet()

        val animatorSetItemList: ArrayList<Animator> = ArrayList()

        // ObjectAnimator drives the WaveView through its setter for the named property, so each
        // name must match a setter on WaveView. The shift runs 0 to 1 every 2000 ms and restarts,
        // giving a steady sideways scroll.
        val waveShiftRatioAnimator: ObjectAnimator = ObjectAnimator.ofFloat(
                findViewById<WaveView>(R.id.waveview),
                "waveShiftRatio",
                *floatArrayOf(0f, 1f)
        )
        waveShiftRatioAnimator.repeatCount = ObjectAnimator.INFINITE
        waveShiftRatioAnimator.duration = 2000
        waveShiftRatioAnimator.interpolator = LinearInterpolator()
        animatorSetItemList.add(waveShiftRatioAnimator)

        // Amplitude swings between 0.05 and 0.2 of the view height over 10 s and then plays
        // backwards, so a full swell cycle takes 20 s.
        val amplitudeRatioAnimator: ObjectAnimator = ObjectAnimator.ofFloat(
                findViewById<WaveView>(R.id.waveview),
                "amplitudeRatio",
                *floatArrayOf(0.05f, 0.2f)
        )
        amplitudeRatioAnimator.repeatCount = ObjectAnimator.INFINITE
        amplitudeRatioAnimator.repeatMode = ObjectAnimator.REVERSE
        amplitudeRatioAnimator.duration = 10000
        amplitudeRatioAnimator.interpolator = DecelerateInterpolator()
        animatorSetItemList.add(amplitudeRatioAnimator)

        // The water level moves between 0.35 and 0.5 of the height with the same 10 s reversing
        // pattern.
        val waterLevelRatioAnimator: ObjectAnimator = ObjectAnimator.ofFloat(
                findViewById<WaveView>(R.id.waveview),
                "waterLevelRatio",
                *floatArrayOf(0.35f, 0.5f)
        )
        waterLevelRatioAnimator.duration = 10000
        waterLevelRatioAnimator.repeatCount = ObjectAnimator.INFINITE
        waterLevelRatioAnimator.repeatMode = ObjectAnimator.REVERSE
        waterLevelRatioAnimator.interpolator = DecelerateInterpolator()
        animatorSetItemList.add(waterLevelRatioAnimator)

        waveAnimatorSet.playTogether(animatorSetItemList)
        waveAnimatorSet.start()


        // The second wave uses a smaller amplitude range (0.05 to 0.12, linear), a wider level
        // range (0.2 to 0.5) and a 500 ms start delay, so the two layers stay out of step.
        findViewById<WaveView>(R.id.waveview2).setShapeType(
            WaveView.ShapeType.SQUARE
        )
        findViewById<WaveView>(R.id.waveview2).setWaveColor(
            Color.parseColor("#10ffffff"),
            Color.parseColor("#10ffffff")
        )
        findViewById<WaveView>(R.id.waveview2).setShowWave(true)

        val waveAnimatorSet2: AnimatorSet = AnimatorSet()

        val animatorSetItemList2: ArrayList<Animator> = ArrayList()

        val waveShiftRatioAnimator2: ObjectAnimator = ObjectAnimator.ofFloat(
                findViewById<WaveView>(R.id.waveview2),
                "waveShiftRatio",
                *floatArrayOf(0f, 1f)
        )
        waveShiftRatioAnimator2.repeatCount = ObjectAnimator.INFINITE
        waveShiftRatioAnimator2.duration = 2000
        waveShiftRatioAnimator2.interpolator = LinearInterpolator()
        animatorSetItemList2.add(waveShiftRatioAnimator2)

        val amplitudeRatioAnimator2: ObjectAnimator = ObjectAnimator.ofFloat(
                findViewById<WaveView>(R.id.waveview2),
                "amplitudeRatio",
                *floatArrayOf(0.05f, 0.12f)
        )
        amplitudeRatioAnimator2.repeatCount = ObjectAnimator.INFINITE
        amplitudeRatioAnimator2.repeatMode = ObjectAnimator.REVERSE
        amplitudeRatioAnimator2.duration = 10000
        amplitudeRatioAnimator2.interpolator = LinearInterpolator()
        animatorSetItemList2.add(amplitudeRatioAnimator2)


        val waterLevelRatioAnimator2: ObjectAnimator = ObjectAnimator.ofFloat(
                findViewById<WaveView>(R.id.waveview2),
                "waterLevelRatio",
                *floatArrayOf(0.2f, 0.5f)
        )
        waterLevelRatioAnimator2.repeatCount = ObjectAnimator.INFINITE
        waterLevelRatioAnimator2.repeatMode = ObjectAnimator.REVERSE
        waterLevelRatioAnimator2.duration = 10000
        waterLevelRatioAnimator2.interpolator = DecelerateInterpolator()
        animatorSetItemList2.add(waterLevelRatioAnimator2)

        waveAnimatorSet2.playTogether(animatorSetItemList2)
        waveAnimatorSet2.startDelay = 500
        waveAnimatorSet2.start()


    }

    /**
     * Removes every snapshot listener added in onCreate, so Firestore stops sending updates to a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        for (registration in registrations) registration.remove()
    }


    /**
     * Only the toolbar's home (close) item is handled here. It shows a confirm dialog rather than
     * leaving at once, and the call still falls through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean{

        when(item?.itemId){
            android.R.id.home -> {
                val alert = AlertDialog.Builder(this)

                alert.apply {
                    setTitle(
                            resources.getString(R.string.exitgame)

                    )

                    setMessage(
                            resources.getString(R.string.areyousuretocancelgame)
                    )

                    // Exit goes through onBackPressed, so leaving this way behaves the same as the
                    // system back key.
                    setPositiveButton(resources.getString(R.string.exit),
                        DialogInterface.OnClickListener { dialog, which ->
                            onBackPressed()
                        }
                    )

                    setNegativeButton(resources.getString(R.string.continueplaying),
                        ContinuePlayingListener()
                    )
                }
                val dialog: AlertDialog = alert.create()

                // The button colours are set in the show listener because getButton has no button
                // to return until the dialog has been shown.
                dialog.setOnShowListener(DialogInterface.OnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(
                                    resources.getColor(
                                            R.color.dk_red
                                    )
                            )
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(
                                    resources.getColor(
                                            R.color.colorPrimary
                                    )
                            )
                })
                dialog.show()

            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Renders the view into a new ARGB_8888 bitmap the size of its current width and height. The
     * view must already be measured, since createBitmap rejects a zero width or height. Re-laying
     * it out with its own bounds leaves its position unchanged before drawing onto the canvas.
     */
    fun loadBitmapFromView(v: View): Bitmap {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        v.layout(v.left, v.top, v.right, v.bottom)
        v.draw(c)
        return b
    }

    /**
     * Gives each entry in profilepics one ProfilepictureFragment, passing its picture name and
     * star count. The same position indexes stars, so stars must have at least as many entries as
     * profilepics.
     */
    inner class ScreenSlidePagerAdapter(fm: FragmentManager, val profilepics: List<String>,  val stars: List<Long>) :
            FragmentStatePagerAdapter(fm) {
        /**
         * A fresh fragment is built on each call, and the state pager adapter saves and restores
         * fragment state as pages leave and re-enter.
         */
        override fun getItem(position: Int): Fragment {

            val args = Bundle()
            args.putString("pbName", profilepics[position])
            args.putLong("stars", stars[position])

            val fragInfo = ProfilepictureFragment()
            fragInfo.arguments = args


            return fragInfo
        }

        override fun getCount(): Int {
            return profilepics.size
        }
    }

    /**
     * Writes the bitmap to one fixed file under the app cache, "images/image.png", so each share
     * replaces the last one. It then exposes that file through a content URI and opens an app
     * chooser for sending it.
     */
    fun shareImage(bitmap: Bitmap){
        try {
            val cachePath = File(cacheDir, "images")
            // mkdirs returns false when the folder already exists, which is harmless here.
            cachePath.mkdirs() // don't forget to make the directory
            val stream = FileOutputStream(cachePath.path + "/image.png"
            ) // overwrites this image every time
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val imagePath = File(cacheDir, "images")
        val newFile = File(imagePath, "image.png")
        // The authority string must match a FileProvider declared for this app, and the images
        // folder must be among its shared paths, or getUriForFile throws.
        val contentUri = FileProvider.getUriForFile(this, "elrara.app2.fileprovider", newFile)

        if (contentUri != null) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            // Lets the receiving app read the content URI without needing storage permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.setDataAndType(contentUri, contentResolver.getType(contentUri))
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            shareIntent.type = "image/png"
            startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.chooseanapp)))
        }
    }
}
