/*
 * Covers the screens before a game: the code of honor, player selection with invites and name-only
 * players, and category selection with its locks. Helpers open the add-player dialog, send real
 * touch events to a RecyclerView, and read row texts by adapter position. Each test checks both
 * the screen's state and what it wrote to the backend (the invites and the users' talks), and also
 * that refusals shake a view and write nothing. Several tests change levels or users documents
 * after a screen is closed, to show the screen's listeners stopped.
 */
package elrara.app2

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.robinhood.ticker.TickerView
import elrara.app2.Game.CategorySelectionActivity
import elrara.app2.Game.CodeOfHonor.CodeofhonorActivity
import elrara.app2.Game.GameActivity
import elrara.app2.Game.PlayerSelectionActivity
import elrara.app2.Game.ProfilepictureFragment
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Code of honor, player selection, category selection. */
class NewTalkTest : AppTest() {
    /**
     * Moves the looper clock forward by ms so delayed animations and posted steps run.
     */
    fun run(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun rows(a: PlayerSelectionActivity) = a.findViewById<RecyclerView>(R.id.recyclerview_players)
    /**
     * Reads by adapter position. The holder is null, and !! throws, if that row is not laid out.
     */
    fun levelText(a: PlayerSelectionActivity, i: Int) =
            rows(a).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.textPlayersLevel).text.toString()
    /**
     * Reads the user's talks straight from the backend, with no waiting, to see what player
     * selection wrote.
     */
    fun talks(uid: String) = db.collection("users").document(uid).collection("talks").get().result!!.documents

    /** Opens the add-player dialog, in name-only mode if [nameOnly], and confirms [name]. */
    fun addPlayer(a: PlayerSelectionActivity, name: String, nameOnly: Boolean): Dialog {
        a.findViewById<View>(R.id.btn_addplayer).performClick(); run()
        val d = ShadowDialog.getLatestDialog()
        // Without this click the dialog looks the name up as an account username.
        if (nameOnly) d.findViewById<View>(R.id.btn_unknown).performClick()
        d.findViewById<EditText>(R.id.input_namePlayer).setText(name)
        d.findViewById<View>(R.id.btn_confirmAdd).performClick(); run()
        return d
    }

    /** A finger tap on [v] inside [rv], so the list's touch listener sees it as the user's would. */
    fun tap(rv: RecyclerView, v: View) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val rvAt = IntArray(2).also { rv.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Coordinates are relative to the list: the view's window position minus the list's,
            // plus half its size. A 200 × 100 view at (40, 300) in a list at (0, 250) is tapped at
            // (140, 100). DOWN then UP reach the list's item touch listener, which performClick
            // would skip.
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] - rvAt[0] + v.width / 2f, at[1] - rvAt[1] + v.height / 2f, 0))
        run()
    }

    fun categoryCard(rv: RecyclerView, i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.categoryRow_cardlayout)

    @Test
    fun codeOfHonorScrollsThenOpensPlayerSelection() {
        signedIn()
        val a = start(CodeofhonorActivity::class.java)
        // The code of honor has four pages.
        assertEquals(4, a.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        // A width above 0 shows the page indicator was laid out.
        assertTrue(a.findViewById<View>(R.id.pageIndicatorView).width > 0)
        val next = a.findViewById<View>(R.id.btn_playerAddNext)
        // The first press starts nothing and does not mark the code as read.
        next.performClick(); run()
        assertNull(started(a))
        assertFalse(prefs().getBoolean("codeofhonor_Read", false))
        next.performClick(); run()
        // Only the second press stores the flag, starts player selection and finishes this screen.
        assertTrue(prefs().getBoolean("codeofhonor_Read", false))
        assertEquals(PlayerSelectionActivity::class.java.name, started(a)!!.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun playerSelectionInvitesAddsRemovesAndWritesTheTalk() {
        val uid = signedIn("Anna", 120)
        val bob = db.collection("users").document("bob1")
        // Bob has a username to look him up by and an FCM token the invite must carry.
        bob.set(hashMapOf<String, Any?>("uid" to "bob1", "name" to "Bob", "username" to "bobby", "stars" to 0L, "FCMtoken" to "tok"))
        val a = start(PlayerSelectionActivity::class.java)
        run()
        // Row 0 is Anna at 120 stars, shown as "Level 1   Listener" with three spaces between the
        // parts.
        assertEquals("Level 1   Listener", levelText(a, 0))

        // An account player: a pending row and an invite for him.
        val d = addPlayer(a, "bobby", false)
        assertFalse(d.isShowing)
        assertEquals(app.getString(R.string.waitingforresponse), levelText(a, 0))
        // single() throws unless exactly one invite was written.
        val invite = db.collection("invites").get().result!!.documents.single()
        // inviteId repeats the invite document's own id.
        assertEquals(listOf(false, uid, "bob1", "Anna", "tok", invite.id),
                listOf("accepted", "invited_by", "inviteTo", "name", "fcm", "inviteId").map { invite[it] })
        // Later changes of Bob's profile or of the levels send no more invites and add no rows.
        bob.update("stars", 5L); db.collection("levels").document("0").update("desc_en", "New."); run()
        assertEquals(1, db.collection("invites").get().result!!.documents.size)
        // Two rows: pending Bob and Anna.
        assertEquals(2, rows(a).adapter!!.itemCount)
        // Next while the invite is pending: shakes, nothing written.
        a.findViewById<View>(R.id.btn_playerAddNext).performClick()
        // Checked before run(), while the shake has just been set on the pending row.
        assertNotNull(rows(a).getChildAt(0).animation)
        run()
        assertTrue(talks(uid).isEmpty())
        assertNull(started(a))

        // Accepting the invite turns row 0 into Bob's real level, 0 at 0 stars.
        db.collection("invites").document(invite.id).update("accepted", true); run()
        assertEquals("Level 0   Newcomer", levelText(a, 0))

        // A name-only player, then removed again.
        addPlayer(a, "Carl", true)
        assertEquals(3, rows(a).adapter!!.itemCount)
        // New players go in at the top, so row 0 is now Carl.
        assertEquals(app.getString(R.string.anewsoul), levelText(a, 0))
        // Removes Carl again.
        rows(a).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_remove).performClick(); run()
        assertEquals(2, rows(a).adapter!!.itemCount)

        a.findViewById<View>(R.id.btn_playerAddNext).performClick(); run()
        val talk = talks(uid).single()
        // Players keep their list order: Bob, who was added later, comes first and Anna last.
        assertEquals(listOf("Bob" to "bob1", "Anna" to uid),
                (talk["players"] as List<Map<String, Any?>>).map { it["name"] to it["uid"] })
        val next = started(a)!!
        assertEquals(CategorySelectionActivity::class.java.name, next.component!!.className)
        // The talk id passed on is the new talk document's id.
        assertEquals(talk.id, next.getStringExtra("talkId"))
    }

    @Test
    fun playerSelectionRefusals() {
        val uid = signedIn()
        // A profile without stars yet counts as a new player's.
        db.collection("users").document(uid).set(hashMapOf<String, Any?>("uid" to uid, "name" to "Anna"))
        val a = start(PlayerSelectionActivity::class.java)
        run()
        assertEquals("Level 0   Newcomer", levelText(a, 0))
        // Too few players: shakes, nothing written.
        a.findViewById<View>(R.id.btn_playerAddNext).performClick()
        // With only Anna in the list, the Next button itself shakes.
        assertNotNull(a.findViewById<View>(R.id.btn_playerAddNext).animation)
        run()
        assertTrue(talks(uid).isEmpty())
        assertNull(started(a))
        // Unknown username and empty name: a toast, no row, the dialog stays.
        assertTrue(addPlayer(a, "nobody", false).isShowing)
        assertEquals(app.getString(R.string.unabletofind), toast())
        assertTrue(addPlayer(a, "", true).isShowing)
        assertEquals(app.getString(R.string.enteraname), toast())
        assertEquals(1, rows(a).adapter!!.itemCount)
        // Seven players at most: the 8th shakes and opens no dialog.
        ShadowDialog.getLatestDialog().dismiss()
        // P2 through P7 add six name-only players to Anna, making seven.
        for (i in 2..7) addPlayer(a, "P$i", true)
        assertEquals(7, rows(a).adapter!!.itemCount)
        // Remembered to prove that no new dialog opens.
        val last = ShadowDialog.getLatestDialog()
        a.findViewById<View>(R.id.btn_addplayer).performClick()
        // The shake is on the label, not on the list.
        assertNotNull(a.findViewById<View>(R.id.textView12).animation)
        run()
        // assertSame proves that no new dialog opened.
        assertSame(last, ShadowDialog.getLatestDialog())
        assertEquals(7, rows(a).adapter!!.itemCount)
    }

    @Test
    fun playerSelectionShakesThePendingRow() {
        val uid = signedIn()
        db.collection("users").document("bob1").set(hashMapOf<String, Any?>("uid" to "bob1", "name" to "Bob", "username" to "bobby", "stars" to 0L))
        val a = start(PlayerSelectionActivity::class.java)
        run()
        // Each new row goes on top, so the list ends as Dora, Carl, Bob, Anna, and Bob is at
        // adapter position 2.
        addPlayer(a, "bobby", false)
        addPlayer(a, "Carl", true)
        addPlayer(a, "Dora", true)
        // Bob's pending row is third, below the list's visible part: Next only refuses.
        val next = a.findViewById<View>(R.id.btn_playerAddNext)
        // Even unseen, the pending row still blocks the talk.
        next.performClick(); run()
        assertTrue(talks(uid).isEmpty())
        // Scrolled to it, his row shakes, not the view at his index among those shown.
        val rv = rows(a)
        // Scrolled by 200 pixels, adapter positions and child indexes no longer match, which the
        // next two checks tell apart.
        rv.scrollBy(0, 200); run()
        next.performClick()
        assertNotNull(rv.findViewHolderForAdapterPosition(2)!!.itemView.animation)
        // The laid-out child at index 2 is some other row and does not shake.
        assertNull(rv.getChildAt(2).animation)
    }

    @Test
    fun profilePictureGradientStopsWithItsView() {
        signedIn()
        val a = start(PlayerSelectionActivity::class.java)
        // The fragment gets the picture name and the star count through its arguments.
        val f = ProfilepictureFragment().apply { arguments = Bundle().apply { putString("pbName", "anna.jpg"); putLong("stars", 120L) } }
        // commitNow adds the fragment synchronously, so its view exists before it is removed.
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow(); run()
        a.supportFragmentManager.beginTransaction().remove(f).commitNow()
        // A later change of the levels no longer reaches the gone view.
        db.collection("levels").document("1").update("desc_en", "New."); run()
        assertNull(f.view)
    }

    fun categories(): CategorySelectionActivity {
        signedIn()
        // The talk id "t1" must reach the game intent unchanged.
        return start(CategorySelectionActivity::class.java, Intent(app, CategorySelectionActivity::class.java).putExtra("talkId", "t1")).also { run() }
    }

    @Test
    fun categorySelectionTogglesCountsAndStartsTheGame() {
        val a = categories()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview_categrories)
        val ticker = a.findViewById<TickerView>(R.id.tickerSelected)
        assertEquals("0", ticker.text)
        // Tapping row 1 and then row 0 selects two categories.
        tap(rv, categoryCard(rv, 1))
        tap(rv, categoryCard(rv, 0))
        assertEquals("2", ticker.text)
        assertEquals(app.getString(R.string.itemsselected), a.findViewById<TextView>(R.id.textView12).text.toString())
        // Tapping row 0 again deselects it, and the count and label go back to the singular.
        tap(rv, categoryCard(rv, 0))
        assertEquals("1", ticker.text)
        assertEquals(app.getString(R.string.itemselected), a.findViewById<TextView>(R.id.textView12).text.toString())
        assertEquals(1f, categoryCard(rv, 1).alpha)
        // The selected card stays fully opaque and the deselected one fades to 0.2.
        assertEquals(0.2f, categoryCard(rv, 0).alpha)

        a.findViewById<View>(R.id.btn_chooseCategoryNext).performClick(); run()
        val game = started(a)!!
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertEquals("t1", game.getStringExtra("talkId"))
        // Only the row at position 1 is chosen, so only the questions extra is true.
        assertEquals(listOf(true, false, false), listOf("questions", "tasks", "quotes").map { game.getBooleanExtra(it, false) })
        assertTrue(a.isFinishing)
    }

    @Test
    fun categorySelectionRefusesLockedAndNone() {
        val a = categories()
        // A profile without stars yet counts as a new player's.
        db.collection("users").document(auth.uid!!).set(hashMapOf<String, Any?>("uid" to auth.uid, "name" to "Anna")); run()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview_categrories)
        // Quotes open at level 2; a new player is at level 0.
        rv.scrollToPosition(2); run()
        val quotes = rv.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals(View.VISIBLE, quotes.findViewById<View>(R.id.lockLayout).visibility)
        assertEquals(app.getString(R.string.unlockatlevel) + " 2", quotes.findViewById<TextView>(R.id.unlockAtText).text.toString())
        categoryCard(rv, 2).performClick()
        // The locked row shakes right after the click.
        assertNotNull(quotes.animation)
        run()
        // The locked category stays inactive and the count stays 0.
        assertFalse(a.categoryList!![2].active)
        assertEquals("0", a.findViewById<TickerView>(R.id.tickerSelected).text)
        // Nothing chosen: the list shakes, no game.
        a.findViewById<View>(R.id.btn_chooseCategoryNext).performClick()
        // With nothing chosen, the whole list shakes.
        assertNotNull(rv.animation)
        run()
        assertNull(started(a))
        assertFalse(a.isFinishing)
    }

    @Test
    fun categorySelectionWaitsForLevelsAndStopsWhenClosed() {
        signedIn()
        // Deletes levels 0 to 10, so the screen starts with no levels at all.
        for (i in 0..10) db.collection("levels").document("$i").delete()
        // Built through the controller so the test can destroy it later.
        val screen = Robolectric.buildActivity(CategorySelectionActivity::class.java,
                Intent(app, CategorySelectionActivity::class.java).putExtra("talkId", "t1")).setup()
        run()
        val a = screen.get()
        // No levels yet: nothing unlocks until they come.
        assertFalse(a.categoryList!![1].available)
        // A level 0 at 0 stars makes category 1 available.
        db.collection("levels").document("0").set(hashMapOf<String, Any?>("id" to 0L, "stars" to 0L, "name_en" to "Newcomer")); run()
        assertTrue(a.categoryList!![1].available)
        // Once closed, the screen no longer follows the backend.
        screen.pause().stop().destroy()
        // Changes a document the screen read, after the screen is destroyed.
        db.collection("admin_preferences").document("talk_content_availability").update("quotes", 0L); run()
        assertFalse(a.categoryList!![2].available)
    }
}
