/*
 * Checks the welcome screen and its dialogs against data written to the database before each
 * screen starts: the user's name, stars and level, the username prompt, the intro and its
 * three-step tour, the stars dialog with its daily gift, invites, sign-out on a failed reload and
 * the screen's buttons. welcome() stores the intro preference before starting, because whether the
 * intro dialog opens depends on it at launch. Tests then fetch the latest dialog, click by id,
 * call idle() and check texts, stored fields, preferences and the started intent. Two tests build
 * the activity themselves to drive newIntent or the destroy path.
 */
package elrara.app2

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.iid.FirebaseInstanceId
import com.robinhood.ticker.TickerView
import elrara.app2.FirstMeetScreens.FirstMeetActivity
import elrara.app2.Game.CodeOfHonor.CodeofhonorActivity
import elrara.app2.Game.PlayerSelectionActivity
import elrara.app2.Profile.OwnProfileActivity
import me.toptas.fancyshowcase.FancyShowCaseView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date

/** The welcome hub and its dialogs. */
class WelcomeTest : AppTest() {
    private fun welcome(intent: Intent? = null, introRead: Boolean = true): WelcomeActivity {
        prefs().edit().putBoolean("intro_Read", introRead).apply()
        return start(WelcomeActivity::class.java, intent)
    }
    private fun WelcomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * Returns the dialog shown most recently, so a test must fetch it again after any action that
     * opens a new one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * Tour steps are the FancyShowCaseView children added directly to the decor view; the tour
     * test expects exactly one at a time.
     */
    private fun WelcomeActivity.tour() = (window.decorView as ViewGroup).let { d ->
        (0 until d.childCount).map { d.getChildAt(it) }.filterIsInstance<FancyShowCaseView>() }
    /**
     * An invite from user Bob with the given uid and invite document inv1, flagged so the screen
     * treats it as a new invite.
     */
    private fun inviteIntent(uid: String) = Intent(app, WelcomeActivity::class.java).putExtra("intent:arg_newInvite", true)
            .putExtra("name", "Bob").putExtra("uid", uid).putExtra("iid", "inv1")

    @Test
    fun welcomeShowsUserAndSavesToken() {
        val uid = signedIn("Anna", 120, "username" to "anna")
        val welcome = welcome()
        assertEquals("Anna", welcome.text(R.id.welcomescreen_name))
        assertEquals("120", welcome.text(R.id.textView7))
        assertEquals("Level 1 Listener", welcome.text(R.id.welcomescreen_levelnname))
        // The star texts count (level + 1) * 2 once the level is known and the token write brings the document again.
        assertEquals("-116 Sterne", welcome.text(R.id.stars_needed))
        assertEquals("0/4", welcome.text(R.id.stars_bg))
        // The token the instance id reports must be stored on the user's document under FCMtoken,
        // and a user with a username who has read the intro is not forwarded anywhere.
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result!!.token, field("users/$uid", "FCMtoken"))
        assertNull(started(welcome))
    }

    @Test
    fun usernamePromptEmptyTakenAndFree() {
        // Another user already holds the username bob, so the taken case has something to find.
        db.collection("users").document("bob").set(hashMapOf("name" to "Bob", "username" to "bob", "stars" to 0L))
        val uid = signedIn()
        welcome()
        val prompt = dialog()
        // An empty name keeps the prompt open, shows no toast and writes nothing.
        prompt.click(R.id.btn_confirmAdd)
        assertTrue(prompt.isShowing)
        assertNull(toast())
        prompt.findViewById<EditText>(R.id.input_namePlayer_setu).setText("bob")
        prompt.click(R.id.btn_confirmAdd)
        assertEquals(app.getString(R.string.usernameinuse), toast())
        assertTrue(prompt.isShowing)
        // A taken name leaves the field unset, so only the free name "anna" is ever written.
        assertNull(field("users/$uid", "username"))
        prompt.findViewById<EditText>(R.id.input_namePlayer_setu).setText("anna")
        prompt.click(R.id.btn_confirmAdd)
        assertEquals("anna", field("users/$uid", "username"))
        assertFalse(prompt.isShowing)
    }

    @Test
    fun introDoneRunsTourCloseOnlyDismisses() {
        signedIn("Anna", 0, "username" to "anna")
        val welcome = welcome(introRead = false)
        val intro = dialog()
        assertTrue(intro.text(R.id.introContent).startsWith("Herzlich Willkommen"))
        // Done closes the intro, marks it read and starts the tour; each click on the shown step
        // removes it and shows the next, in level, stars, game-start order.
        intro.click(R.id.introBtnDone)
        assertFalse(intro.isShowing)
        assertTrue(prefs().getBoolean("intro_Read", false))
        for (step in listOf(R.string.levelDemoText, R.string.starsDemoText, R.string.gameStartDemoText)) {
            val shown = welcome.tour().single()
            assertEquals(app.getString(step), (shown.getChildAt(0) as TextView).text.toString())
            shown.performClick()
        }
        assertTrue(welcome.tour().isEmpty())

        prefs().edit().putBoolean("intro_Read", false).apply()
        val again = start(WelcomeActivity::class.java)
        // Closing instead of finishing leaves the preference false and starts no tour.
        dialog().click(R.id.btn_closeintro)
        assertFalse(dialog().isShowing)
        assertFalse(prefs().getBoolean("intro_Read", false))
        assertTrue(again.tour().isEmpty())
    }

    @Test
    fun starsDialogGiftOnceAndShop() {
        val uid = signedIn("Anna", 150, "username" to "anna")
        val welcome = welcome()
        welcome.findViewById<View>(R.id.btn_stars).performClick()
        idle()
        val stars = dialog()
        assertEquals("150", stars.findViewById<TickerView>(R.id.tickerView).text)
        assertEquals("Level 2", stars.text(R.id.textView13))
        assertEquals("250", stars.text(R.id.textView11))
        // 50 of the 150 stars from level 1 (100) to level 2 (250): a third of the bar.
        assertEquals(stars.findViewById<View>(R.id.backgroundbar_list1).width / 3f,
                stars.findViewById<View>(R.id.foregroundbar_list1).layoutParams.width.toFloat(), 2f)
        assertTrue(stars.findViewById<View>(R.id.btn_editprofile).isClickable)
        // Claiming the gift adds 1000 stars, 150 to 1150, and stamps got_gift with a date.
        stars.click(R.id.btn_editprofile)
        assertEquals(1150L, field("users/$uid", "stars"))
        assertTrue(field("users/$uid", "got_gift") is Date)
        assertEquals("1150", stars.findViewById<TickerView>(R.id.tickerView).text)
        // 1150 passes levels 2 to 4: the dialog levels up to aim at level 5 (2000), and the bar starts again.
        assertEquals("Level 5", stars.text(R.id.textView13))
        assertEquals("2000", stars.text(R.id.textView11))
        // Advancing the looper by one second lets the bar's resize run; the refilled bar must then
        // be narrower than its background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(stars.findViewById<View>(R.id.foregroundbar_list1).width < stars.findViewById<View>(R.id.backgroundbar_list1).width)
        // After a claim the next gift is a full 24 hours away and the gift button stops taking
        // clicks.
        assertEquals("Next gift in 24 hours", stars.text(R.id.textView3))
        assertFalse(stars.findViewById<View>(R.id.btn_editprofile).isClickable)
        stars.click(R.id.btn_gotoshop)
        assertEquals(ShopActivity::class.java.name, started(welcome)!!.component!!.className)
        stars.click(R.id.btn_closestars)
        assertFalse(stars.isShowing)
    }

    @Test
    fun starsBarColourAtLevel15() {
        // A level 15 document at 20000 stars means a user with exactly 20000 is at level 15, so
        // the dialog aims at level 16; at that level both ends of the bar's gradient have the same
        // colour.
        db.collection("levels").document("15").set(hashMapOf("id" to 15L, "stars" to 20000L, "name_en" to "Master"))
        signedIn("Anna", 20000, "username" to "anna")
        welcome().findViewById<View>(R.id.btn_stars).performClick()
        idle()
        assertEquals("Level 16", dialog().text(R.id.textView13))
        val bar = dialog().findViewById<View>(R.id.foregroundbar_list1).background as GradientDrawable
        assertEquals(listOf(Color.parseColor("#7367f0"), Color.parseColor("#7367f0")), bar.colors!!.toList())
    }

    @Test
    fun levelFollowsLatestStarsAndListenersEndAtDestroy() {
        val uid = signedIn("Anna", 300, "username" to "anna")
        prefs().edit().putBoolean("intro_Read", true).apply()
        // Built directly so the test keeps the controller and can pause, stop and destroy the
        // screen later.
        val screen = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        idle()
        val welcome = screen.get()
        assertEquals("Level 2 Chatter", welcome.text(R.id.welcomescreen_levelnname))
        // Lowering stars from 300 to 120 must drop the shown level from 2 to 1, so the screen
        // follows the newest user snapshot.
        db.collection("users").document(uid).update("stars", 120L)
        idle()
        assertEquals("Level 1 Listener", welcome.text(R.id.welcomescreen_levelnname))
        // Only the levels query of the earlier 300 stars sees level 2 change: it must be gone.
        db.collection("levels").document("2").update("name_en", "Talker")
        idle()
        assertEquals("Level 1 Listener", welcome.text(R.id.welcomescreen_levelnname))
        assertEquals(1L, welcome.level)

        val needed = welcome.text(R.id.stars_needed)
        // After destroy, changes to the user and to level 1 must not reach the views: stars,
        // needed stars and level name all keep their earlier values, so the listeners end with the
        // screen.
        screen.pause().stop().destroy()
        db.collection("users").document(uid).update("stars", 300L)
        db.collection("levels").document("1").update("name_en", "Hearer")
        idle()
        assertEquals("120", welcome.text(R.id.textView7))
        assertEquals(needed, welcome.text(R.id.stars_needed))
        assertEquals("Level 1 Listener", welcome.text(R.id.welcomescreen_levelnname))
    }

    @Test
    fun giftAlreadyClaimedTodayIsDisabled() {
        // The gift was claimed five hours ago, so 24 minus 5 gives the 19 hours in the text and
        // the button is not clickable.
        signedIn("Anna", 150, "username" to "anna", "got_gift" to Date(System.currentTimeMillis() - 5 * 3600000L))
        welcome().findViewById<View>(R.id.btn_stars).performClick()
        idle()
        assertFalse(dialog().findViewById<View>(R.id.btn_editprofile).isClickable)
        assertEquals("Next gift in 19 hours", dialog().text(R.id.textView3))
    }

    @Test
    fun inviteOnStartAndOnNewIntent() {
        signedIn("Anna", 0, "username" to "anna")
        // Bob has 300 stars, which the invite dialog must show as level 2.
        db.collection("users").document("bob").set(hashMapOf("name" to "Bob", "stars" to 300L))
        db.collection("invites").document("inv1").set(hashMapOf("accepted" to false))
        prefs().edit().putBoolean("intro_Read", true).apply()
        // The invite arrives with the starting intent; accepting it sets accepted on invites/inv1
        // and closes the dialog.
        val screen = Robolectric.buildActivity(WelcomeActivity::class.java, inviteIntent("bob")).setup()
        idle()
        val invite = dialog()
        assertEquals("Bob", invite.text(R.id.invite_playername))
        assertEquals("Level 2", invite.text(R.id.invite_playerlevel))
        invite.click(R.id.btn_acceptInvite)
        assertEquals(true, field("invites/inv1", "accepted"))
        assertFalse(invite.isShowing)

        // The same invite sent through newIntent must open a new dialog instead of reshowing the
        // closed one.
        screen.newIntent(inviteIntent("bob"))
        idle()
        val again = dialog()
        assertTrue(again !== invite && again.isShowing)
        assertEquals("Level 2", again.text(R.id.invite_playerlevel))
        again.click(R.id.btn_closeinvite)
        assertFalse(again.isShowing)
        // The inviter's level is not taken for Anna's own (level 0, aiming at level 1).
        screen.get().findViewById<View>(R.id.btn_stars).performClick()
        idle()
        assertEquals("Level 1", dialog().text(R.id.textView13))
    }

    @Test
    fun failedReloadSignsOutToFirstMeet() {
        signedIn("Anna", 0, "username" to "anna")
        @Suppress("UNCHECKED_CAST")
        (auth.javaClass.getDeclaredField("accounts").apply { isAccessible = true }.get(auth) as MutableMap<String, FirebaseUser>).clear()
        val welcome = welcome()
        assertNull(auth.currentUser)
        assertEquals(FirstMeetActivity::class.java.name, started(welcome)!!.component!!.className)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun profileAndNewTalkButtons() {
        signedIn("Anna", 0, "username" to "anna")
        val welcome = welcome()
        welcome.findViewById<View>(R.id.btn_profile).performClick()
        assertEquals(OwnProfileActivity::class.java.name, started(welcome)!!.component!!.className)
        // New talk shows the code of honor until codeofhonor_Read is true, then goes straight to
        // player selection.
        welcome.findViewById<View>(R.id.btn_newtalk).performClick()
        assertEquals(CodeofhonorActivity::class.java.name, started(welcome)!!.component!!.className)
        prefs().edit().putBoolean("codeofhonor_Read", true).apply()
        welcome.findViewById<View>(R.id.btn_newtalk).performClick()
        assertEquals(PlayerSelectionActivity::class.java.name, started(welcome)!!.component!!.className)
    }
}
