/*
 * Drives the settings screen, the notification switch and the shop under Robolectric and checks
 * what each control starts, stores or refuses. Each test signs a user in, starts one activity,
 * clicks views by id and calls idle() before it checks the started intent, shared preferences, the
 * user's star count or the latest toast. The notification test reads the messaging client's
 * subscribed topics by reflection, so the switch's effect is checked where it lands and not only
 * on the switch itself.
 */
package elrara.app2

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.Switch
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.messaging.FirebaseMessaging
import elrara.app2.Game.CodeOfHonor.CodeofhonorActivity
import elrara.app2.Settings.NotificationSettings
import elrara.app2.Settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings, the notification switch, the shop. */
class SettingsShopTest : AppTest() {
    /**
     * Clicks the view with the given id and then calls idle(), so work the click posts has run
     * before the caller asserts; an id missing from the layout makes performClick throw a
     * NullPointerException.
     */
    private fun click(a: android.app.Activity, id: Int) = a.findViewById<android.view.View>(id).performClick().also { idle() }
    /**
     * Reads the private "topics" field of the messaging instance by reflection; the cast fails
     * with a ClassCastException unless that field holds a Set.
     */
    private fun topics() = FirebaseMessaging.getInstance().let { m ->
        m.javaClass.getDeclaredField("topics").apply { isAccessible = true }.get(m) as Set<*> }

    @Test
    fun settingsOpenTheirScreensAndPagesAndSignOut() {
        signedIn()
        // A device with a browser and neither the Instagram nor the Facebook app.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browse")
        // Registering a browser that handles VIEW for http and https, together with
        // checkActivities(true), makes starting an intent that no activity resolves throw, so each
        // page click below must resolve to the browser, with neither social app installed.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https") })
        shadowOf(app).checkActivities(true)
        val a = start(SettingsActivity::class.java)

        click(a, R.id.btn_notificationSettings)
        assertEquals(NotificationSettings::class.java.name, started(a)?.component?.className)
        // Each page button must send ACTION_VIEW with exactly its listed address; comparing action
        // and data as one pair checks both in a single assertion.
        for ((button, page) in listOf(R.id.btn_instagram to "http://instagram.com/example_profile",
                R.id.btn_facebook to "https://www.facebook.com/groups/example-group/",
                R.id.btn_privacy to "https://shop.example/home/datenschutz")) {
            click(a, button)
            val view = started(a)!!
            assertEquals(Intent.ACTION_VIEW to page, view.action to view.dataString)
        }
        // Signing out must clear the current user and open the welcome screen; the code-of-honor
        // button still starts its screen afterwards, and by the end the settings screen is
        // finishing.
        click(a, R.id.btn_signout)
        assertNull(auth.currentUser)
        assertEquals(WelcomeActivity::class.java.name, started(a)?.component?.className)
        click(a, R.id.btn_showcodeofhonor)
        assertEquals(CodeofhonorActivity::class.java.name, started(a)?.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun notificationSwitchWaitsForTheTopicAndKeepsItsState() {
        signedIn()
        val on = start(NotificationSettings::class.java).findViewById<Switch>(R.id.marketingswitch)
        assertFalse(on.isChecked)
        // The switch starts off; a click disables it and leaves the preference unwritten until
        // idle() lets the topic subscription finish, after which the switch is enabled again, the
        // topic set is exactly marketing and the preference is true.
        on.performClick()
        assertFalse(on.isEnabled)
        assertFalse(prefs("notifySettings").getBoolean("marketing", false))
        idle()
        assertTrue(on.isEnabled)
        assertEquals(setOf("marketing"), topics())
        assertTrue(prefs("notifySettings").getBoolean("marketing", false))

        // A fresh screen shows the stored value, so it starts checked; the default true in the
        // last read means that assertion passes only if false was actually stored.
        val off = start(NotificationSettings::class.java).findViewById<Switch>(R.id.marketingswitch)
        assertTrue(off.isChecked)
        off.performClick()
        assertFalse(off.isEnabled)
        idle()
        assertTrue(off.isEnabled)
        assertEquals(emptySet<String>(), topics())
        assertFalse(prefs("notifySettings").getBoolean("marketing", true))
    }

    /**
     * Pairs each offer button with the product id its billing flow must ask for; the purchase test
     * walks all three in order.
     */
    private val offers = listOf(R.id.btn_offer1 to "stars_package_s", R.id.btn_offer2 to "stars_package_m", R.id.btn_offer3 to "stars_package_l")

    @Test
    fun shopUnpaidBuyCreditsNothing() {
        val uid = signedIn("Anna", 500)
        val a = start(ShopActivity::class.java)
        assertFalse(a.isFinishing) // billing connected
        // With no purchase prepared, the billing flow ends in a cancel toast and the 500 stars
        // stay as they were.
        click(a, R.id.btn_offer2)
        assertEquals("Purchase canceled", toast())
        assertEquals(500L, field("users/$uid", "stars"))
    }

    @Test
    fun shopPurchaseOfEachPackageIsRefusedByVerificationAndCreditsNothing() {
        val uid = signedIn("Anna", 500)
        val a = start(ShopActivity::class.java)
        for ((button, sku) in offers) {
            // Clears earlier toasts so toast() reports only this round's message; otherwise the
            // wait below would stop at once on the previous package's toast.
            ShadowToast.reset()
            // The stand-in delivers it only to a billing flow for this package.
            BillingClient.givePurchaseForTest(Purchase("""{"productId":"$sku","purchaseToken":"token-$sku"}""", "signature"))
            click(a, button)
            // The check runs on its own thread and finds no server here.
            for (i in 0 until 500) if (toast() == null) { Thread.sleep(20); idle() }
            // The product id is the assertion message, so a failure names the package; after all
            // three refusals the stars are still 500 and the shop stays open.
            assertEquals(sku, app.getString(R.string.purchaseVerifyError), toast())
        }
        assertEquals(500L, field("users/$uid", "stars"))
        assertFalse(a.isFinishing)
    }
}
