package elrara.app2.Game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException

import de.hdodenhof.circleimageview.CircleImageView

import elrara.app2.R

//Document change Listener

class GameActivityDocumentListener(val gameActivity: GameActivity) :
        EventListener<DocumentSnapshot> {
    /**
     * Runs on every change to the game document and, on the first one, builds the player UI from
     * its "players" list; later changes leave the running game as it is. Each entry must be a map
     * with "profile_picture", "name" and "stars". Firestore returns whole numbers as Long, which
     * the stars cast relies on. An error event (no snapshot) is ignored.
     */
    override fun onEvent(docSnapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        //When a change occurs in the game document

        //Get how many players there are and how many cards, once
        if (gameActivity.nameArray.isNotEmpty()) return
        val players = (docSnapshot ?: return).get("players") as ArrayList<HashMap<String, Any?>>
        // Cards per player shrink as players grow. Any count outside 2..7 leaves maxcards at 0, so
        // the game gets 0 cards.
        var maxcards = 0
        when (players.size) {
            2 -> maxcards = 7
            3 -> maxcards = 4
            4 -> maxcards = 3
            5 -> maxcards = 2
            6 -> maxcards = 2
            7 -> maxcards = 2
        }
        // Total deck size, e.g. 3 players: 4 * 3 = 12 cards; 5 players: 2 * 5 = 10.
        gameActivity.numberOfCards = maxcards * players.size
        val tvcardsleft = gameActivity.findViewById<TextView>(R.id.card_game_cardsLeftIndicator)
        tvcardsleft.text = "${gameActivity.numberOfCards} ${gameActivity.resources.getString(R.string.cardsleft)}"

        //Write name, level and profile pictures of all players to the arrays
        for (i in players.indices) {
            (gameActivity.pbArray as ArrayList<String>).add(players[i]["profile_picture"].toString())
            (gameActivity.nameArray as ArrayList<String>).add(players[i]["name"].toString())
            (gameActivity.starsArray as ArrayList<Long>).add(players[i]["stars"] as Long)
            (gameActivity.starsGotArray as ArrayList<Long>).add(0L)
        }

        //Use swipeview Pageviewer to sign the players to their own pages
        // One page per player, built from pbArray and starsArray
        gameActivity.mPager.adapter = gameActivity.ScreenSlidePagerAdapter(gameActivity.supportFragmentManager, gameActivity.pbArray, gameActivity.starsArray)

        //Load all Gradients and create all CircularViews Drawables (pbs, that should be invisible will be set to GONE)
        var pbs = arrayListOf(
                gameActivity.findViewById<CircleImageView>(R.id.game_profile_image),
                gameActivity.findViewById(R.id.game_profile_image2),
                gameActivity.findViewById(R.id.game_profile_image3),
                gameActivity.findViewById(R.id.game_profile_image4),
                gameActivity.findViewById(R.id.game_profile_image5),
                gameActivity.findViewById(R.id.game_profile_image6),
                gameActivity.findViewById(R.id.game_profile_image7))
        var gradients = arrayListOf(
                gameActivity.findViewById<CircleImageView>(R.id.game_gradientpb),
                gameActivity.findViewById(R.id.game_gradientpb2),
                gameActivity.findViewById(R.id.game_gradientpb3),
                gameActivity.findViewById(R.id.game_gradientpb4),
                gameActivity.findViewById(R.id.game_gradientpb5),
                gameActivity.findViewById(R.id.game_gradientpb6),
                gameActivity.findViewById(R.id.game_gradientpb7))
        // There are seven fixed avatar slots, so only the first seven players can be shown. Slots
        // past the player count are hidden. A picture value that is empty or contains "null" gets
        // the placeholder and a fixed gradient. Any other value is loaded from Storage, and the
        // border colour comes from a levels query: levels with stars <= the player's stars,
        // ordered descending, so the player's highest reached level comes first.
        for (i in pbs.indices) {
            // for all linked pbs
            if (i < gameActivity.pbArray.size) {
                // If they have a pb
                if (gameActivity.pbArray[i].isNotEmpty() && !gameActivity.pbArray[i].contains("null")) {
                    //  Load the Image into Glide (just into pb, not into gradient)
                    try {
                        // The stored value is a path under "profile_pictures/" in Firebase
                        // Storage. FirebaseImageLoader lets Glide fetch it through a
                        // StorageReference.
                        Glide.with(gameActivity.applicationContext)
                                .using(FirebaseImageLoader())
                                .load(FirebaseStorage.getInstance().reference.child("profile_pictures/${gameActivity.pbArray[i]}"))
                                .into(pbs[i])
                        // Set pbs and gradients to visible
                        pbs[i].visibility = View.VISIBLE
                        gradients[i].visibility = View.VISIBLE
                    } catch (e: StorageException) {
                    }

                    //Create the gradients with acording level colors that define the border
                    gameActivity.registrations.add(FirebaseFirestore.getInstance().collection("levels").whereLessThanOrEqualTo("stars", gameActivity.starsArray[i])
                            .orderBy("stars", Query.Direction.DESCENDING)
                            .addSnapshotListener(GradientCircleListener(gradients, i)))
                    //When player doesnt have a profile picture
                } else {
                    //Set unknown_user as profile picture
                    Glide.with(gameActivity.applicationContext).load(R.mipmap.unknown_user_whitebg).dontTransform().into(pbs[i])
                    //Make both BUBBLE visible
                    pbs[i].visibility = View.VISIBLE
                    gradients[i].visibility = View.VISIBLE
                    //Create the gradient
                    val colorStart = Color.parseColor("#f761a1") // Pink
                    val colorEnd = Color.parseColor("#8c1bab") // Purple
                    // A vertical gradient from y=0 to y=400. CLAMP paints every row below 400 in
                    // the end colour, so in the 528px bitmap the bottom 128 rows are solid purple.
                    val shader = LinearGradient(0f, 0f, 0f, 400f, colorStart, colorEnd, Shader.TileMode.CLAMP)
                    val paint = Paint()
                    paint.isDither = true
                    paint.shader = shader
                    // 528 x 528 ARGB_8888 is about 1.1 MB per placeholder border.
                    val bitmap = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    canvas.drawRect(RectF(0f, 0f, 528f, 528f), paint)
                    gradients[i].setImageBitmap(bitmap)
                }
            } else {
                //Delete all Drawables, that should be set to gone
                pbs[i].visibility = View.GONE
                gradients[i].visibility = View.GONE
            }
        }

        // display Name of player going to play
        gameActivity.findViewById<TextView>(R.id.game_playerName).text = gameActivity.nameArray[gameActivity.playerIndex]
        //If player doesnt have a level (isnt logged in) hide level & star img from playball layout
        if (gameActivity.starsArray[gameActivity.playerIndex].toString().contains("null")) {
            // INVISIBLE rather than GONE keeps the space, so the surrounding layout does not
            // shift.
            gameActivity.findViewById<TextView>(R.id.game_playerLevel).visibility = View.INVISIBLE
            gameActivity.findViewById<ImageView>(R.id.game_playerLevelStarimg).visibility = View.INVISIBLE
        } else {
            gameActivity.findViewById<TextView>(R.id.game_playerLevel).visibility = View.VISIBLE
            gameActivity.findViewById<ImageView>(R.id.game_playerLevelStarimg).visibility = View.VISIBLE
        }
        // Show the player's stars in the level field
        gameActivity.findViewById<TextView>(R.id.game_playerLevel).text = gameActivity.starsArray[gameActivity.playerIndex].toString()
        // Prompts handing the device to the player at playerIndex, the same player whose name and
        // level are shown above.
        val giveDeviceText = gameActivity.findViewById<TextView>(R.id.textView15)
        giveDeviceText.text = "${gameActivity.resources.getString(R.string.givedeviceTo)} ${gameActivity.nameArray[gameActivity.playerIndex]}"

        // Look up the own level (the own row is last) to choose the cards

        gameActivity.registrations.add(gameActivity.db.collection("levels").whereLessThanOrEqualTo("stars", gameActivity.starsArray.last())
                .orderBy("stars", Query.Direction.DESCENDING).addSnapshotListener(OwnLevelListener(this)))

    }


}
