/*
 * Robolectric tests of the account flows through real activities: each test types into fields and
 * clicks views by id, then checks the activity started next, toasts, the users documents in db and
 * the mails recorded by auth. click idles the main looper after each click, so queued work has run
 * before the asserts.
 */
package elrara.app2

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.Profile
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import elrara.app2.FirstMeetScreens.FirstMeetActivity
import elrara.app2.LoginSignup.LoginActivity
import elrara.app2.LoginSignup.SignupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date

/** Launch signed out, onboarding, sign up, log in, reset, Google and Facebook sign-in. */
class AccountTest : AppTest() {
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * result!! reads the task's result at once, so this only works when get has already completed.
     */
    private fun users() = db.collection("users").get().result!!.documents.size
    /**
     * auth keeps sent mails in a private field, read here by reflection; each entry is one string
     * of kind, address and a third value, as the asserts compare.
     */
    @Suppress("UNCHECKED_CAST")
    private fun mails() = auth.javaClass.getDeclaredField("mails").apply { isAccessible = true }.get(auth) as List<String>

    @Test
    fun launchSignedOutOpensFirstMeet() {
        val welcome = start(WelcomeActivity::class.java)
        assertEquals(FirstMeetActivity::class.java.name, started(welcome)!!.component!!.className)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun onboardingPagesAndButtonsOpenSignupAndLogin() {
        // setup drives the activity through create, start and resume, so the pager is built before
        // idle runs pending fragment work.
        val screen = Robolectric.buildActivity(FirstMeetActivity::class.java).setup()
        val first = screen.get().also { idle() }
        val pager = first.findViewById<ViewPager>(R.id.pager)
        assertEquals(3, pager.adapter!!.count)
        // Moving to the last page and idling lets the adapter add that page's fragment, so its
        // view is among the pager's children.
        pager.currentItem = 2
        idle()
        // Page views are bare TextViews, so each child's text can be compared with the array entry
        // directly.
        assertTrue((0 until pager.childCount).map { (pager.getChildAt(it) as TextView).text.toString() }
                .contains(app.resources.getStringArray(R.array.firstmeet_pages)[2]))
        val card = first.findViewById<View>(R.id.maincardview)
        // The card's resting y is read before any click; each button must move it, and resuming
        // must bring it back.
        val home = card.y
        for ((button, next) in listOf(R.id.btn_sendSignup to SignupActivity::class.java,
                R.id.loginhintLayout to LoginActivity::class.java)) {
            first.click(button)
            // Advancing the main looper clock by 600 ms runs the timed work the click queued
            // before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            assertEquals(next.name, started(first)!!.component!!.className)
            assertTrue(card.y > home)
            // Coming back animates the views home.
            screen.pause().resume()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            assertEquals(home, card.y)
        }
    }

    @Test
    fun signUpWritesUserAndOpensWelcome() {
        val signup = start(SignupActivity::class.java)
        signup.type(R.id.input_name_login, "Anna")
        signup.type(R.id.input_email_login, "anna@example.org")
        signup.type(R.id.input_password_login, "secret1")
        signup.click(R.id.btn_sendSignup)
        // The latest dialog is the privacy prompt opened by the sign-up click; accepting it
        // continues sign-up, and idle lets that finish.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_acceptprivacy).performClick()
        idle()
        val uid = auth.uid!!
        assertEquals(listOf("verifyEmail anna@example.org de"), mails())
        assertEquals(uid, field("users/$uid", "uid"))
        assertTrue(field("users/$uid", "created") is Date)
        assertEquals("Anna", field("users/$uid", "name"))
        assertEquals(1L, field("users/$uid", "level"))
        assertEquals(0L, field("users/$uid", "stars"))
        assertEquals(0L, field("users/$uid", "gameLevelCompleted"))
        // The welcome screen then shows the new user.
        val welcome = start(WelcomeActivity::class.java, started(signup))
        assertEquals("Anna", welcome.findViewById<TextView>(R.id.welcomescreen_name).text.toString())
        assertEquals("Level 0 Newcomer", welcome.findViewById<TextView>(R.id.welcomescreen_levelnname).text.toString())
    }

    @Test
    fun badSignUpToastsErrorAndWritesNothing() {
        // An existing account makes the third case a duplicate email; after signing out, a null
        // currentUser at the end shows that no case signed anyone in.
        auth.createUserWithEmailAndPassword("bob@example.org", "secret1")
        auth.signOut()
        val signup = start(SignupActivity::class.java)
        // Each triple is an input pair and a phrase its error toast must contain: a malformed
        // email, a three-character password and an email already registered.
        for ((email, password, error) in listOf(Triple("anna@", "secret1", "badly formatted"),
                Triple("anna@example.org", "abc", "at least 6 characters"), Triple("bob@example.org", "secret1", "already in use"))) {
            signup.type(R.id.input_email_login, email)
            signup.type(R.id.input_password_login, password)
            signup.click(R.id.btn_sendSignup)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_acceptprivacy).performClick()
            idle()
            assertTrue(toast()!!.contains(error))
        }
        assertNull(auth.currentUser)
        // The account created straight on auth left no users document here, so zero documents
        // shows the failures wrote nothing.
        assertEquals(0, users())
        assertNull(started(signup))
    }

    @Test
    fun logInOpensWelcomeWrongPasswordToasts() {
        auth.createUserWithEmailAndPassword("anna@example.org", "secret1")
        auth.signOut()
        val login = start(LoginActivity::class.java)
        login.type(R.id.input_email_login, "anna@example.org")
        login.type(R.id.input_password_login, "wrong1")
        login.click(R.id.btn_sendSignup)
        assertEquals("The password is invalid or the user does not have a password.", toast())
        assertNull(started(login))
        login.type(R.id.input_password_login, "secret1")
        login.click(R.id.btn_sendSignup)
        assertEquals(WelcomeActivity::class.java.name, started(login)!!.component!!.className)
        // The hint switches to sign-up.
        val other = start(LoginActivity::class.java)
        other.click(R.id.loginhintLayout)
        assertEquals(SignupActivity::class.java.name, started(other)!!.component!!.className)
        assertTrue(other.isFinishing)
    }

    @Test
    fun resetPasswordEmptyKnownAndUnknownEmail() {
        auth.createUserWithEmailAndPassword("anna@example.org", "secret1")
        val login = start(LoginActivity::class.java)
        // textView6 acts as the reset link; with the email field still empty it toasts a prompt.
        login.click(R.id.textView6)
        assertEquals(app.getString(R.string.enteremailpwreset), toast())
        login.type(R.id.input_email_login, "anna@example.org")
        login.click(R.id.textView6)
        assertEquals(app.getString(R.string.pwresetsent), toast())
        // last() is used so that mails recorded by earlier steps don't matter.
        assertEquals("resetPassword anna@example.org null", mails().last())
        login.type(R.id.input_email_login, "nobody@example.org")
        login.click(R.id.textView6)
        assertTrue(toast()!!.startsWith("There is no user record"))
    }

    /** The account that came back is signed in, its users document holds [name] and [stars], and the welcome screen opens. */
    private fun signedInAndWelcomed(first: Activity, name: String, stars: Long) {
        // idle runs first, so the sign-in result and the user write have finished before any field
        // is read.
        idle()
        val uid = auth.uid!!
        assertEquals(name, field("users/$uid", "name"))
        assertEquals(stars, field("users/$uid", "stars"))
        assertEquals(0L, field("users/$uid", "gameLevelCompleted"))
        assertNotNull(field("users/$uid", "last_signin"))
        assertEquals(WelcomeActivity::class.java.name, started(first)!!.component!!.className)
        // The next sign-in with the same account finds these stars and must keep them.
        db.collection("users").document(uid).update("stars", 500L)
        // Signing out makes the next pass sign in from scratch with the same account.
        auth.signOut()
    }

    @Test
    fun googleSignInCreatesThenUpdatesUser() {
        // Two passes with one account: the first creates the users document at 0 stars, and the
        // second must update the name and keep the 500 stars set after pass one.
        for ((name, stars) in listOf("Gina" to 0L, "Gina G" to 500L)) {
            val first = start(FirstMeetActivity::class.java)
            first.click(R.id.btn_google)
            // The click must start the sign-in screen for a result, under the request code
            // first.RC_SIGN_IN.
            val signIn = shadowOf(first).nextStartedActivityForResult
            assertEquals(first.RC_SIGN_IN, signIn.requestCode)
            assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.component!!.className)
            // The SDK's own parcel of an account, as its sign-in screen hands it back.
            val account = GoogleSignInAccount.zaa("""{"id":"1","tokenId":"google-token","displayName":"$name",
                "expirationTime":"${Long.MAX_VALUE / 2000}","grantedScopes":[],"obfuscatedIdentifier":"g1"}""")
            // The account goes back with RESULT_OK under the extra key the result intent uses, as
            // if picked on the sign-in screen; its expiry lies far ahead, and even times 1000 it
            // is half of Long.MAX_VALUE, so it cannot overflow a long.
            shadowOf(first).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
            signedInAndWelcomed(first, name, stars)
        }
        // One document after both passes shows the second sign-in reused the account rather than
        // adding a user.
        assertEquals(1, users())
    }

    @Test
    fun facebookSignInCreatesThenUpdatesUser() {
        for ((name, stars) in listOf("Fiona" to 0L, "Fiona F" to 500L)) {
            val first = start(FirstMeetActivity::class.java)
            first.click(R.id.btn_fb)
            val login = shadowOf(first).nextStartedActivityForResult
            assertEquals("com.facebook.FacebookActivity", login.intent.component!!.className)
            // The current profile carries this pass's name, which the users document must hold
            // after sign-in.
            Profile.setCurrentProfile(Profile("f1", null, null, null, name, null))
            // The SDK's own result parcel, as its login screen hands it back (its factory is internal to the SDK).
            val request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")
            // The request taken from the started login intent goes into the result, so it matches
            // the pending login; first throws if no declared method has that name, which fails the
            // test.
            val result = Class.forName("com.facebook.login.LoginClient\$Result").declaredMethods.first { it.name == "createTokenResult" }
                    .apply { isAccessible = true }.invoke(null, request, AccessToken("facebook-token",
                            app.getString(R.string.facebook_app_id), "f1", listOf("public_profile"), null, null, null, null, null)) as Parcelable
            shadowOf(first).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
            signedInAndWelcomed(first, name, stars)
        }
        assertEquals(1, users())
    }
}
