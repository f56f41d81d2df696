/*
 * Launches the level screen with the app's launch intent. Each of the five buttons must start
 * MainActivity with its level in the level_raw extra. Under the night qualifier, each button must
 * use the black_rounded background with white text.
 */
package org.almeto.ziggi

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SelectLevelActivityTest {

    private fun launch(): SelectLevelActivity {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the test if the package declares no launcher activity.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(SelectLevelActivity::class.java, launcher).setup().get()
    }

    @Test
    fun eachLevelButtonStartsTheGameWithItsLevel() {
        val activity = launch()
        val levels = mapOf(
            R.id.btn_beginner to "beginner", R.id.btn_elementary to "elementary",
            R.id.btn_intermediate to "intermediate", R.id.btn_upper to "upper",
            R.id.btn_advanced to "advanced"
        )
        // nextStartedActivity takes the oldest queued intent, so each click's intent is checked on
        // its own before the next click.
        for ((id, level) in levels) {
            activity.findViewById<Button>(id).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            assertEquals(level, started.getStringExtra("level_raw"))
        }
    }

    @Test
    @Config(qualifiers = "night")
    fun nightModeGivesTheButtonsWhiteTextOnBlack() {
        val activity = launch()
        for (id in listOf(R.id.btn_beginner, R.id.btn_elementary, R.id.btn_intermediate, R.id.btn_upper, R.id.btn_advanced)) {
            val button = activity.findViewById<Button>(id)
            assertEquals(R.drawable.black_rounded, shadowOf(button.background).createdFromResId)
            // R.color.white is resolved through the activity, so it uses the same night
            // configuration as the button.
            assertEquals(activity.getColor(R.color.white), button.currentTextColor)
        }
    }
}
