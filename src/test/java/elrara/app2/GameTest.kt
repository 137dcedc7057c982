/*
 * Drives whole games as a user would. newGame goes through player selection and category selection
 * into the game screen, and keeps the signed-in uid and the game's ActivityController in fields
 * for the test that follows. Clicks go through click, which lets a second of main-looper time pass
 * so animations and delayed steps finish. The tests then check the game's own arrays
 * (cardsArrayForLikes, starsGotArray, nameArray) and the backend documents, read through field,
 * for cards, scores, likes, sharing, saving and leaving.
 */
package elrara.app2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import elrara.app2.Game.CategorySelectionActivity
import elrara.app2.Game.GameActivity
import elrara.app2.Game.PlayerSelectionActivity
import elrara.app2.Game.ViewPagify.ViewPagify
import elrara.app2.Profile.OwnProfileActivity
import nl.dionsegijn.konfetti.KonfettiView
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** A talk made through player and category selection, played, liked, shared, saved, left. */
class GameTest : AppTest() {
    /**
     * idleFor moves the looper clock forward by ms and runs every task that falls due in that
     * time, which delayed animations and posted steps need. idle alone would not run them.
     */
    fun run(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun click(a: GameActivity, id: Int) = a.findViewById<View>(id).performClick().also { run() }
    fun text(a: GameActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * createdFromResId gives the resource the heart's drawable was made from, so the like state
     * can be compared with R.mipmap ids.
     */
    fun heart(a: GameActivity) = shadowOf(a.findViewById<ImageView>(R.id.game_card_btnLike_img).drawable).createdFromResId
    /**
     * Builds the path form that field expects, using the talk id the game screen holds.
     */
    fun talk(uid: String, a: GameActivity) = "users/$uid/talks/${a.talkId}"
    /**
     * Set by newGame. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var uid: String
    /**
     * Kept so a test can pause, stop and destroy the game screen itself.
     */
    lateinit var game: ActivityController<GameActivity>

    /** Anna (40 stars, a picture) adds Bob by name, chooses questions ([category] 2: quotes), and the game starts. Bob plays first. */
    fun newGame(stars: Long = 40, done: Long = 5, category: Int = 1): GameActivity {
        // The extra pairs override the signedIn defaults, so done becomes gameLevelCompleted and
        // Anna has a profile picture.
        uid = signedIn("Anna", stars, "gameLevelCompleted" to done, "profile_picture" to "anna.jpg")
        val players = start(PlayerSelectionActivity::class.java)
        players.findViewById<View>(R.id.btn_addplayer).performClick(); run()
        val d = ShadowDialog.getLatestDialog()
        // Switches the dialog to name-only mode, so Bob needs no account of his own.
        d.findViewById<View>(R.id.btn_unknown).performClick()
        d.findViewById<EditText>(R.id.input_namePlayer).setText("Bob")
        d.findViewById<View>(R.id.btn_confirmAdd).performClick(); run()
        players.findViewById<View>(R.id.btn_playerAddNext).performClick(); run()
        // Hands the intent that player selection started, talk id included, to category selection,
        // as the system would.
        val categories = start(CategorySelectionActivity::class.java, started(players)).also { run() }
        // Rows off screen have no view holder and findViewHolderForAdapterPosition would return
        // null, so the list is scrolled to the row and laid out first.
        categories.findViewById<RecyclerView>(R.id.recyclerview_categrories).also { it.scrollToPosition(category); run() }
                .findViewHolderForAdapterPosition(category)!!
                .itemView.findViewById<View>(R.id.categoryRow_cardlayout).performClick()
        categories.findViewById<View>(R.id.btn_chooseCategoryNext).performClick(); run()
        game = Robolectric.buildActivity(GameActivity::class.java, started(categories)).setup()
        // The two seconds let the game finish loading its cards and players.
        return game.get().also { idle(); run(2000) }
    }

    /** Bob fails every card, Anna completes hers; [each] sees every turn's card face up. */
    fun playAll(a: GameActivity, each: (Int) -> Unit = {}) {
        // There are 14 turns, one per card ("14 cards left"). Bob plays first, so even turns are
        // his and fail, and odd turns are Anna's and complete. That gives her 7 completed cards.
        for (turn in 0 until 14) {
            // The card is tapped face up before the check runs, so each sees the shown card.
            click(a, R.id.card_game_cardViewLayout)
            each(turn)
            click(a, if (turn % 2 == 0) R.id.game_card_btnFailed else R.id.game_card_btnCompleted)
        }
        // One more second for the steps that end the game.
        run(1000)
    }

    @Test
    fun ownLevelPicksTheCards() {
        // Anna's 150 stars are level 1; Bob, who plays first, is at level 0. Level 1 completed or not, her cards come.
        // With 1000 stars (level 4, not completed) her level's cards and the questions of level 3 come.
        for ((stars, done, levels) in listOf(Triple(150L, 5L, setOf(0L, 1L)), Triple(150L, 0L, setOf(0L, 1L)), Triple(1000L, 0L, setOf(3L, 4L)))) {
            // Every case signs up the same Anna again, so it needs an empty backend first.
            freshApp()
            val cards = newGame(stars, done).cardsArrayForLikes
            assertEquals(levels, cards.map { it["level"] }.toSet())
            // At least 14 cards, so every one of the 14 turns has a card.
            assertTrue(cards.size >= 14)
        }
    }

    @Test
    fun playATalkToTheEnd() {
        val a = newGame()
        assertEquals(2, a.findViewById<ViewPagify>(R.id.pager).viewPager.adapter!!.count)
        // With two players the third picture slot is hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(R.id.game_profile_image, R.id.game_profile_image2,
                R.id.game_profile_image3).map { a.findViewById<View>(it).visibility })
        assertEquals("Bob", text(a, R.id.game_playerName))
        assertEquals("14 cards left", text(a, R.id.card_game_cardsLeftIndicator))
        val results = a.findViewById<View>(R.id.game_btnShowresults)
        val height = a.findViewById<View>(R.id.gameMainLayout).height
        // The results button starts at or below the bottom edge of the main layout, out of sight.
        assertTrue(results.y >= height)

        playAll(a) { turn ->
            val card = a.cardsArrayForLikes[turn]
            assertEquals(1L, card["type"])
            assertEquals(card["content_en"], text(a, R.id.card_game_textTaskContent))
            assertEquals(app.getString(R.string.taskDescQuestion), text(a, R.id.card_game_textTaskDesc))
            if (turn == 1) {
                assertEquals("Anna", text(a, R.id.game_playerName))
                assertEquals("13 cards left", text(a, R.id.card_game_cardsLeftIndicator))
            }
        }
        // Completed scores 100, failed nothing.
        assertEquals(listOf(0L, 700L), a.starsGotArray)
        // Once the game ends, the button's centre sits at three quarters of the layout height,
        // within one pixel.
        assertEquals(height * 3 / 4f, results.y + results.height / 2f, 1f)
        assertTrue(a.findViewById<KonfettiView>(R.id.viewKonfetti).getActiveSystems().isNotEmpty())
    }

    @Test
    fun changesDuringPlayKeepPlayersAndCards() {
        // Mid-game the talk changes, and so does Anna's user document (as when a game on another phone adds her stars).
        val a = newGame()
        // A copy, so the later comparison is against the cards as they were and not the live list.
        val cards = a.cardsArrayForLikes.toList()
        playAll(a) { turn ->
            if (turn == 1) {
                // The talk is renamed and Anna's stars change during Anna's first turn. run()
                // delivers both changes to the screen's listeners.
                db.collection("users").document(uid).collection("talks").document(a.talkId).update("name", "Later")
                db.collection("users").document(uid).update("stars", 140L); run()
                assertEquals("13 cards left", text(a, R.id.card_game_cardsLeftIndicator))
            }
        }
        // The players and their order survive the talk and user updates.
        assertEquals(listOf("Bob", "Anna"), a.nameArray)
        assertEquals(2, a.findViewById<ViewPagify>(R.id.pager).viewPager.adapter!!.count)
        assertEquals(cards, a.cardsArrayForLikes)
        assertEquals(listOf(0L, 700L), a.starsGotArray)
        assertEquals("0 cards left", text(a, R.id.card_game_cardsLeftIndicator))
    }

    @Test
    fun likeAndUnlikeACard() {
        val a = newGame()
        click(a, R.id.card_game_cardViewLayout)
        val card = a.cardsArrayForLikes[0]
        // A liked card is stored under the user, keyed by the card's id.
        val liked = "users/$uid/liked/${card["id"]}"
        click(a, R.id.game_card_btnLike)
        assertEquals(card["content_en"], field(liked, "content_en"))
        assertNotNull(field(liked, "added"))
        assertEquals(R.mipmap.liked_white, heart(a))
        click(a, R.id.game_card_btnLike)
        // Unliking deletes the document, so the field reads null.
        assertNull(field(liked, "added"))
        assertEquals(R.mipmap.notliked_white, heart(a))
    }

    @Test
    fun shareACard() {
        val a = newGame()
        click(a, R.id.card_game_cardViewLayout)
        click(a, R.id.game_card_btnShare)
        val chooser = started(a)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared image is offered through the FileProvider authority at images/image.png. The
        // next line checks that the file really exists in the cache.
        assertEquals("content://elrara.app2.fileprovider/images/image.png", uri.toString())
        assertTrue(java.io.File(a.cacheDir, "images/image.png").length() > 0)
    }

    fun results(a: GameActivity, name: String): Dialog {
        // Five seconds give the results dialog time to appear.
        click(a, R.id.game_btnShowresults); run(5000)
        return ShadowDialog.getLatestDialog().also {
            assertTrue(it.isShowing)
            it.findViewById<EditText>(R.id.input_talk_name).setText(name)
        }
    }

    /**
     * Games finished today are counted under today's date in dd/MM/yyyy. The count reads 0 when no
     * key exists yet.
     */
    fun finishedToday() = prefs("finishedGames").getLong(SimpleDateFormat("dd/MM/yyyy").format(Date()), 0)

    @Test
    fun resultsAreShownAndSaved() {
        val a = newGame()
        // The fourth game today still earns stars.
        prefs("finishedGames").edit().putLong(SimpleDateFormat("dd/MM/yyyy").format(Date()), 3).commit()
        playAll(a)
        val d = results(a, "")
        // The first counter shows Bob's 0 and the second Anna's 700.
        assertEquals(listOf("0", "700"), listOf(R.id.pluscounter_list1, R.id.pluscounter_list2).map { d.findViewById<TextView>(it).text.toString() })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(R.id.backgroundbar_list1, R.id.profile_image_list2,
                R.id.backgroundbar_list3).map { d.findViewById<View>(it).visibility })
        // A width above 1 means Anna's bar has grown.
        assertTrue(d.findViewById<View>(R.id.foregroundbar_list2).layoutParams.width > 1)
        // Anna has a picture: only her level paints her ring.
        assertTrue(d.findViewById<ImageView>(R.id.gradientpb_list2).drawable is BitmapDrawable)
        d.findViewById<View>(R.id.btn_results_done).performClick(); run()

        // Anna's 40 stars plus the 700 she earned make 740.
        assertEquals(740L, field("users/$uid", "stars"))
        // newGame stored 5 here, and the saved document holds 0.
        assertEquals(0L, field("users/$uid", "gameLevelCompleted"))
        // An empty name gets the standard one.
        assertEquals(app.getString(R.string.standardTalkName), field(talk(uid, a), "name"))
        assertEquals(listOf("Bob" to 0L, "Anna" to 700L),
                (field(talk(uid, a), "players") as List<Map<String, Any?>>).map { it["name"] to it["starsGot"] })
        // The 3 games already counted plus this one make 4.
        assertEquals(4L, finishedToday())
        assertFalse(d.isShowing)
        assertTrue(a.isFinishing)
        val talks = start(OwnProfileActivity::class.java).also { run(2000) }.findViewById<RecyclerView>(R.id.profile_talksRecyclerview)
        assertEquals(listOf(app.getString(R.string.standardTalkName)), (0 until talks.childCount).map { talks.getChildAt(it).findViewById<TextView>(R.id.textView8).text.toString() })
    }

    @Test
    fun listenersEndWithTheGame() {
        // Once the game screen is gone, a change of the levels repaints no ring and adds no cards.
        val a = newGame()
        playAll(a)
        val d = results(a, "")
        val rings = listOf(a.findViewById<ImageView>(R.id.game_gradientpb2), d.findViewById<ImageView>(R.id.gradientpb_list2))
        // The drawables are captured now so they can be compared by identity after the screen is
        // gone.
        val painted = rings.map { it.drawable }
        val cards = a.cardsArrayForLikes.size
        d.dismiss()
        // The controller takes the game through its real teardown.
        game.pause().stop().destroy()
        // This level change arrives only after the destroy.
        db.collection("levels").document("0").update("name_en", "Beginner"); run()
        assertEquals(painted, rings.map { it.drawable })
        assertEquals(cards, a.cardsArrayForLikes.size)
    }

    @Test
    fun noStarsAfterFourGamesToday() {
        // Anna's 250 stars (level 2) unlock quotes; a quote shows its author.
        val a = newGame(250, category = 2)
        // Four games are already finished today, so this fifth one earns nothing.
        prefs("finishedGames").edit().putLong(SimpleDateFormat("dd/MM/yyyy").format(Date()), 4).commit()
        playAll(a) { turn ->
            val card = a.cardsArrayForLikes[turn]
            assertEquals(3L, card["type"])
            // An author is added on a new line after "~ ", so content "X" with author "Y" shows
            // "X\n~ Y". Without an author only the content shows.
            assertEquals("${card["content_en"]}" + (card["author"]?.let { "\n~ $it" } ?: ""), text(a, R.id.card_game_textTaskContent))
        }
        results(a, "Evening").findViewById<View>(R.id.btn_results_done).performClick(); run()
        // Her stars stay at 250.
        assertEquals(250L, field("users/$uid", "stars"))
        assertEquals("Evening", field(talk(uid, a), "name"))
        // No starsGot is saved for either player, so both read null.
        assertEquals(listOf(null, null), (field(talk(uid, a), "players") as List<Map<String, Any?>>).map { it["starsGot"] })
        // The day's count still goes up, from 4 to 5.
        assertEquals(5L, finishedToday())
        assertTrue(a.isFinishing)
    }

    @Test
    fun exitAsksFirst() {
        val a = newGame()
        // The home button does not leave at once; it opens a confirmation dialog.
        shadowOf(a).clickMenuItem(android.R.id.home); run()
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The negative button closes the dialog and keeps the game running.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); run()
        assertFalse(ask.isShowing)
        assertFalse(a.isFinishing)
        shadowOf(a).clickMenuItem(android.R.id.home); run()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); run()
        assertTrue(a.isFinishing)
    }
}
