/*
 * Lets the user pick a difficulty level and opens MainActivity with it. The five level buttons
 * share this activity as their click listener; onClick maps the clicked id to a level name, stores
 * it in level and passes it in the intent under "level_raw". When the system is in night mode,
 * onCreate restyles every button with a dark background and white text.
 */
package org.almeto.ziggi

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class SelectLevelActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Starts as "beginner" and keeps its last value when a click comes from an unknown view.
     */
    var level = "beginner"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_level)

        findViewById<Button>(R.id.btn_beginner).setOnClickListener(this)
        findViewById<Button>(R.id.btn_elementary).setOnClickListener(this)
        findViewById<Button>(R.id.btn_intermediate).setOnClickListener(this)
        findViewById<Button>(R.id.btn_upper).setOnClickListener(this)
        findViewById<Button>(R.id.btn_advanced).setOnClickListener(this)

        // Only the night bits of uiMode are compared; if any link in the safe-call chain is null,
        // no branch matches and the default styling stays.
        when (applicationContext?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
            Configuration.UI_MODE_NIGHT_YES -> {
                Log.d("MRT", "Nightmode On")

                findViewById<Button>(R.id.btn_beginner).setBackgroundResource(R.drawable.black_rounded)
                findViewById<Button>(R.id.btn_beginner).setTextColor(resources.getColor(R.color.white))
                findViewById<Button>(R.id.btn_elementary).setBackgroundResource(R.drawable.black_rounded)
                findViewById<Button>(R.id.btn_elementary).setTextColor(resources.getColor(R.color.white))
                findViewById<Button>(R.id.btn_intermediate).setBackgroundResource(R.drawable.black_rounded)
                findViewById<Button>(R.id.btn_intermediate).setTextColor(resources.getColor(R.color.white))
                findViewById<Button>(R.id.btn_upper).setBackgroundResource(R.drawable.black_rounded)
                findViewById<Button>(R.id.btn_upper).setTextColor(resources.getColor(R.color.white))
                findViewById<Button>(R.id.btn_advanced).setBackgroundResource(R.drawable.black_rounded)
                findViewById<Button>(R.id.btn_advanced).setTextColor(resources.getColor(R.color.white))
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                Log.d("MRT", "Nightmode Off")
            }
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {
            }
        }


    }

    override fun onClick(v: View?) {
        // The else branch keeps the previous level, so an unexpected id still opens MainActivity
        // with the last chosen level.
        level = when (v?.id) {
            R.id.btn_beginner -> "beginner"
            R.id.btn_elementary -> "elementary"
            R.id.btn_intermediate -> "intermediate"
            R.id.btn_upper -> "upper"
            R.id.btn_advanced -> "advanced"
            else -> level
        }
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("level_raw", level)
        // This activity is not finished here, so it remains on the back stack under MainActivity.
        startActivity(intent)

    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("MRT", "selectLevelAc destroyed")
    }
}
