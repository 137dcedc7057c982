/*
 * Settings hub where each button starts another activity or an external view. After the same
 * toolbar and status-bar setup as the notification screen, onCreate wires one click listener per
 * button. Two buttons open in-app screens, one signs out and relaunches the app, and three open
 * social or web pages. The Instagram and Facebook buttons prefer the installed app and fall back
 * to the browser. Only the code-of-honor button finishes this activity.
 */
package elrara.app2.Settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.WindowManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import mehdi.sakout.fancybuttons.FancyButton
import elrara.app2.Game.CodeOfHonor.CodeofhonorActivity
import elrara.app2.R

class SettingsActivity : AppCompatActivity() {
    lateinit var db: FirebaseFirestore
    lateinit var mAuth: FirebaseAuth
    var storage: FirebaseStorage? = null
    var storageReference: StorageReference? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setDisplayShowHomeEnabled(true);
        mAuth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()
        storageReference = storage?.reference

        val window = this.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)


    // No finish() here, so back from the notification screen returns to this hub.
    findViewById<FancyButton>(R.id.btn_notificationSettings).setOnClickListener {
        startActivity(Intent(this,NotificationSettings::class.java))
    }
        findViewById<FancyButton>(R.id.btn_showcodeofhonor).setOnClickListener {
            startActivity(Intent(this,CodeofhonorActivity::class.java))
            finish()
        }
        // Signing out comes before the relaunch so the launch activity starts with no current
        // user. CLEAR_TOP removes the activities above an existing launch activity instance in the
        // task. i!! throws if the package has no launch intent.
        findViewById<FancyButton>(R.id.btn_signout).setOnClickListener {
            mAuth.signOut()
            // Restart the app from its launch activity
            val i = baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)
            i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }
        // setPackage limits the intent to the Instagram app. If that app is missing, startActivity
        // throws ActivityNotFoundException and the catch opens the profile web page instead.
        findViewById<FancyButton>(R.id.btn_instagram).setOnClickListener {
            val uri = Uri.parse("http://instagram.com/_u/example_profile")
            val likeIng = Intent(Intent.ACTION_VIEW, uri)

            likeIng.setPackage("com.instagram.android")

            try {
                startActivity(likeIng)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://instagram.com/example_profile")
                        )
                )
            }
        }
        // getPackageInfo throws when the Facebook app is not installed, which leads to the web
        // link. Because the catch takes any Exception, a failure to start the fb: link also falls
        // back to the browser.
        findViewById<FancyButton>(R.id.btn_facebook).setOnClickListener {
            try {
                this.packageManager
                        .getPackageInfo("com.facebook.katana", 0);
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://groups/example-group/")));
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/example-group/")));
            }
        }
        findViewById<FancyButton>(R.id.btn_privacy).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/home/datenschutz"))
            startActivity(browserIntent)

        }

    }




    /**
     * Up arrow maps to back; all paths return the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if (item.itemId == android.R.id.home) {
                onBackPressed()
                return super.onOptionsItemSelected(item)
            }
        }
        return super.onOptionsItemSelected(item)
    }



}
