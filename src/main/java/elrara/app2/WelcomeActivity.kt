/*
 * Serves as the signed-in home screen: it shows the stars still needed for the next level, wires
 * the profile, stars and new-talk buttons, and opens first-run intro and invite dialogs. It also
 * paints a gradient image and runs two looping wave animations. The user's Firestore document is
 * watched by two listeners, an inline one for star progress and a WelcomeUserListener; their
 * registrations sit in fields and are removed in onDestroy. Each invite dialog holds its own
 * listener, removed on dismiss. onResume reloads the auth user and returns to FirstMeetActivity
 * when there is no user or the reload fails for a non-network reason.
 */
package elrara.app2

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.ActivityOptions
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.TextView
import android.widget.Toast

import com.gelitenight.waveview.library.WaveView
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import kotlinx.android.synthetic.main.activity_welcome.*

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.FirstMeetScreens.FirstMeetActivity
import elrara.app2.Game.CodeOfHonor.CodeofhonorActivity
import elrara.app2.Game.PlayerSelectionActivity
import elrara.app2.Profile.OwnProfileActivity

class WelcomeActivity : AppCompatActivity() {
    lateinit var mAuth: FirebaseAuth
    lateinit var db: FirebaseFirestore
    var dialogShown = false
    /**
     * Shadowed inside the stars listener by a local of the same name, so that listener never reads
     * or writes this field.
     */
    var stars: Long? = null
    var starsFromLastLevel = 0L
    /**
     * Read with !! by the stars listener and the gradient choice, so it must stay non-null; it
     * starts at 0.
     */
    var level: Long? = 0L
    /**
     * Intent extra key that marks an intent as carrying an invite; both onCreate and onNewIntent
     * check it before reading the name, uid and iid extras.
     */
    val ARG_NEWINVITE = "intent:arg_newInvite"
    // The user document's listeners and WelcomeUserListener's current levels listener, released in onDestroy
    var starsRegistration: ListenerRegistration? = null
    var userRegistration: ListenerRegistration? = null
    var levelsRegistration: ListenerRegistration? = null

    /**
     * Firebase handles are set before the signed-in check, because onResume and onDestroy use
     * mAuth and the registration fields even when onCreate returns early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        mAuth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        // Without a user nothing else is set up and the registrations stay null; onResume, which
        // runs next, sees the null user and opens FirstMeetActivity.
        if (mAuth.currentUser == null) return

        val window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)
        // MetadataChanges.INCLUDE makes Firestore call this listener for metadata-only changes as
        // well, such as a local write being confirmed by the server, so the labels are recomputed
        // on those events too.
        starsRegistration = db.collection("users").document(mAuth.uid.toString())
                .addSnapshotListener(MetadataChanges.INCLUDE,
                        object : EventListener<DocumentSnapshot> {
                            override fun onEvent(returnedSnapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                                // On a listener error the labels keep their last values.
                                if (e != null) return

                                val stars = returnedSnapshot!!.get("stars") as Long
                                // Reads the activity's level at each event; the threshold is twice
                                // the next level. Example: level 3 gives (3 + 1) * 2 = 8, so 5
                                // stars shows "3 Sterne" and stars_bg "0/8".
                                val nextStarLevel = (level!! + 1) * 2
                                val starsUntilNextLevel = nextStarLevel - stars
                                stars_needed.text = "$starsUntilNextLevel Sterne"
                                // stars_bg shows a full count only when stars equals the threshold
                                // exactly; any other count, higher or lower, shows 0 over the
                                // threshold.
                                if (stars.toDouble() == nextStarLevel.toDouble()) {
                                    stars_bg.text = "$nextStarLevel/$nextStarLevel"
                                } else {
                                    stars_bg.text = "0/$nextStarLevel"
                                }
                            }
                        })
        // A second listener on the same document, driven by WelcomeUserListener; its registration
        // is removed separately in onDestroy.
        userRegistration = db.collection("users").document(mAuth.uid.toString()).addSnapshotListener(WelcomeUserListener(this))

        // Writes the current instance ID token into the user's document as FCMtoken on every
        // creation. A Firestore update fails if the document does not exist, and no failure
        // listener is attached here.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(it: InstanceIdResult) {
                val newToken = it.token
                db.collection("users").document(mAuth.uid!!).update("FCMtoken", newToken)
            }
        })

        btn_profile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The pulsator is stopped before the shared-element transition; onResume starts it
                // again after a successful user reload.
                pulsator.stop()
                // Both views carry transition names so the profile screen can animate them from
                // their positions here.
                val options = ActivityOptions.makeSceneTransitionAnimation(this@WelcomeActivity,
                        android.util.Pair.create(gradientpb as View, "profilecircle"),
                        android.util.Pair.create(profile_image as View, "profilecirclegradient"))

                val i = Intent(this@WelcomeActivity, OwnProfileActivity::class.java)
                startActivity(i, options.toBundle())
            }
        })

        btn_stars.setOnClickListener(StarsButtonListener(this))

        btn_newtalk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The code-of-honor screen is opened until the codeofhonor_Read preference is
                // true; this listener only reads the flag.
                val codeofhonorRead = applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("codeofhonor_Read", false)
                if (codeofhonorRead) {
                    startActivity(Intent(this@WelcomeActivity, PlayerSelectionActivity::class.java))
                } else {
                    startActivity(Intent(this@WelcomeActivity, CodeofhonorActivity::class.java))
                }
            }
        })

        // When the flag is true, the name, uid and iid extras must all be present; a missing one
        // throws at the !! below.
        if (getIntent().getBooleanExtra(ARG_NEWINVITE, false)) {
            val name = getIntent().getStringExtra("name")!!
            val uid = getIntent().getStringExtra("uid")!!
            val iid = getIntent().getStringExtra("iid")!!
            showInvite(name, uid, iid)
        }

        // The intro dialog is shown on every creation while intro_Read is false; this method only
        // reads the flag.
        val introRead = applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("intro_Read", false)
        if (!introRead) {
            val myDialog = Dialog(this, R.style.PauseDialog)
            myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            myDialog.setContentView(R.layout.dialog_intro)
            myDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Full-screen layout on a transparent background, so the dialog layout draws its own
            // backdrop. showInvite builds its dialog the same way.
            myDialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            myDialog.window.setGravity(Gravity.CENTER)
            myDialog.show()

            val introText = myDialog.findViewById<TextView>(R.id.introContent)
            introText.setText(Html.fromHtml("<p>Herzlich Willkommen bei Next Level Talk!<br />Deine App, um Gespr&auml;che auf die n&auml;chste Ebene zu bringen.</p>\n" +
                    "<p>Begebe dich in spannende Level mit tiefgr&uuml;ndigen Fragen\uD83D\uDCAC, vielseitigen Aufgaben\uD83D\uDD25 und weisen Zitaten\uD83C\uDF93. <br />Es gibt kein Richtig oder Falsch!<br />Sammle durch deine Aktivit&auml;t Stars, um weitere Level und neue Karten zu erhalten\uD83C\uDF1F.</p>\n" +
                    "<p><br />Triff dich daf&uuml;r einfach mit Freunden, Familie oder anderen Menschen, die du n&auml;her kennenlernen m&ouml;chtest. Viel Freude und sprich aus dem Herzen \u2764<br />Max &amp; Erika Muster</p>"))
            // IntroButtonListener gets the dialog and the activity; the close button only
            // dismisses it.
            myDialog.findViewById<FancyButton>(R.id.introBtnDone).setOnClickListener(IntroButtonListener(this, myDialog))
            myDialog.findViewById<FancyButton>(R.id.btn_closeintro).setOnClickListener(DismissDialogListener(myDialog))
        }

        val gradient: LinearGradient
        //gradient colors per level
        val colors : IntArray
        // Chooses gradient colors by level, read when onCreate runs, so later level changes do not
        // recolor the image: 0 to 14, 15 to 29 and 30 or more each get a pair. The final branch is
        // reached only for a negative level.
        if (level!! in 0..14) {
            colors = intArrayOf(Color.parseColor("#5efce8"),
                    Color.parseColor("#736efe"))
            // The gradient runs vertically from y 0 to 400; CLAMP holds the end color for rows 400
            // to 528 of the bitmap.
            gradient = LinearGradient(0f, 0f, 0f, 400f, colors[0], colors[1], Shader.TileMode.CLAMP)
        } else if (level!! in 15..29) {
            colors = intArrayOf(Color.parseColor("#3f328d"),
                    Color.parseColor("#7863fe"))
            gradient = LinearGradient(0f, 0f, 0f, 400f, colors[0], colors[1], Shader.TileMode.CLAMP)
        } else if (level!! >= 30) {
            colors = intArrayOf(Color.parseColor("#f6416c"),
                    Color.parseColor("#fff5b7"))
            gradient = LinearGradient(0f, 0f, 0f, 400f, colors[0], colors[1], Shader.TileMode.CLAMP)
        } else {
            colors = intArrayOf(Color.parseColor("#8c1bab"),
                    Color.parseColor("#f660a1"))
            gradient = LinearGradient(0f, 0f, 0f, 400f, colors[0], colors[1], Shader.TileMode.CLAMP)
        }
        val p = Paint()
        p.setDither(true)
        p.setShader(gradient)

        // A 528 by 528 ARGB bitmap filled with the gradient rectangle becomes the gradientpb image
        // that the profile transition animates.
        val image = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        canvas.drawRect(RectF(0f, 0f, 528f, 528f), p)

        gradientpb.setImageBitmap(image)
        pulsator.start()
        waveview.setShapeType(WaveView.ShapeType.SQUARE)
        waveview.setWaveColor(
                Color.parseColor("#10ffffff"),
                Color.parseColor("#10ffffff"))

        // The first wave set plays three animators together: a linear shift looping every 3 s, and
        // an amplitude and a water level that swing back and forth every 15 s.
        waveview.setShowWave(true)
        //start the animation
        val animatorSet = AnimatorSet()
        val animators = ArrayList<Animator>()
// horizontal animation.
// wave waves infinitely.
        val waveShiftAnim = ObjectAnimator.ofFloat(
                waveview, "waveShiftRatio", 0f, 1f)
        // Without a repeat mode the shift restarts at 0 after reaching 1, so the wave keeps moving
        // in one direction.
        waveShiftAnim.repeatCount = ValueAnimator.INFINITE
        waveShiftAnim.duration = 3000L
        waveShiftAnim.interpolator = LinearInterpolator()
        animators.add(waveShiftAnim)
// wave height oscillates back and forth.
        val amplitudeAnim = ObjectAnimator.ofFloat(
                waveview, "amplitudeRatio", 0.05f, 0.2f)
        amplitudeAnim.repeatCount = ValueAnimator.INFINITE
        // REVERSE runs the amplitude from 0.05 up to 0.2 and back down, each pass taking 15 s.
        amplitudeAnim.repeatMode = ValueAnimator.REVERSE
        amplitudeAnim.duration = 15000L
        amplitudeAnim.interpolator = DecelerateInterpolator()
        animators.add(amplitudeAnim)
// vertical animation.
// water level rises and falls.
        val waterLevelAnim = ObjectAnimator.ofFloat(
                waveview, "waterLevelRatio", 0.35f, 0.5f)
        waterLevelAnim.duration = 15000L
        waterLevelAnim.repeatCount = ValueAnimator.INFINITE
        waterLevelAnim.repeatMode = ValueAnimator.REVERSE
        waterLevelAnim.interpolator = DecelerateInterpolator()
        animators.add(waterLevelAnim)
        animatorSet.playTogether(animators)
        animatorSet.start()
        // The second wave view loops faster: a 2 s shift and 10 s amplitude and water-level swings
        // over wider level bounds, 0.2 to 0.5.
        waveview2.setShapeType(WaveView.ShapeType.SQUARE)
        waveview2.setWaveColor(
                Color.parseColor("#10ffffff"),
                Color.parseColor("#10ffffff"))
        waveview2.setShowWave(true)
        //start the animation
        val animatorSet2 = AnimatorSet()
        val animators2 = ArrayList<Animator>()
// horizontal animation.
// wave waves infinitely.
        val waveShiftAnim2 = ObjectAnimator.ofFloat(
                waveview2, "waveShiftRatio", 0f, 1f)
        waveShiftAnim2.repeatCount = ValueAnimator.INFINITE
        waveShiftAnim2.duration = 2000L
        waveShiftAnim2.interpolator = LinearInterpolator()
        animators2.add(waveShiftAnim2)
// wave height oscillates back and forth.
        val amplitudeAnim2 = ObjectAnimator.ofFloat(
                waveview2, "amplitudeRatio", 0.05f, 0.12f)
        amplitudeAnim2.repeatCount = ValueAnimator.INFINITE
        amplitudeAnim2.repeatMode = ValueAnimator.REVERSE
        amplitudeAnim2.duration = 10000L
        amplitudeAnim2.interpolator = LinearInterpolator()
        animators2.add(amplitudeAnim2)
// vertical animation.
// water level rises and falls.
        val waterLevelAnim2 = ObjectAnimator.ofFloat(
                waveview2, "waterLevelRatio", 0.2f, 0.5f)
        waterLevelAnim2.repeatCount = ValueAnimator.INFINITE
        waterLevelAnim2.repeatMode = ValueAnimator.REVERSE
        waterLevelAnim2.duration = 10000L
        waterLevelAnim2.interpolator = DecelerateInterpolator()
        animators2.add(waterLevelAnim2)
        animatorSet2.playTogether(animators2)
        // Starting 500 ms after the first set keeps the two waves out of phase.
        animatorSet2.startDelay = 500L
        animatorSet2.start()
    }

    /**
     * Runs when an intent is delivered to this existing instance rather than creating a new one;
     * invites are then shown the same way as in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        if (intent.getBooleanExtra(ARG_NEWINVITE, false)) {
            val name = intent.getStringExtra("name")!!
            val uid = intent.getStringExtra("uid")!!
            val iid = intent.getStringExtra("iid")!!
            showInvite(name, uid, iid)
        }
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Reloading the user checks the account with the server. Any failure other than a network
        // exception signs out and returns to FirstMeetActivity.
        if (mAuth.currentUser != null) {
            mAuth.currentUser!!.reload().addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    // Network failures are detected by searching the exception text for the class
                    // name, so offline users stay on this screen.
                    if (!e.toString().contains("FirebaseNetworkException")) {
                        Log.e("Auth Reload Error:", e.toString())
                        Toast.makeText(applicationContext, "You have been logged out.", Toast.LENGTH_LONG).show()
                        FirebaseAuth.getInstance().signOut()
                        startActivity(Intent(applicationContext, FirstMeetActivity::class.java))
                        finish()
                    }
                }
            }).addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(result: Void?) {
                    // Restarts the pulsator stopped by the profile button, only after the reload
                    // succeeds.
                    if (!pulsator.isStarted) {
                        pulsator.start()
                    }
                }
            })
        } else {
            startActivity(Intent(applicationContext, FirstMeetActivity::class.java))
            finish()
        }
    }

    /**
     * Safe calls are needed because an early return in onCreate leaves every registration null.
     */
    override fun onDestroy() {
        starsRegistration?.remove()
        userRegistration?.remove()
        levelsRegistration?.remove()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_profile, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId


        // The settings item is consumed without any action; other items go to the default
        // handling.
        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }

    /**
     * Shows a full-screen invite dialog and listens to the inviting user's document, so the dialog
     * content follows changes to that document while it is open; closing it stops the listener.
     */
    fun showInvite(name: String, userId: String, inviteId: String) {
        // Each call builds a new dialog, so two invites arriving in turn stack two dialogs, each
        // with its own listener.
        val myDialog = Dialog(this, R.style.PauseDialog)
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        myDialog.setContentView(R.layout.dialog_invitation)
        myDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        myDialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        myDialog.window.setGravity(Gravity.CENTER)
        myDialog.show()

        myDialog.findViewById<FancyButton>(R.id.btn_closeinvite).setOnClickListener(DismissDialogListener(myDialog))
        myDialog.findViewById<TextView>(R.id.invite_playername).text = name
        // The listener gets the dialog and invite id so it can update the dialog's content while
        // the inviter's document changes.
        val inviteListener = ShowInviteListener(this, myDialog, inviteId)
        val inviterRegistration = db.collection("users").document(userId).addSnapshotListener(inviteListener)
        // Dismissal removes the inviter listener and whatever levels listener the
        // ShowInviteListener holds at that moment.
        myDialog.setOnDismissListener { inviterRegistration.remove(); inviteListener.levelsRegistration?.remove() }
    }
}
