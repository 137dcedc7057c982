/*
 * Covers the profile screens: the own profile, profile editing with picking, cropping and
 * uploading a picture, the liked cards list, and the list of all talks. Talks and liked cards are
 * written straight to the backend in the shapes the game screens write them, and the screens are
 * then checked row by row. Several tests rebind recycled view holders by hand to check that
 * nothing from the card bound before stays visible. The last tests count the backend's registered
 * watches to prove that the screens release their listeners when destroyed.
 */
package elrara.app2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.theartofdev.edmodo.cropper.CropImageActivity
import elrara.app2.Game.PlayerSelectionActivity
import elrara.app2.Profile.EditProfileActivity
import elrara.app2.Profile.FavCardBig.FavCardsActivity
import elrara.app2.Profile.OwnProfileActivity
import elrara.app2.Profile.TalkCardBig.TalkCardBigAdapter
import elrara.app2.Profile.TalkCardBig.TalkCardsActivity
import elrara.app2.Profile.TalkCardSmallAdapter
import elrara.app2.Settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Date
import javax.imageio.ImageIO

/** Own profile, edit profile and picture, liked cards, all talks. */
@Config(qualifiers = "w1200dp-h2400dp") // room for every row of the lists
class ProfileTest : AppTest() {
    /**
     * Two seconds of looper time by default, long enough for backend callbacks and image loads.
     */
    private fun later(ms: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Only laid-out children are returned, which is why the class asks for a tall screen.
     */
    private fun rows(a: Activity, list: Int) = a.findViewById<RecyclerView>(list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * idle() runs only what is already due, without moving the clock.
     */
    private fun click(v: View, id: Int) = v.findViewById<View>(id).performClick().also { idle() }
    /**
     * A blank RGB image encoded on the JVM with ImageIO gives real JPEG bytes for the picker and
     * the storage.
     */
    private fun jpeg(w: Int, h: Int) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    private fun pictures() = com.google.firebase.storage.FirebaseStorage.getInstance().let { s ->
        @Suppress("UNCHECKED_CAST") (s.javaClass.getDeclaredField("files").apply { isAccessible = true }.get(s) as Map<String, ByteArray>) }

    /** A talk as player selection writes it; [starsGot] set as the results dialog saves a finished one. */
    private fun talk(uid: String, name: String?, created: Long, vararg starsGot: Long?) {
        // document() with no id creates a new document with a generated id.
        val ref = db.collection("users").document(uid).collection("talks").document()
        // Players are named P0, P1 and so on, with level i × 10. Only P0 has a picture; the others
        // carry the string "null". starsGot is set only when given, so talk(uid, "Old", 1000, 100,
        // 0) gives P0 100 and P1 0.
        val players = starsGot.mapIndexed { i, s -> hashMapOf<String, Any?>("uid" to "u$i", "name" to "P$i", "level" to i * 10L,
                "stars" to 0L, "profile_picture" to if (i == 0) "p0.jpg" else "null").also { if (s != null) it["starsGot"] = s } }
        // A null name leaves the field out; created is given in milliseconds.
        ref.set(hashMapOf("uid" to uid, "id" to ref.id, "created" to Date(created), "players" to players).also { if (name != null) it["name"] = name })
    }

    /** A seed card liked as the game writes it. */
    private fun like(uid: String, card: String, added: Long) {
        val c = db.collection("contents").document(card).get().result!!
        // Copies the seed card's texts, level and type, and adds when it was liked.
        db.collection("users").document(uid).collection("liked").document(card).set(hashMapOf("content_de" to c["content_de"],
                "content_en" to c["content_en"], "level" to c["level"], "type" to c["type"], "added" to Date(added), "id" to card))
    }

    private fun content(card: String) = db.collection("contents").document(card).get().result!!["content_en"]

    @Test
    fun ownProfileShowsLevelFinishedTalksNewestFirstAndLikedCards() {
        val uid = signedIn("Anna", 300)
        // Talks are created out of order (1000, 3000, 2000, 500), so the ordering below must come
        // from created.
        talk(uid, "Old talk", 1000, 100, 0)
        talk(uid, null, 3000, null, null) // started, never finished
        talk(uid, "New talk", 2000, 200, 100)
        talk(uid, "Big talk", 500, 100, 200, 300, null) // the last player has no stars yet
        like(uid, "q0_01", 1000)
        like(uid, "t1_01", 2000)
        val a = start(OwnProfileActivity::class.java).also { later() }

        // At 300 stars Anna is at level 2.
        assertEquals("Level 2 Chatter", text(a.window.decorView, R.id.welcomescreen_levelnname))
        assertEquals("Conversations come easily to you.", text(a.window.decorView, R.id.welcomescreen_leveldesc))
        assertEquals("Anna", text(a.window.decorView, R.id.welcomescreen_name))
        assertNotNull(a.findViewById<android.widget.ImageView>(R.id.gradientpb).drawable) // level ring
        // Newest first: New (2000), Old (1000), Big (500). The talk without starsGot does not
        // appear.
        assertEquals(listOf("New talk", "Old talk", "Big talk"), rows(a, R.id.profile_talksRecyclerview).map { text(it, R.id.textView8) })
        // The "Old talk" row recycled: for "New talk" its second bar shows again, for "Big talk" the "+1" badge.
        val talks = a.findViewById<RecyclerView>(R.id.profile_talksRecyclerview)
        val old = talks.getChildViewHolder(rows(a, R.id.profile_talksRecyclerview)[1]) as TalkCardSmallAdapter.MyViewHolder
        // P1 of Old talk got 0 stars, so the second bar is hidden.
        assertEquals(View.INVISIBLE, old.starsPlusBarList2.visibility)
        (talks.adapter as TalkCardSmallAdapter).onBindViewHolder(old, 0).also { later() }
        assertEquals(View.VISIBLE, old.starsPlusBarList2.visibility)
        (talks.adapter as TalkCardSmallAdapter).onBindViewHolder(old, 2)
        // Big talk has four players, so its badge reads "+1".
        assertEquals(View.VISIBLE to "+1", old.profileImgsPlusCounter.visibility to old.profileImgsPlusCounter.text.toString())
        // Newest like first: t1_01 (added 2000) comes before q0_01 (1000).
        assertEquals(listOf(content("t1_01"), content("q0_01")), rows(a, R.id.profile_favsRecyclerview).map { text(it, R.id.card_game_textTaskContent) })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.likedcardslabel).visibility)

        for ((button, screen) in listOf(R.id.btn_editprofile to EditProfileActivity::class.java,
                R.id.btn_ViewAllTalks to TalkCardsActivity::class.java, R.id.btn_ViewAllFavs to FavCardsActivity::class.java)) {
            // started() consumes each intent, so every button is checked against its own launch.
            click(a.window.decorView, button)
            assertEquals(screen.name, started(a)?.component?.className)
        }
        shadowOf(a).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, started(a)?.component?.className)
    }

    @Test
    fun ownProfileWithoutLikedCardsHidesTheirLabelAndButton() {
        signedIn()
        val a = start(OwnProfileActivity::class.java).also { later() }
        assertEquals(View.GONE, a.findViewById<View>(R.id.likedcardslabel).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_ViewAllFavs).visibility)
    }

    @Test
    fun editProfileShowsNameAndUsernameAndSavesBoth() {
        // The extra pair gives Anna a username to show.
        val uid = signedIn("Anna", 0, "username" to "anna")
        val a = start(EditProfileActivity::class.java)
        val name = a.findViewById<EditText>(R.id.input_name_login)
        val username = a.findViewById<EditText>(R.id.input_username_login)
        assertEquals("Anna" to "anna", name.text.toString() to username.text.toString())

        name.setText("Anna B")
        username.setText("annab")
        // On this screen, the menu item with the action_settings id saves the profile.
        shadowOf(a).clickMenuItem(R.id.action_settings)
        idle()
        assertEquals("Anna B" to "annab", field("users/$uid", "name") to field("users/$uid", "username"))
        assertTrue(a.isFinishing)
    }

    /** Taps the picture, delivers a 1000 x 600 picked image, runs the cropper, [beforeCrop], then delivers the crop. */
    private fun pickAndCrop(a: Activity, beforeCrop: () -> Unit = {}) {
        click(a.window.decorView, R.id.profile_image)
        // The request is kept so the result can be delivered back to the same request.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val source = Uri.parse("content://media/external/images/media/7")
        val image = jpeg(1000, 600)
        // The content resolver serves the JPEG bytes for the picked uri.
        shadowOf(app.contentResolver).registerInputStreamSupplier(source) { ByteArrayInputStream(image) }
        // Delivers the pick as the gallery would, with RESULT_OK and the uri.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(source))
        idle()
        val crop = shadowOf(a).nextStartedActivityForResult
        // setup() runs the cropper on the picked image and sets its result.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get())
        // Robolectric's MediaStore doesn't read the file: tell it the cropped picture's size.
        val cropped = ImageIO.read(File(cropper.resultIntent.data!!.path!!))
        ShadowBitmapFactory.provideWidthAndHeightHints(cropper.resultIntent.data, cropped.width, cropped.height)
        // The hook runs before the crop result reaches the screen, so a test can change the state
        // the upload meets.
        beforeCrop()
        shadowOf(a).receiveResult(crop.intent, cropper.resultCode, cropper.resultIntent)
        idle()
    }

    @Test
    fun profilePictureIsPickedCroppedSquareUploadedAndStored() {
        val uid = signedIn()
        val a = start(EditProfileActivity::class.java)
        pickAndCrop(a)
        val name = field("users/$uid", "profile_picture") as String
        // The name is the uid followed by 13 digits and .jpg. The name doubles as the failure
        // message.
        assertTrue(name, Regex("$uid\\d{13}\\.jpg").matches(name))
        val uploaded = ImageIO.read(ByteArrayInputStream(pictures()["profile_pictures/$name"]))
        // The 1000 × 600 source is uploaded as an 800 × 800 square.
        assertEquals(800 to 800, uploaded.width to uploaded.height)
        assertTrue(a.isFinishing)
    }

    @Test
    fun profilePictureUploadRefusedToastsAndStoresNothing() {
        val uid = signedIn()
        val a = start(EditProfileActivity::class.java)
        // Signing out before the crop arrives makes the upload fail.
        pickAndCrop(a) { auth.signOut() }
        assertEquals(app.getString(R.string.imageNotUploaded), toast())
        // The latest dialog has been closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(pictures().isEmpty())
        assertNull(field("users/$uid", "profile_picture"))
        assertFalse(a.isFinishing)
    }

    /**
     * The order here is the order the cards are liked in, one second apart.
     */
    private val liked = listOf("c1_01", "q0_01", "t1_01")

    /** Checks the styles, unlikes the second row, then the last (moved up), then shares the first. */
    private fun unlikeAndShare(a: Activity, list: Int, uid: String) {
        // Each row is matched to its card id by text. first throws if a row shows no known card.
        val cards = rows(a, list).map { row -> liked.first { content(it) == text(row, R.id.card_game_textTaskContent) } }
        // The style line for each card type, as the rows must show it.
        val styles = mapOf(1L to "Question of level 0", 2L to "Task of level 1", 3L to "Quote of level 1")
        assertEquals(cards.map { styles[db.collection("contents").document(it).get().result!!["type"]] },
                rows(a, list).map { text(it, R.id.card_game_textTaskDesc) })
        for (gone in 1..2) {
            // Rows are found by text, not index, because unliking moves the later rows up.
            click(rows(a, list).first { text(it, R.id.card_game_textTaskContent) == content(cards[gone]) }, R.id.game_card_btnLike)
            later()
            // A null id means the liked document was deleted.
            assertNull(field("users/$uid/liked/${cards[gone]}", "id"))
            // Rows start as [A, B, C]. After gone = 1 the filter keeps indices 0 and 2, giving [A,
            // C]. After gone = 2 only A is left.
            assertEquals(cards.filterIndexed { i, _ -> i > gone || i == 0 }.map(::content),
                    rows(a, list).map { text(it, R.id.card_game_textTaskContent) })
        }
        assertNotNull(field("users/$uid/liked/${cards[0]}", "id"))

        click(rows(a, list)[0], R.id.game_card_btnShare)
        // Sharing writes the card image to the cache before the chooser starts.
        assertTrue(File(app.cacheDir, "images/image.png").length() > 0)
        val chooser = started(a)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertTrue(stream.toString(), stream.toString().startsWith("content://elrara.app2.fileprovider/"))
    }

    @Test
    fun likedCardsScreenStylesUnlikesTheRightRowsAndShares() {
        val uid = signedIn()
        // Liked at 0, 1000 and 2000 ms.
        for ((i, card) in liked.withIndex()) like(uid, card, i * 1000L)
        unlikeAndShare(start(FavCardsActivity::class.java).also { later() }, R.id.profile_favsRecyclerview, uid)
    }

    @Test
    fun profileLikedListUnlikesTheRightRowsAndShares() {
        val uid = signedIn()
        for ((i, card) in liked.withIndex()) like(uid, card, i * 1000L)
        unlikeAndShare(start(OwnProfileActivity::class.java).also { later() }, R.id.profile_favsRecyclerview, uid)
    }

    @Test
    fun allTalksShowEachFinishedTalkWithItsPlayers() {
        val uid = signedIn()
        // Stores P0's picture so the rows can load it.
        com.google.firebase.storage.FirebaseStorage.getInstance().reference.child("profile_pictures/p0.jpg").putBytes(jpeg(100, 100))
        talk(uid, "Two", 1000, 300, 0)
        // Unnamed, with no starsGot for anyone, so this talk is not listed.
        talk(uid, null, 2000, null, null)
        talk(uid, "Five", 3000, 100, 200, 300, 400, 500)
        val a = start(TalkCardsActivity::class.java).also { later() }
        // Two rows, newest first.
        val (five, two) = rows(a, R.id.profile_talkbigcardsRecyclerview).also { assertEquals(2, it.size) }
        assertEquals("Five" to "Two", text(five, R.id.textView8) to text(two, R.id.textView8))

        val counters = listOf(R.id.pluscounter_list1, R.id.pluscounter_list2, R.id.pluscounter_list3, R.id.pluscounter_list4,
                R.id.pluscounter_list5, R.id.pluscounter_list6, R.id.pluscounter_list7)
        // The texts of only the visible counters.
        fun shown(row: View) = counters.filter { row.findViewById<View>(it).visibility == View.VISIBLE }.map { text(row, it) }
        assertEquals(listOf("100", "200", "300", "400", "500"), shown(five))
        assertEquals(listOf("300", "0"), shown(two))
        // Five players with three pictures shown give a "+2" badge.
        assertEquals("+2", text(five, R.id.playerImgsCounter))
        assertEquals(View.GONE, two.findViewById<View>(R.id.playerImgsCounter).visibility)

        // rings for every shown player, the stored picture loaded, bars in proportion (largest at 1/1.2 of its track)
        for (row in listOf(five, two)) assertNotNull(row.findViewById<android.widget.ImageView>(R.id.gradientpb_list2).drawable)
        // The picture loads off the main thread, so the loop polls up to 51 times, sleeping 20 ms
        // of real time and then running 20 ms of looper time.
        for (i in 0..50) if (five.findViewById<android.widget.ImageView>(R.id.profile_image_list1).drawable == null) { Thread.sleep(20); later(20) }
        assertNotNull(five.findViewById<android.widget.ImageView>(R.id.profile_image_list1).drawable)
        val track = two.findViewById<View>(R.id.backgroundbar_list1).width
        // The largest score, 300, fills its track divided by 1.2: a 600-pixel track gives a
        // 500-pixel bar, within one pixel.
        assertEquals(track / 1.2f, two.findViewById<View>(R.id.foregroundbar_list1).layoutParams.width.toFloat(), 1f)
        // The second player's 0 stars leave the bar hidden.
        assertEquals(View.INVISIBLE, two.findViewById<View>(R.id.foregroundbar_list2).visibility)
    }

    /** A recycled card shows its own "+N" badge and no bar of the card before. */
    @Test
    fun allTalksRecycledCardsShowTheirOwnBadgeAndBars() {
        val uid = signedIn()
        talk(uid, "Two", 1000, 300, null) // the second player has no stars yet
        talk(uid, "Five", 2000, 100, 200, 300, 400, 500)
        val a = start(TalkCardsActivity::class.java).also { later() }
        // Row 1 is Two, the older talk.
        val two = rows(a, R.id.profile_talkbigcardsRecyclerview)[1]
        val list = a.findViewById<RecyclerView>(R.id.profile_talkbigcardsRecyclerview)
        val holder = list.getChildViewHolder(two) as TalkCardBigAdapter.MyViewHolder
        (list.adapter as TalkCardBigAdapter).onBindViewHolder(holder, 0)
        assertEquals(View.VISIBLE to "+2", holder.profileImgsPlusCounter.visibility to holder.profileImgsPlusCounter.text.toString())
        (list.adapter as TalkCardBigAdapter).onBindViewHolder(holder, 1) // at once, as in a fast scroll
        later()
        // Rebound to Two, the player without starsGot shows "0", and nothing of Five's third bar
        // or badge remains.
        assertEquals(listOf("300", "0", View.GONE, View.GONE), listOf(text(two, R.id.pluscounter_list1), text(two, R.id.pluscounter_list2),
                holder.starsPlusBarList3.visibility, holder.profileImgsPlusCounter.visibility))
    }

    @Test
    fun playerSelectionRemovesTheTappedRowsBeforeTheListIsLaidOutAgain() {
        signedIn()
        val a = start(PlayerSelectionActivity::class.java).also { later() }
        // Each added name goes on top, so the list becomes Emil, Dora, Carl, Anna.
        for (name in listOf("Carl", "Dora", "Emil")) {
            click(a.window.decorView, R.id.btn_addplayer)
            val d = ShadowDialog.getLatestDialog()
            d.findViewById<View>(R.id.btn_unknown).performClick()
            d.findViewById<EditText>(R.id.input_namePlayer).setText(name)
            click(d.window!!.decorView, R.id.btn_confirmAdd)
            later()
        }
        val list = a.findViewById<RecyclerView>(R.id.recyclerview_players)
        // The three remove buttons belong to Emil, Dora and Carl.
        val remove = (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.btn_remove) }
        remove[0].performClick()
        remove[1].performClick()
        // A second tap on Dora's button before any layout must not remove Carl, who has moved into
        // her position.
        remove[1].performClick()
        later()
        assertEquals(listOf("Carl", "Anna"), a.playerList!!.map { it.name })
    }

    /**
     * Reads the private list of the Firestore instance's active listeners.
     */
    private fun watches() = db.javaClass.getDeclaredField("watches").apply { isAccessible = true }.get(db) as List<*>

    /** Star changes swap the level listener, a destroyed screen leaves none behind, and missing data crashes nothing. */
    @Test
    fun profileScreensKeepOneLevelListenerReleaseThemAndBearMissingData() {
        val uid = signedIn("Anna", 300)
        // Watches open before either screen starts.
        val before = watches().size
        for (screen in listOf(OwnProfileActivity::class.java, EditProfileActivity::class.java)) {
            val c = Robolectric.buildActivity(screen).setup().also { later() }
            val open = watches().size
            // Three star values in a row; the count must not grow as the screen swaps its level
            // listener.
            for (stars in listOf(50L, 120L, 300L)) db.collection("users").document(uid).update("stars", stars).also { later() }
            assertEquals(screen.simpleName, open, watches().size)
            c.pause().stop().destroy()
            // Destroying the screen takes the count back to where it was before.
            assertEquals(screen.simpleName, before, watches().size)
        }
        // No level reached (as from an empty offline cache), then no user document.
        db.collection("levels").document("0").delete()
        db.collection("users").document(uid).update("stars", 50L)
        val own = start(OwnProfileActivity::class.java)
        val edit = start(EditProfileActivity::class.java).also { later() }
        // The user document disappears while both screens are open.
        db.collection("users").document(uid).delete().also { later() }
        // Both screens keep showing the name they had already loaded.
        assertEquals("Anna" to "Anna", text(own.window.decorView, R.id.welcomescreen_name) to edit.findViewById<EditText>(R.id.input_name_login).text.toString())
    }
}
