/*
 * Sells three star packages through Google Play Billing and credits the bought stars to the
 * signed-in user's Firestore document. A button launches the purchase flow, and the result arrives
 * at the purchase listener. Each purchase is checked by a blocking server call on a worker thread,
 * then handled on the UI thread: the code reads the user's current star count, writes the
 * increased count, and only after that consumes the purchase and closes the shop. Once billing
 * setup succeeds, purchases that are still owned are also verified, but they are consumed first
 * and credited afterwards. The shared billingClient must be connected before any button or consume
 * call uses it.
 */
package elrara.app2

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.util.Scanner
import javax.net.ssl.HttpsURLConnection
import mehdi.sakout.fancybuttons.FancyButton

class ShopActivity : AppCompatActivity() {
    var storage: FirebaseStorage?=null
    var storageReference: StorageReference?=null
    lateinit var db:FirebaseFirestore
    lateinit var mAuth:FirebaseAuth
    /**
     * Assigned in onCreate right after the builder runs and before startConnection. The click
     * handlers and every consume call read it, so any access before that assignment throws,
     * because it is lateinit.
     */
    lateinit var billingClient: BillingClient
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        mAuth=FirebaseAuth.getInstance()
        db=FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()
        storageReference=storage?.reference

        // The translucent flag is cleared and system-bar drawing is enabled, because
        // statusBarColor only takes effect when the window draws the bar background itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)

        // Receives the outcome of every launchBillingFlow call started by the offer buttons, and
        // also purchases that the library reports on its own while the client is connected.
        val listener = object: PurchasesUpdatedListener{
            override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
                when {
                    responseCode == BillingClient.BillingResponse.OK && purchases != null -> {

                            // Each purchase in the list is handled on its own thread, so several
                            // purchases are verified in parallel and credited independently.
                            for (purchase in purchases) {
                                // A separate thread is needed because verifySignature does
                                // blocking network I/O, and Android throws
                                // NetworkOnMainThreadException if that runs on the main thread.
                                val thread = Thread(object : Runnable {
                                    override fun run() {
                                        try{
                                            if (verifySignature(purchase.originalJson, purchase.signature)) {
                                                // Processing returns to the UI thread because the
                                                // Toasts and Firestore callbacks below touch the
                                                // activity. This branch runs only when the server
                                                // reply matched.
                                                this@ShopActivity.runOnUiThread(object: Runnable {
                                                    override fun run() {
                                                        // The product id selects the amount, for example
                                                        // "stars_package_m" gives 5000. An id outside the
                                                        // three cases keeps 0, so the stars stay unchanged
                                                        // but the purchase still goes on to be consumed.
                                                        var intTosave= 0L
                                                        when (purchase.sku) {
                                                            "stars_package_l"-> {
                                                                intTosave=10000
                                                            }
                                                            "stars_package_m"-> {
                                                                intTosave=5000
                                                            }
                                                            "stars_package_s"-> {
                                                                intTosave=1000
                                                            }
                                                        }

                                                        //run on UI thread
                                                        //add the stars and update firebase
                                                        FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().uid.toString()).get().addOnSuccessListener { userCache: DocumentSnapshot ->
                                                            FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().uid.toString()).update("stars", userCache.get("stars") as Long +intTosave )
                                                                    .addOnSuccessListener { thing: Void? ->

                                                                        billingClient.consumeAsync(purchase.purchaseToken, object: ConsumeResponseListener {
                                                                            override fun onConsumeResponse(responseCode: Int, purchaseToken: String?) {
                                                                                when (responseCode) {
                                                                                    BillingClient.BillingResponse.OK -> {
                                                                                        // A successful consume closes the shop and returns
                                                                                        // the user to the previous screen.
                                                                                        finish()
                                                                                    }
                                                                                    else -> {
                                                                                        // The consume failed: the stars are already written,
                                                                                        // and the purchase remains owned in Play. The last
                                                                                        // toast shows a short tag that identifies this
                                                                                        // branch.
                                                                                        Toast.makeText(applicationContext, resources.getString(R.string.purchaseConsumeError), Toast.LENGTH_LONG).show()
                                                                                        Toast.makeText(applicationContext, resources.getString(R.string.purchaseConsumeError), Toast.LENGTH_LONG).show()
                                                                                        Toast.makeText(applicationContext, "shop::90_not_OK", Toast.LENGTH_LONG).show()
                                                                                    }
                                                                                }
                                                                            }
                                                                        })
                                                                    }
                                                                    .addOnFailureListener(object:OnFailureListener {
                                                                        // The star update failed. The purchase is not
                                                                        // consumed, and the toasts ask the user to try
                                                                        // again, with a tag that marks this branch.
                                                                        override fun onFailure(p0: java.lang.Exception) {
                                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseDatabaseError), Toast.LENGTH_LONG).show()
                                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseDatabaseError), Toast.LENGTH_LONG).show()
                                                                            Toast.makeText(applicationContext, "shop::105_failure", Toast.LENGTH_LONG).show()
                                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseTryagainInstructions), Toast.LENGTH_LONG).show()
                                                                        }
                                                                    })
                                                                    .addOnCanceledListener(object: OnCanceledListener {
                                                                        // The update task was cancelled. This is handled
                                                                        // like a failure, and the purchase stays unconsumed.
                                                                        override fun onCanceled() {
                                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseDatabaseError), Toast.LENGTH_LONG).show()
                                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseDatabaseError), Toast.LENGTH_LONG).show()
                                                                            Toast.makeText(applicationContext, "shop::110_cancelled", Toast.LENGTH_LONG).show()
                                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseTryagainInstructions), Toast.LENGTH_LONG).show()
                                                                        }
                                                                    })
                                                        }



                                                    }
                                                })

                                            }
                                            } catch (e: Exception) {
                                                // Network or processing errors are only printed.
                                                // Nothing is credited or consumed, so the purchase
                                                // stays owned.
                                                e.printStackTrace()
                                            }
                                        }
                                })
                                thread.start()
                            }
                    }
                    // The user closed the Play purchase dialog. Nothing is bought.
                    responseCode == BillingClient.BillingResponse.USER_CANCELED -> {
                        Toast.makeText(applicationContext, "Purchase canceled", Toast.LENGTH_LONG).show()

                    }
                    else -> {
                        // Any other response code shows the raw code and the purchase list, which
                        // may print as "null".
                        Toast.makeText(applicationContext, "Unknown error while handling purchase. Response Code: " + responseCode.toString() + "purchases array: " + purchases.toString(), Toast.LENGTH_LONG).show()

                    }
                }
            }

        }

        // The listener must be set at build time, because launchBillingFlow sends its results only
        // there.
        val bClient = BillingClient.newBuilder(applicationContext).setListener(listener).build()

        billingClient = bClient

        // Connecting is asynchronous. Product details and owned purchases are queried only from
        // the setup callback, once the service is ready.
        billingClient.startConnection(object: BillingClientStateListener {

            override fun onBillingServiceDisconnected() {

                // A lost connection closes the shop instead of reconnecting, so the buttons never
                // launch a flow on a disconnected client.
                finish()
            }

            override fun onBillingSetupFinished(@BillingClient.BillingResponse responseCode:Int) {
                // Nothing below runs unless setup reports OK. On any other code the shop stays
                // open without the queries.
                if (responseCode==BillingClient.BillingResponse.OK){
                    // These ids must match the ones used by the offer buttons and by the
                    // star-amount mappings.
                    val skuList = ArrayList<String>()
                    skuList.add("stars_package_s")
                    skuList.add("stars_package_m")
                    skuList.add("stars_package_l")
                    val sParams = SkuDetailsParams.newBuilder()
                    sParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

                    // Product details for the three in-app items are requested. The callback only
                    // reads each item's id and price.
                    billingClient.querySkuDetailsAsync(sParams.build(), object: SkuDetailsResponseListener {
                        override fun onSkuDetailsResponse(@BillingClient.BillingResponse responseCode: Int, skuDetailsList: MutableList<SkuDetails>?) {
                            if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                for (skuDetails in skuDetailsList) {
                                    val sku = skuDetails.sku
                                    val price = skuDetails.price
                                }

                            }
                        }

                    })

                    // consume purchases left over from earlier sessions and credit their stars
                    val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    // queryPurchases answers synchronously from the billing client and lists
                    // in-app purchases that are still owned, meaning not yet consumed.
                    val purchases = purchasesResult.purchasesList
                    for (purchase in purchases){
                        // One worker thread per owned purchase, because verifySignature blocks on
                        // the network.
                        Thread(Runnable {
                            try {
                                if (verifySignature(purchase.originalJson, purchase.signature)) {
                                    this@ShopActivity.runOnUiThread {
                        // In this path the purchase is consumed before the stars are written.
                        // After a successful consume, a failed Firestore update is not retried by
                        // a later pass, because the purchase is no longer owned.
                        billingClient.consumeAsync(purchase.purchaseToken, object: ConsumeResponseListener {
                            override fun onConsumeResponse(@BillingClient.BillingResponse responseCode: Int, purchaseToken: String?) {
                                when (responseCode) {
                                    BillingClient.BillingResponse.OK -> {


                                        // The same id-to-amount mapping as in the purchase
                                        // listener, for example "stars_package_l" gives 10000.
                                        // Unknown ids add 0.
                                        var intTosave= 0L
                                        when (purchase.sku) {
                                            "stars_package_l"-> {
                                                intTosave=10000
                                            }
                                            "stars_package_m"-> {
                                                intTosave=5000
                                            }
                                            "stars_package_s"-> {
                                                intTosave=1000
                                            }
                                        }

                                        //add the stars and update firebase
                                        FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().uid.toString()).get().addOnSuccessListener { userCache: DocumentSnapshot ->

                                            FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().uid.toString()).update("stars", userCache.get("stars") as Long + intTosave).
                                                    addOnSuccessListener { _: Void? ->

                                                    }
                                                    .addOnFailureListener(object: OnFailureListener {
                                                        // The star write failed after the consume. The
                                                        // toasts ask the user to retry, and a tag marks this
                                                        // branch.
                                                        override fun onFailure(p0: java.lang.Exception) {
                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseDatabaseError), Toast.LENGTH_LONG).show()
                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseDatabaseError), Toast.LENGTH_LONG).show()
                                                            Toast.makeText(applicationContext, "shop::180_failure", Toast.LENGTH_LONG).show()
                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseTryagainInstructions), Toast.LENGTH_LONG).show()
                                                        }
                                                    })
                                                    .addOnCanceledListener(object: OnCanceledListener {
                                                        // A cancelled update task gets the same messages as
                                                        // a failure.
                                                        override fun onCanceled() {
                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseDatabaseError), Toast.LENGTH_LONG).show()
                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseDatabaseError), Toast.LENGTH_LONG).show()
                                                            Toast.makeText(applicationContext, "shop::185_cancelled", Toast.LENGTH_LONG).show()
                                                            Toast.makeText(applicationContext, resources.getString(R.string.purchaseTryagainInstructions), Toast.LENGTH_LONG).show()
                                                        }
                                                    })
                                        }

                                    }
                                    else -> {
                                        // Consume failed, so no stars are credited. The purchase
                                        // stays owned and will be seen again at the next setup.
                                        Toast.makeText(applicationContext, resources.getString(R.string.purchaseConsumeError_onstart), Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        })
                                    }
                                }
                            } catch (e: Exception) {
                                // Errors are printed only. The purchase is left untouched for a
                                // later setup.
                                e.printStackTrace()
                            }
                        }).start()
                    }
                }
            }

        })


        // The three offer buttons launch the Play purchase flow for the small, medium and large
        // package. The results come back through the listener built above, not through this
        // handler.
        findViewById<FancyButton>(R.id.btn_offer1).setOnClickListener {
            val flowParams = BillingFlowParams.newBuilder()
                    .setSku("stars_package_s")
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
            // Billing expects a connected client. A click before setup finishes still calls the
            // client, and the result then arrives at the listener as a non-OK code.
            billingClient.launchBillingFlow(this, flowParams)
        }
        findViewById<FancyButton>(R.id.btn_offer2).setOnClickListener {
            val flowParams = BillingFlowParams.newBuilder()
                    .setSku("stars_package_m")
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
            billingClient.launchBillingFlow(this, flowParams)
        }
        findViewById<FancyButton>(R.id.btn_offer3).setOnClickListener {
            val flowParams = BillingFlowParams.newBuilder()
                    .setSku("stars_package_l")
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
            billingClient.launchBillingFlow(this, flowParams)
        }
    }
    /**
     * Returning true shows the options menu, even though no menu resource is inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * The home arrow behaves like the back key. Both branches then still pass the item on to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.getItemId()) {
                android.R.id.home -> {
                    // app icon in action bar clicked
                    onBackPressed()
                }

                else -> {

                }
            }
            return super.onOptionsItemSelected(item)
        }else{
            return super.onOptionsItemSelected(item)
        }
    }

    // asks the server to verify the purchase data against its signature
    private fun verifySignature(data: String, signature: String): Boolean {
        // Sends the purchase JSON and its signature as two URL-encoded query parameters in an
        // HTTPS GET request and reads the whole response body. The result is true only when that
        // body exactly equals a fixed expected reply. The call blocks, so callers must run it off
        // the main thread.
        var urlConnection: HttpsURLConnection? = null
        // Stays empty if the request throws, so any I/O failure makes the check return false.
        var retFromServer = ""
        try {
            // Encoding is required because the purchase JSON contains characters such as quotes,
            // braces and ampersands, which would otherwise break the query string.
            val contactAddress = URLEncoder.encode(data, "UTF-8")
            val contactAddress2 = URLEncoder.encode(signature, "UTF-8")
            val urlBase = "https://shop-api.example/verifyApi/vrfy588475004771499haarbf83.php?hgnnsefihuba="
            val urlFinish = "&myhzisnglsg="
            val url = URL("$urlBase$contactAddress$urlFinish$contactAddress2")
            // Reading inputStream sends the request. An HTTP error status makes it throw an
            // IOException, which the catch below handles.
            urlConnection = url.openConnection() as HttpsURLConnection
            val inputReader = InputStreamReader(urlConnection.inputStream)
            retFromServer = convertStreamToString(inputReader)

        } catch (ex: IOException) {
            ex.printStackTrace()
        } finally {
            // The connection is released on both success and failure.
            urlConnection?.disconnect()
        }
        // Any other reply, including the empty one after a failure, shows an error. The toast is
        // posted to the UI thread because this method runs on a worker thread.
        if (retFromServer != "rgjirijgsiu8y7ghp9gezji5kltknefw943v9t4u8n48cmp4v3"){
            this@ShopActivity.runOnUiThread(object: Runnable {
                override fun run() {
                    Toast.makeText(applicationContext, resources.getString(R.string.purchaseVerifyError), Toast.LENGTH_LONG).show()
                    Toast.makeText(applicationContext, resources.getString(R.string.purchaseVerifyError), Toast.LENGTH_LONG).show()
                }
            })
        }
        // Callers credit and consume the purchase only when this returns true.
        return retFromServer=="rgjirijgsiu8y7ghp9gezji5kltknefw943v9t4u8n48cmp4v3"
    }

    private fun convertStreamToString(inputReader: InputStreamReader): String {
        // The \A delimiter matches only at the start of input, so next() returns the entire stream
        // as a single token.
        val s = Scanner(inputReader).useDelimiter("\\A")
        // An empty response has no token, so the result is an empty string, which never matches
        // the expected reply.
        return if (s.hasNext()) s.next() else ""
    }
}
