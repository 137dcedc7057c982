/*
 * Handles a click on a button inside the given dialog. It saves `intro_Read` as true, closes the
 * dialog, and then walks the user through three highlighted views of WelcomeActivity. Those views
 * are the level name, the stars button and the profile image, and the order is fixed. Each
 * showcase is built and shown only inside the previous one's `onDismiss`, so they never overlap.
 * If the user skips one, the chain stops there.
 */
package elrara.app2

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.listener.DismissListener

internal class IntroButtonListener(private val activity: WelcomeActivity, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        // Saves the flag in the private `prefs` file. `apply()` writes it to disk asynchronously,
        // so the click handler carries on without waiting.
        activity.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("intro_Read", true).apply()
        dialog.dismiss()
        // This first showcase shows the title beside a circle drawn 1.1 times the focused view's
        // size. Touching anywhere closes it, which fires `onDismiss` and starts the next step.
        FancyShowCaseView.Builder(activity)
            .focusOn(activity.findViewById<View>(R.id.welcomescreen_levelnname))
            .title(activity.resources.getString(R.string.levelDemoText))
            .titleStyle(R.style.MyTitleStyle, Gravity.CENTER)
            .enableAutoTextPosition()
            .focusCircleRadiusFactor(1.1)
            .closeOnTouch(true)
            .dismissListener(object : DismissListener {
                override fun onDismiss(id: String?) {
                    FancyShowCaseView.Builder(activity)
                        .focusOn(activity.findViewById<View>(R.id.btn_stars))
                        .title(activity.resources.getString(R.string.starsDemoText))
                        .titleStyle(R.style.MyTitleStyle, Gravity.CENTER)
                        .closeOnTouch(true)
                        .enableAutoTextPosition()
                        .dismissListener(object : DismissListener {
                            override fun onDismiss(id: String?) {
                                FancyShowCaseView.Builder(activity)
                                    .focusOn(activity.findViewById<View>(R.id.profile_image))
                                    .title(activity.resources.getString(R.string.gameStartDemoText))
                                    .titleStyle(R.style.MyTitleStyle, Gravity.CENTER)
                                    .closeOnTouch(true)
                                    .enableAutoTextPosition()
                                    .build()
                                    .show()
                            }

                            // Left empty, so skipping the second showcase means the third one is
                            // never shown.
                            override fun onSkipped(id: String?) {
                            }
                        })
                        .build()
                        .show()
                }

                // Left empty, so skipping here ends the tour after the first step.
                override fun onSkipped(id: String?) {
                }
            })
            .build()
            .show()

    }
}
