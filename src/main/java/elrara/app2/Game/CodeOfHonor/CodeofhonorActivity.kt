/*
 * Shows a four-page swipe pager with a page indicator above an accept button that needs two taps.
 * The first tap only scrolls the text to its end. The second tap stores a read flag in private
 * preferences and opens player selection. The flag is written before this activity finishes, so
 * the back button does not return here.
 */
package elrara.app2.Game.CodeOfHonor

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.ScrollView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.rd.PageIndicatorView

import mehdi.sakout.fancybuttons.FancyButton

import elrara.app2.Game.PlayerSelectionActivity
import elrara.app2.R

class CodeofhonorActivity : AppCompatActivity() {
    lateinit var mAuth: FirebaseAuth
    lateinit var db: FirebaseFirestore


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_codeofhonor)

        db = FirebaseFirestore.getInstance()
        mAuth = FirebaseAuth.getInstance()

        // statusetc colors

        val w = window
        // The status bar color only takes effect with translucent status cleared and system bar
        // backgrounds drawn by the window, so both flag changes must come before the color is set.
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        w.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)


        val viewPager: ViewPager = findViewById(R.id.pager)
        val pagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager, 4)
        viewPager.adapter = pagerAdapter
        val pageIndicatorView : PageIndicatorView = findViewById(R.id.pageIndicatorView)
        pageIndicatorView.setViewPager(viewPager)

        // This local is captured by the click listener below and is not saved in instance state.
        // Recreating the activity, for example on rotation, asks for the scroll tap again.
        var firstTap = true

        // First tap scrolls to the bottom, the next one accepts and continues
        findViewById<FancyButton>(R.id.btn_playerAddNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!firstTap) {
                    val prefs: SharedPreferences = applicationContext.getSharedPreferences(
                        "prefs",
                        Context.MODE_PRIVATE
                    )
                    // The value is stored in the private file "prefs" under "codeofhonor_Read".
                    // apply() writes it in the background, so the activity can start the next
                    // screen without waiting.
                    prefs.edit().putBoolean("codeofhonor_Read", true).apply()
                    startActivity(Intent(this@CodeofhonorActivity, PlayerSelectionActivity::class.java))
                    // Finishing removes this screen from the back stack.
                    finish()
                } else {
                    // The target is the bottom edge of the scroll view's first child, which is the
                    // end of its content. The layout must give the scroll view a child, or
                    // getChildAt(0) returns null and this call throws.
                    findViewById<ScrollView>(R.id.scrollviewcoh).smoothScrollTo(0, findViewById<ScrollView>(R.id.scrollviewcoh).getChildAt(0).getBottom())
                    firstTap = false
                }
            }
        })
    }
}
