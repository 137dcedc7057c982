/*
 * Runs the onboarding screen: a three-page pager plus buttons for Facebook or Google sign-in
 * through Firebase, or a move to separate signup and login screens. A social sign-in passes the
 * provider result to Firebase as a credential, then tries to update the user's Firestore "users"
 * document. If that document does not exist yet, it creates it, and once either write succeeds it
 * opens WelcomeActivity and finishes. The signup and login clicks first save the positions of
 * several views into nullable fields, animate those views away, and start the next screen after
 * 500 ms. They also set activityOnPause, so onResume can animate the views back to the saved
 * positions.
 */
package elrara.app2.FirstMeetScreens

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.util.Pair
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.android.synthetic.main.activity_first_meet.*

import elrara.app2.LoginSignup.LoginActivity
import elrara.app2.LoginSignup.SignupActivity
import elrara.app2.R
import elrara.app2.WelcomeActivity

class FirstMeetActivity : AppCompatActivity(){

    /**
     * Created and registered with LoginManager in onCreate; onActivityResult forwards every result
     * not tagged RC_SIGN_IN to it, so it must exist before any activity result arrives.
     */
    var callbackManager: CallbackManager?=null
    /**
     * Request code attached to the Google sign-in intent, used by onActivityResult to tell its
     * result apart from the Facebook ones.
     */
    var RC_SIGN_IN = 9001

    /**
     * Set to true only after a signup or login screen has been started. It is not cleared here, so
     * every later onResume replays the restore animation.
     */
    var activityOnPause:Boolean = false

    /**
     * Snapshot of view positions taken just before the exit animation. These stay null until the
     * first click, and onResume force-casts them, which is why onResume checks activityOnPause
     * first.
     */
    var pagerY:Float?=null
    var cardviewbg1X:Float?=null
    var cardviewbg1Y:Float?=null
    var cardviewbg1Alpha:Float?=null
    var maincardviewY:Float?=null
    var cardviewbg2Y:Float?=null
    var textViewY:Float?=null
    var apptitletextY:Float?=null
    var pageIndicatorViewY:Float?=null

    /**
     * Wires the pager, the Facebook callback, the Google client and four click handlers; no
     * sign-in starts until a button is pressed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_meet)
        setSupportActionBar(toolbar)

        //color the statusbar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The translucent-status flag is cleared and the system-bar-backgrounds flag added so that
        // statusBarColor actually takes effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(applicationContext,R.color.colorPrimary)

        //Set adapter for ViewPager
        val pager = findViewById<ViewPager>(R.id.pager)
        // The 3 is passed to the pager adapter; setViewPager makes the indicator follow the
        // pager's pages and position.
        val pagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager,3)
        pager.adapter = pagerAdapter
        pageIndicatorView.setViewPager(pager)

        //facebook
        callbackManager = CallbackManager.Factory.create()
        // On success the Facebook token goes on to Firebase; cancel and error only show a toast.
        LoginManager.getInstance().registerCallback(callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    Log.d("Success", "Login")
                    handleFacebookAccessToken(loginResult.accessToken)

                }

                override fun onCancel() {
                    Toast.makeText(applicationContext,"Login Cancel", Toast.LENGTH_LONG).show()
                }

                override fun onError(exception: FacebookException) {
                    Toast.makeText(applicationContext,"Callbacked Error while logging in: ${exception.message}", Toast.LENGTH_LONG).show()
                }
            })

        btn_fb.setOnClickListener {
            // Requests public_profile and email. The result returns through onActivityResult, then
            // callbackManager, then the callback registered above.
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
        }
        //end facebook =================================
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
        // enableAutoManage ties the client's connection to this activity's lifecycle; its
        // connection-failure listener does nothing, so a failed connection gives no feedback here.
        val mGoogleApiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this,{ connectionResult ->
            })
            .addApi(Auth.GOOGLE_SIGN_IN_API,gso)
            .build()

        btn_google.setOnClickListener {
            val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
            // The result comes back to onActivityResult under RC_SIGN_IN.
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }

        btn_sendSignup.setOnClickListener{
              // The current geometry is saved before the animation moves anything, so onResume can
              // put every view back exactly.
              cardviewbg1X = cardviewbg1.x
            cardviewbg1Y = cardviewbg1.y
            cardviewbg1Alpha = cardviewbg1.alpha
            maincardviewY = maincardview.y
            cardviewbg2Y = cardviewbg2.y
            textViewY = textView.y
            apptitletextY = apptitletext.y
            pagerY = pager.y
            pageIndicatorViewY = pageIndicatorView.y
            // Over 500 ms, cardviewbg1 moves to the center of firstmeetlayout and becomes opaque,
            // the two lower cards drop to y = layout height (below the bottom edge), and the text,
            // title, pager and indicator rise to y = -height, above the top. For example, with a
            // layout 1920 px tall, the cards go to y 1920 and the texts to y -1920, while starbg
            // fades out.
            AdditiveAnimator().setDuration(500).target(cardviewbg1).centerX(firstmeetlayout.width/2F).centerY(firstmeetlayout.height/2F).alpha(1f)
                .target(maincardview).y(firstmeetlayout.height.toFloat())
                .target(cardviewbg2).y(firstmeetlayout.height.toFloat())
                .targets(textView,apptitletext,findViewById(R.id.pager),pageIndicatorView).y(-firstmeetlayout.height.toFloat())
                .target(findViewById(R.id.starbg)).alpha(0f)
                .start()

            val handler= Handler()
            // The 500 ms delay equals the animation duration, so the new screen opens once the
            // views are out of the way. The transition name "selectedCard" pairs cardviewbg1 with
            // the view carrying the same name in the started screen.
            handler.postDelayed({
                val options: ActivityOptions = ActivityOptions
                    .makeSceneTransitionAnimation(this, Pair.create(cardviewbg1 as View, "selectedCard"))
                startActivity(Intent(this, SignupActivity::class.java), options.toBundle())
                // Set only after startActivity, so returning from SignupActivity triggers the
                // restore in onResume.
                activityOnPause = true
            }, 500)


        }

        // Same snapshot, animation and delayed start as the signup button, but it opens
        // LoginActivity and reaches starbg through the synthetic view property.
        loginhintLayout.setOnClickListener {
            cardviewbg1X = cardviewbg1.x
            cardviewbg1Y = cardviewbg1.y
            cardviewbg1Alpha = cardviewbg1.alpha
            maincardviewY = maincardview.y
            cardviewbg2Y = cardviewbg2.y
            textViewY = textView.y
            apptitletextY = apptitletext.y
            pagerY = pager.y
            pageIndicatorViewY = pageIndicatorView.y
            AdditiveAnimator().setDuration(500).target(cardviewbg1).centerX(firstmeetlayout.width/2F).centerY(firstmeetlayout.height/2F).alpha(1f)
                .target(maincardview).y(firstmeetlayout.height.toFloat())
                .target(cardviewbg2).y(firstmeetlayout.height.toFloat())
                .targets(textView,apptitletext,findViewById(R.id.pager),pageIndicatorView).y(-firstmeetlayout.height.toFloat())
                .target(starbg).alpha(0f)
                .start()

            val handler= Handler()
            handler.postDelayed({
                val options: ActivityOptions = ActivityOptions
                    .makeSceneTransitionAnimation(this, Pair.create(cardviewbg1 as View, "selectedCard"))
                startActivity(Intent(this, LoginActivity::class.java), options.toBundle())
                activityOnPause = true
            }, 500)




        }


    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Google results are handled here; every other request code goes to the Facebook
        // callbackManager.
        if (requestCode == RC_SIGN_IN) {
            // getResult throws ApiException when sign-in failed or was cancelled, and the catch
            // turns that into a log entry and a toast.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                // Google Sign In failed, update UI appropriately
                Log.w("error:", "Google sign in failed", e)
                Toast.makeText(applicationContext,"Authentification with Google has failed: $e",Toast.LENGTH_LONG).show()
            }

        }
        else{
            callbackManager!!.onActivityResult(requestCode, resultCode, data)

        }
    }

    /**
     * Runs on every resume but animates only after a signup or login screen was opened. It
     * restores the saved positions and alpha over 500 ms and fades starbg back to fully opaque.
     */
    override fun onResume() {
        super.onResume()
        if(activityOnPause) {
            AdditiveAnimator().setDuration(500).target(cardviewbg1).x(cardviewbg1X as Float).y(cardviewbg1Y as Float).alpha(cardviewbg1Alpha as Float)
                .target(maincardview).y(maincardviewY as Float)
                .target(cardviewbg2).y(cardviewbg2Y as Float)
                .target(textView).y(textViewY as Float)
                .target(apptitletext).y(apptitletextY as Float)
                .target(findViewById(R.id.pager)).y(pagerY as Float)
                .target(findViewById(R.id.pageIndicatorView)).y(pageIndicatorViewY as Float)
                .target(findViewById(R.id.starbg)).alpha(1f)
                .start()
        }
    }

    /**
     * Signs into Firebase with the Google ID token, then records the sign-in in Firestore at
     * users/<uid>.
     */
    fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        Log.d("googlesignin", "firebaseAuthWithGoogle:" + acct.id)

        val mAuth = FirebaseAuth.getInstance()
        val db = FirebaseFirestore.getInstance()

        // Only the ID token is used; the access-token argument is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth?.signInWithCredential(credential)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Partial data for an existing user: uid, a server-side last_signin timestamp and
                // the Google display name.
                val userdata:HashMap<String,Any?> = HashMap()
                userdata["uid"] =mAuth.currentUser?.uid
                userdata["last_signin"] = FieldValue.serverTimestamp()
                userdata["name"] =acct.displayName

                // update is tried first because it fails when the document does not exist, which
                // is how a first-time user is detected.
                db.collection("users").document(mAuth.uid.toString())
                    .update(userdata)
                    .addOnSuccessListener {
                        startActivity(
                            Intent(
                                applicationContext,
                                WelcomeActivity::class.java
                            )
                        )
                        // finish removes this screen from the back stack, so Back from
                        // WelcomeActivity does not return here.
                        finish()
                    }
                    .addOnFailureListener { e ->
                        if (e.toString().contains("NOT_FOUND: No document to update:")) {
                            // The same map, still holding last_signin, gains created, stars 0 and
                            // gameLevelCompleted 0. set then writes the whole map as the new
                            // document.
                            userdata.put("uid", mAuth.currentUser?.uid)
                            userdata.put("created", FieldValue.serverTimestamp())
                            userdata.put("name", acct.displayName)
                            userdata.put("stars", 0L)
                            userdata.put("gameLevelCompleted", 0L)
                            db.collection("users").document(mAuth.uid.toString()).set(userdata)
                                .addOnSuccessListener { documentReference ->
                                    startActivity(
                                        Intent(
                                            applicationContext,
                                            WelcomeActivity::class.java
                                        )
                                    )
                                    finish()
                                }
                                .addOnFailureListener { e ->
                                    Toast.makeText(
                                        applicationContext,
                                        "error while creating db account: $e",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                        } else {
                            Toast.makeText(
                                applicationContext,
                                "${getString(R.string.criticalerror)} user authenticated but unable to add to db:  $e",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
            } else{
                // Firebase rejected the Google credential; the task's exception text is shown.
                Toast.makeText(applicationContext,"Authentification with Google has failed: ${task.exception}",Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * Same Firestore flow as firebaseAuthWithGoogle, but the credential comes from the Facebook
     * access token and the name from the current Facebook Profile.
     */
    fun handleFacebookAccessToken(token: AccessToken) {
        Log.d("welcomeact", "handleFacebookAccessToken:$token")
        val mAuth = FirebaseAuth.getInstance()
        val db = FirebaseFirestore.getInstance()
        val credential = FacebookAuthProvider.getCredential(token.token)
        // Passing this scopes the completion listener to the activity, so it is removed when the
        // activity stops.
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                // Sign in success, update UI with the signed-in user's information
                val userdata:HashMap<String,Any?> = HashMap()
                userdata.put("uid",mAuth.currentUser?.uid)
                userdata.put("last_signin",FieldValue.serverTimestamp())
                // The name is read from the Facebook Profile here, not from Firebase's user
                // record.
                userdata.put("name",Profile.getCurrentProfile().name)

                db.collection("users").document(mAuth.uid.toString())
                    .update(userdata)
                    .addOnSuccessListener {
                        startActivity(
                            Intent(
                                applicationContext,
                                WelcomeActivity::class.java
                            )
                        )
                        finish()
                    }
                    .addOnFailureListener { e ->
                        if(e.toString().contains("NOT_FOUND: No document to update:")){
                            userdata.put("uid",mAuth.currentUser?.uid)
                            // created, stars and gameLevelCompleted are written only when the
                            // document is first created, so later sign-ins leave them untouched.
                            userdata.put("created",FieldValue.serverTimestamp())
                            userdata.put("name",Profile.getCurrentProfile().name)
                            userdata.put("stars",0)
                            userdata.put("gameLevelCompleted", 0L)

                            db.collection("users").document(mAuth.uid.toString())
                                .set(userdata)
                                .addOnSuccessListener {
                                    startActivity(
                                        Intent(
                                            applicationContext,
                                            WelcomeActivity::class.java
                                        )
                                    )
                                    finish()
                                }
                                .addOnFailureListener { e ->
                                    Toast.makeText(applicationContext,"error while creating db account: $e",Toast.LENGTH_LONG).show()
                                }

                        }else{
                            // The user is signed into Firebase but has no usable Firestore record;
                            // only this toast reports it.
                            Toast.makeText(applicationContext,"${getString(R.string.criticalerror)} user authenticated but unable to add to db:  $e",Toast.LENGTH_LONG).show()
                        }
                    }


            } else {
                // If sign in fails, display a message to the user.
                Log.w("welcomeact", "signInWithCredential:failure", task.exception)
                // Firebase sign-in failed; the exception is logged and a short toast is shown.
                Toast.makeText(applicationContext,"Authentication failed.", Toast.LENGTH_SHORT).show()
            }
        }

    }


}
