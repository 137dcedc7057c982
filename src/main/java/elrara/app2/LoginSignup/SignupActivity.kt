/*
 * Registers a new account from the signup form and creates a matching user profile document. The
 * signup button opens a full-screen privacy dialog, and only accepting it starts the chain. That
 * chain creates the Firebase Auth user, sends a verification email, writes a profile document to
 * Firestore, then opens WelcomeActivity. A non-cancelable progress dialog, toggled through
 * showDialog and hideDialog, stays up for the whole asynchronous chain, and every failure branch
 * shows a toast and hides it.
 */
package elrara.app2.LoginSignup

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.android.synthetic.main.activity_signup.*

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.R
import elrara.app2.WelcomeActivity

class SignupActivity : AppCompatActivity() {


    lateinit var mAuth : FirebaseAuth
    lateinit var db: FirebaseFirestore
    /**
     * Created in onCreate before any listener can run, so showDialog and hideDialog always find it
     * initialized.
     */
    lateinit var pDialog: ProgressDialog


    //Activity Lifecycle procedure
    override fun onCreate(savedInstanceState : Bundle?){
        //Initialization
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        //Transparent toolbar background
        toolbar.setBackgroundColor(resources.getColor(android.R.color.transparent))

        //init toolbar as actionbar
        setSupportActionBar(toolbar)
        //set back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        //Init pDialog
        pDialog = ProgressDialog(this, R.style.AppCompatAlertDialogStyle)
        // The user cannot dismiss it while the auth and Firestore calls are pending, so only
        // hideDialog or the activity finishing closes it.
        pDialog.setCancelable(false)

        //Firebase Init.
        mAuth = FirebaseAuth.getInstance()
        // Emails that Firebase Auth sends, such as the verification mail below, use this language
        // code.
        mAuth.setLanguageCode("de")
        db = FirebaseFirestore.getInstance()

        //Statusbar color
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the statusBarColor assignment on the
        // next line to have any effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)


        //******************* OnCLickListeners ***********************//
        loginhintLayout.setOnClickListener{
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing replaces this screen, so pressing back from the login screen does not
            // return here.
            finish()
        }

        // Each tap builds and shows a new dialog, and no account work happens until its accept
        // button is pressed.
        btn_sendSignup.setOnClickListener{
            /*Privacy Policy Dialog
            the account is created once the privacy policy is accepted**/
            val dialog = Dialog(this, R.style.PauseDialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_privacy)
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)
            dialog.window.setGravity(Gravity.CENTER)
            dialog.show()

            dialog.findViewById<FancyButton>(R.id.btn_acceptprivacy).setOnClickListener {
                dialog.dismiss()
                try {
                    pDialog.setMessage(resources.getString(R.string.creatingacc))
                    showDialog()
                    // The email and password are read when accept is pressed, not when the dialog
                    // opened. Firebase rejections such as a malformed email, a weak password or an
                    // existing account arrive as an unsuccessful task in the else branch.
                    mAuth.createUserWithEmailAndPassword(input_email_login.text.toString(), input_password_login.text.toString())
                        .addOnCompleteListener(this, OnCompleteListener<AuthResult> { task ->
                            if (task.isSuccessful) {
                                // If currentUser is null, the safe calls yield null and the elvis
                                // branch only hides the progress dialog, with no toast and no
                                // profile write.
                                mAuth.currentUser?.sendEmailVerification()?.addOnCompleteListener(OnCompleteListener<Void> { task->
                                    if(task.isSuccessful) {
                                        // level is stored as an Int while stars and
                                        // gameLevelCompleted are Longs. The created field is
                                        // filled in by the server at write time.
                                        val userdata = hashMapOf(
                                            "uid" to mAuth.currentUser?.uid,
                                            "created" to FieldValue.serverTimestamp(),
                                            "name" to input_name_login.text.toString(),
                                            "level" to 1,
                                            "stars" to 0L,
                                            "gameLevelCompleted" to 0L
                                        )
                                        // The document ID is the auth uid, so each user has
                                        // exactly one profile document, and set replaces any
                                        // existing content.
                                        db.collection("users").document(mAuth.uid.toString()).set(userdata)
                                            .addOnSuccessListener {
                                                startActivity(Intent(applicationContext, WelcomeActivity::class.java))
                                                finish()
                                                hideDialog()
                                            }.addOnFailureListener {
                                                // In this branch the Auth account and verification
                                                // mail already exist, but the profile document was
                                                // not written.
                                                Toast.makeText(applicationContext,getString(R.string.criticalerror) +" user authenticated but unable to add to db:  " + it.toString(), Toast.LENGTH_LONG).show()
                                                hideDialog()
                                            }
                                    } else {
                                        Toast.makeText(applicationContext, task.exception?.message, Toast.LENGTH_LONG).show()
                                        hideDialog()
                                    }
                                }) ?: hideDialog()
                            } else {
                                Toast.makeText(applicationContext, task.exception?.message, Toast.LENGTH_LONG).show()
                                hideDialog()
                            }
                        })
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                    hideDialog()
                }

            }
        }
    }


///////////////////////////////////////////////// OnSupportNavigateUp workaround //////////////////////////////////////////////////////////////

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            when(item.itemId) {
                //Totally copy what the app would do on clicking emulated actionbar`s back button
                android.R.id.home -> onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

///////////////////////////////////////////////// alertDialog customization //////////////////////////////////////////////////////////////

    fun showDialog() {
        // The isShowing checks make repeated show or hide calls harmless, since several branches
        // call hideDialog.
        if (!pDialog.isShowing) pDialog.show()
    }
    fun hideDialog() {
        if (pDialog.isShowing) pDialog.dismiss()
    }

}
