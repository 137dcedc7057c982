/*
 * Gives every Robolectric test of the app a backend reset before each test and the app's content
 * providers, plus small helpers the subclasses use to start screens, run the main looper and read
 * back what the screens wrote. freshApp runs before every test method, and a subclass may call it
 * again to begin a second scenario inside one test. Helpers write accounts and documents through
 * the same FirebaseAuth and FirebaseFirestore singletons the screens use, so whatever a helper
 * writes a screen reads, and field reads back what a screen saved.
 */
package elrara.app2

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.content.FileProvider
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Base of the app's tests: a fresh backend per test, the manifest's providers, and small helpers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * These are getters, not stored values: each access calls getInstance again, so after freshApp
     * clears the singletons the next access reaches the new instance rather than one cached from
     * an earlier test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val db get() = FirebaseFirestore.getInstance()
    val auth get() = FirebaseAuth.getInstance()

    @Before
    fun freshApp() {
        // The stand-ins keep their state in static singletons: a new one is a new, re-seeded backend.
        for (c in listOf(FirebaseFirestore::class.java, FirebaseAuth::class.java, FirebaseStorage::class.java,
                FirebaseInstanceId::class.java, FirebaseMessaging::class.java)) {
            // Nulling the private static field through reflection makes the next getInstance call
            // build a new instance. isAccessible must be set first because the field is private.
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Leaves the billing client with no purchase handed to it, so a purchase given in one test
        // does not carry into the next.
        BillingClient.givePurchaseForTest(null)
        // A device plays the app's sound; Robolectric's MediaPlayer needs to be told of it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://elrara.app2/" + R.raw.negative),
                ShadowMediaPlayer.MediaInfo(100, 0))
        // FileProvider keeps its roots in a static map, made with the first test's folders: a new process has none.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Android creates the manifest's content providers (Facebook's start, FileProvider) before any screen.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            // Class.forName yields a Class<*>, so the cast is unchecked. Each provider is created
            // with its own ProviderInfo, so it gets the authority the manifest declares.
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    /**
     * Runs only the main-looper tasks already due and leaves the clock where it is. Delayed work
     * waits, which is why the subclasses add helpers that advance time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() drives create, start, post-create, resume and visible. The idle that follows then
     * delivers the callbacks the screen posted while starting.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /**
     * Robolectric removes the intent it returns, so a second call gives the next started activity
     * or null. A test can therefore check several launches one after another.
     */
    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Mode 0 is MODE_PRIVATE. Without a name the helper reads the file called "prefs".
     */
    fun prefs(name: String = "prefs") = app.getSharedPreferences(name, 0)

    /** A signed-in account with the users document that sign-up writes, plus [fields]. */
    fun signedIn(name: String = "Anna", stars: Long = 0, vararg fields: Pair<String, Any?>): String {
        auth.createUserWithEmailAndPassword(name.lowercase() + "@example.org", "secret1")
        val uid = auth.uid!!
        // The extra fields are spread after the defaults, and in hashMapOf the last pair for a key
        // wins. So signedIn("Anna", 40, "gameLevelCompleted" to 5L) stores 5, not 0.
        db.collection("users").document(uid).set(hashMapOf<String, Any?>("uid" to uid, "name" to name,
                "level" to 1, "stars" to stars, "gameLevelCompleted" to 0L, *fields))
        // Lets listeners see the new users document before the test goes on.
        idle()
        return uid
    }

    /** A field of the document at [path] ("users/<uid>", "users/<uid>/liked/<id>", ...), as the backend holds it. */
    fun field(path: String, key: String): Any? {
        // A path alternates collection and document names. For example "users/u1/liked/c7" splits
        // into [users, u1, liked, c7].
        val parts = path.split("/")
        var ref = db.collection(parts[0]).document(parts[1])
        // Each step takes a collection name and a document id. In the example, i = 2 adds
        // liked/c7. A path with an odd number of parts runs past the end of the list and throws.
        for (i in 2 until parts.size step 2) ref = ref.collection(parts[i]).document(parts[i + 1])
        // The task's result is read at once, with no waiting. A missing document or key gives
        // null, which the tests use to check that something was deleted.
        return ref.get().result!!.get(key)
    }
}
