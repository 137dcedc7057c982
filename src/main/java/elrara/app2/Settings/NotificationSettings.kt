/*
 * Keeps the marketing push-topic subscription in step with one switch and a private preference
 * flag. onCreate restores the switch from the stored "marketing" flag, which defaults to false.
 * Each click disables the switch and asks Firebase Cloud Messaging to subscribe to or unsubscribe
 * from the "marketing" topic. The flag is written only in the success callbacks, so it always
 * holds the last confirmed state, and the shared failure listener rolls the switch back to it.
 */
package elrara.app2.Settings

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Switch
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import elrara.app2.R

class NotificationSettings : AppCompatActivity() {
    lateinit var db: FirebaseFirestore
    lateinit var mAuth: FirebaseAuth
    var storage: FirebaseStorage? = null
    var storageReference: StorageReference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setDisplayShowHomeEnabled(true);
        mAuth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()
        storageReference = storage?.reference

        // statusBarColor only takes effect when translucent status is cleared and the window may
        // draw system bar backgrounds, hence the two flag calls first.
        val window = this.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)


        var switch = findViewById<Switch>(R.id.marketingswitch)

        // The same file and key are read here, in the rollback and in both success callbacks, so
        // renaming one alone would let switch and flag drift apart.
        val marketingsettings = getSharedPreferences("notifySettings", Context.MODE_PRIVATE)

        switch.isChecked = marketingsettings.getBoolean("marketing", false)

        // A failed topic change puts the switch back to the stored state and enables it again.
        val failed = object : OnFailureListener {
            override fun onFailure(e: Exception) {
                switch.isChecked = marketingsettings.getBoolean("marketing", false)
                switch.isEnabled = true
            }
        }

        // The switch stays disabled until the topic subscription change has succeeded or failed
        findViewById<Switch>(R.id.marketingswitch).setOnClickListener(object : View.OnClickListener {
            // The Switch has already toggled itself when this runs, so isChecked is the requested
            // state. For example, if the flag is false and the user taps, isChecked becomes true,
            // the subscribe branch runs, and the flag turns true only on success.
            override fun onClick(v: View?) {
                // Disabling first stops a second tap from starting an overlapping subscribe and
                // unsubscribe whose callbacks could finish in either order.
                switch.isEnabled = false
                if (switch.isChecked) {
                    FirebaseMessaging.getInstance()
                            .subscribeToTopic("marketing")
                            .addOnSuccessListener(object : OnSuccessListener<Void> {
                                override fun onSuccess(p0: Void?) {
                                    switch.isEnabled = true
                                    marketingsettings.edit().putBoolean("marketing", true).apply()
                                }

                            })
                            .addOnFailureListener(failed)
                } else {
                    FirebaseMessaging.getInstance()
                            .unsubscribeFromTopic("marketing")
                            .addOnSuccessListener(object : OnSuccessListener<Void> {
                                override fun onSuccess(p0: Void?) {
                                    switch.isEnabled = true
                                    marketingsettings.edit().putBoolean("marketing", false).apply()
                                }

                            })
                            .addOnFailureListener(failed)
                }
            }
        })
    }
    /**
     * The up arrow runs the normal back behaviour; a null or other item falls through, and every
     * path returns the superclass result.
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
