/*
 * Signs in with email and password through Firebase Auth. A non-cancelable progress dialog is
 * shown while each request runs. On success the app opens the welcome screen and this activity
 * finishes. On failure the error message from the exception is shown as a toast. The screen also
 * links to sign-up, which replaces this activity, and can send a password reset mail to the
 * entered address.
 */
package elrara.app2.LoginSignup

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.WindowManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.R
import elrara.app2.WelcomeActivity

class LoginActivity : AppCompatActivity() {
    lateinit var mAuth: FirebaseAuth
    /**
     * One dialog is shared by sign-in and password reset. Its message is set just before each
     * showDialog call.
     */
    lateinit var pDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(resources.getColor(
            android.R.color.transparent))
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        mAuth = FirebaseAuth.getInstance()


        pDialog = ProgressDialog(this, R.style.AppCompatAlertDialogStyle)
        // The user cannot dismiss this dialog, so every success, failure and exception path must
        // call hideDialog.
        pDialog.setCancelable(false)

        // statusetc colors

        val w = window
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        w.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)

        // finish() means the back button from sign-up does not return to login.
        findViewById<RelativeLayout>(R.id.loginhintLayout).setOnClickListener {
            startActivity(Intent(this@LoginActivity, SignupActivity::class.java))
            finish()
        }

        // send

        findViewById<FancyButton>(R.id.btn_sendSignup).setOnClickListener {
            // This catches exceptions thrown while starting sign-in. Failures reported later
            // arrive in onComplete instead.
            try {
                pDialog.setMessage(resources.getString(R.string.loggingin))
                showDialog()

                val email: String = findViewById<EditText>(R.id.input_email_login).text.toString()
                val password: String = findViewById<EditText>(R.id.input_password_login).text.toString()

                mAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this@LoginActivity, object : OnCompleteListener<AuthResult> {
                        override fun onComplete(task: Task<AuthResult>) {
                            if (task.isSuccessful) {
                                startActivity(Intent(applicationContext, WelcomeActivity::class.java))
                                finish()
                                // finish() does not destroy the window at once, so the dialog can
                                // still be dismissed here.
                                hideDialog()

                            } else {
                                Toast.makeText(applicationContext, task.getException()?.message, Toast.LENGTH_LONG).show()
                                hideDialog()
                            }
                        }
                    })
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                hideDialog()
            }
        }

        // restPW button

        findViewById<TextView>(R.id.textView6).setOnClickListener {
            // The field only has to be non-empty, so an address of spaces still reaches Firebase,
            // and its error is shown by the failure listener.
            if (findViewById<EditText>(R.id.input_email_login).text.isNotEmpty()) {
                pDialog.setMessage(resources.getString(R.string.resetpwdialogmsg))
                showDialog()
                mAuth.sendPasswordResetEmail(findViewById<EditText>(R.id.input_email_login).text.toString()).addOnSuccessListener {
                    Toast.makeText(applicationContext, R.string.pwresetsent, Toast.LENGTH_LONG).show()
                    hideDialog()
                }.addOnFailureListener {
                    Toast.makeText(applicationContext, it.message, Toast.LENGTH_LONG).show()
                    hideDialog()
                }
            } else {
                Toast.makeText(applicationContext, R.string.enteremailpwreset, Toast.LENGTH_LONG).show()

            }
        }


    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            android.R.id.home ->{
                // Up navigation behaves like back. The superclass result is still returned for
                // every item.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The check makes repeated calls harmless when the dialog is already showing.
     */
    private fun showDialog() {
        if (!pDialog.isShowing)
            pDialog.show()
    }

    /**
     * Dismissing only when showing lets every failure path call this without checking first.
     */
    private fun hideDialog() {
        if (pDialog.isShowing)
            pDialog.dismiss()
    }


}
