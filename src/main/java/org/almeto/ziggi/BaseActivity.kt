/*
 * Provides a shared base for screens: it loads a set of view animations once in onCreate, toggles
 * named views of the subclass layout (loading frame, overlay, subtitle, play-again button,
 * progress bar, answer buttons), and handles a no-connection dialog whose settings screens report
 * back through onActivityResult. Network work goes through one HttpRequestss instance whose
 * sendPost returns the response directly: getToken registers the device by its ANDROID_ID, and
 * getQuestion caches that token in shared preferences and sends it with each question request.
 * onCreate must run before any show or hide call, because the animation fields stay null until
 * then.
 */
package org.almeto.ziggi

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.provider.Settings
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import org.json.JSONException
import org.json.JSONObject
import org.almeto.ziggi.Util.HttpRequestss

open class BaseActivity : AppCompatActivity() {

    /**
     * Each animation is null until onCreate loads it, so the show and hide methods that start
     * animations depend on onCreate having run first.
     */
    var slide_in_left: Animation? = null
    var slide_in_right: Animation? = null
    var slide_in_up: Animation? = null
    var slide_in_down: Animation? = null
    var slide_out_down: Animation? = null
    var fade_in: Animation? = null
    var fade_out: Animation? = null
    var zoom_in: Animation? = null
    var zoom_out: Animation? = null
    var bounce: Animation? = null

    /**
     * One client per activity instance, used by both getToken and getQuestion.
     */
    val httpRequestss = HttpRequestss()

    /**
     * Stays null until showAlertNoConnect first runs; onActivityResult tests it before touching
     * dialog, which is only assigned in that same method.
     */
    var alertDialogBuilder : AlertDialog.Builder? = null
    lateinit var dialog: AlertDialog

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Permits all thread-policy checks, so the synchronous sendPost calls in getToken and
        // getQuestion can run on the calling thread without StrictMode reacting.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()

        StrictMode.setThreadPolicy(policy)


        slide_in_left = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_in_left)
        slide_in_right = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_in_right)
        slide_in_up = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_in_up)
        slide_in_down = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_in_down)
        slide_out_down = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_out_down)
        fade_in = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in)
        fade_out = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_out)
        zoom_in = AnimationUtils.loadAnimation(applicationContext, R.anim.zoom_in)
        zoom_out = AnimationUtils.loadAnimation(applicationContext, R.anim.zoom_out)
        bounce = AnimationUtils.loadAnimation(applicationContext, R.anim.bounce)


    }

    /**
     * These helpers look the view up on every call, so each id must exist in the layout the
     * subclass sets with setContentView.
     */
    fun showLoading ()
    {
        val frameLoading: FrameLayout = findViewById(R.id.frm_loading)
        frameLoading.visibility = View.VISIBLE
    }

    fun hideLoading ()
    {
        val frameLoading: FrameLayout = findViewById(R.id.frm_loading)
        frameLoading.visibility = View.GONE
    }

    fun showFrameOverlay ()
    {
        val frmOverlay: FrameLayout = findViewById(R.id.frm_overlay)
        frmOverlay.visibility = View.VISIBLE
    }

    fun hideFrameOverlay ()
    {
        val frmOverlay: FrameLayout = findViewById(R.id.frm_overlay)
        frmOverlay.visibility = View.GONE
    }

    fun showSubtitleButton()
    {
        val btnShowSubtitle: Button = findViewById(R.id.btn_show_subtitle)
        btnShowSubtitle.visibility = View.VISIBLE
        // Visibility is set before the animation so the slide-in is drawn.
        btnShowSubtitle.startAnimation(slide_in_up)
    }

    fun hideSubtitleButton()
    {
        val btnShowSubtitle: Button = findViewById(R.id.btn_show_subtitle)
        btnShowSubtitle.startAnimation(slide_out_down)
        btnShowSubtitle.visibility = View.GONE
    }

    fun showPlayAgainButton ()
    {
        // Made visible before zoom_in starts so the animation is drawn, then clickable and enabled
        // again after hidePlayAgainButton turned both off.
        val btnPlayAgain : ImageView = findViewById(R.id.btn_play_again)
        btnPlayAgain.visibility = View.VISIBLE
        btnPlayAgain.startAnimation(zoom_in)
        findViewById<ImageView>(R.id.btn_play_again).isClickable = true
        findViewById<ImageView>(R.id.btn_play_again).isEnabled = true
    }

    fun hidePlayAgainButton ()
    {
        val btnPlayAgain : ImageView = findViewById(R.id.btn_play_again)
        // Runs only when the button is visible, so zoom_out never plays on a button that is
        // already hidden; INVISIBLE keeps its layout space, unlike the GONE used elsewhere.
        if (btnPlayAgain.visibility == View.VISIBLE) {
            btnPlayAgain.startAnimation(zoom_out)
            findViewById<ImageView>(R.id.btn_play_again).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.btn_play_again).isClickable = false
            findViewById<ImageView>(R.id.btn_play_again).isEnabled = false
        }
    }

    fun showSeekBar()
    {
        val seekBar : ProgressBar= findViewById(R.id.progressBar)
        seekBar.visibility = View.VISIBLE
    }

    fun hideSeekBar()
    {
        val seekBar : ProgressBar= findViewById(R.id.progressBar)
        seekBar.visibility = View.GONE
        // Progress is reset to 0 so the next showSeekBar starts from an empty bar.
        findViewById<ProgressBar>(R.id.progressBar).progress = 0
    }

    fun showSubtitle(str: String)
    {
        findViewById<TextView>(R.id.txt_subtitle).text = str
        findViewById<TextView>(R.id.txt_subtitle).visibility = View.VISIBLE
        // The subtitle text and the button that reveals it are never both shown: showing the text
        // hides the button.
        hideSubtitleButton()
    }

    fun hideSubtitle()
    {
        findViewById<TextView>(R.id.txt_subtitle).visibility = View.GONE
        findViewById<TextView>(R.id.txt_subtitle).text = ""
    }

    fun hideAnswers()
    {
        findViewById<Button>(R.id.btn_answer_option_1).visibility = View.GONE
        findViewById<Button>(R.id.btn_answer_option_2).visibility = View.GONE
        // Restores both answer buttons to their default state, clickable with their left and right
        // backgrounds and black text, so the next question starts the same way whatever styling
        // was applied before.
        findViewById<Button>(R.id.btn_answer_option_1).isClickable = true
        findViewById<Button>(R.id.btn_answer_option_2).isClickable = true
        findViewById<Button>(R.id.btn_answer_option_1).setBackgroundDrawable(resources.getDrawable(R.drawable.button_left))
        findViewById<Button>(R.id.btn_answer_option_1).setTextColor(Color.BLACK)
        // Padding is set after the background because a new background drawable can change the
        // view's padding.
        findViewById<Button>(R.id.btn_answer_option_1).setPadding(48,48,48, 48)
        findViewById<Button>(R.id.btn_answer_option_2).setBackgroundDrawable(resources.getDrawable(R.drawable.button_right))
        findViewById<Button>(R.id.btn_answer_option_2).setTextColor(Color.BLACK)
        findViewById<Button>(R.id.btn_answer_option_2).setPadding(48,48,48, 48)
    }

    fun showAlertNoConnect ()
    {
        alertDialogBuilder  = AlertDialog.Builder(this)
        alertDialogBuilder!!.setCancelable(false)
        alertDialogBuilder!!.setTitle("No Internet Connection")
        alertDialogBuilder!!.setMessage("Please provide your internet connection")
        alertDialogBuilder!!.setPositiveButton(
            "WIFI"
        ) { _, _ ->
            startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 1333)
        }
        alertDialogBuilder!!.setNegativeButton("MOBILE NETWORK") { _, _ ->
            startActivityForResult(Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS), 1333)
        }
        alertDialogBuilder!!.setNeutralButton("Try Again") { _, _ ->
            finish()
            startActivity(intent)
        }
        dialog = alertDialogBuilder!!.create()

        dialog.dismiss()
        dialog.show()
    }

    /**
     * Returns true only when an active network reports itself connected; any exception during the
     * lookup is counted as online.
     */
    fun isOnlineCheck(activity: AppCompatActivity): Boolean = try {
        getSystemService(Context.CONNECTIVITY_SERVICE).let {
            val activeNetworkInfo = it.let { ni -> (ni as ConnectivityManager).activeNetworkInfo }
            activeNetworkInfo != null && activeNetworkInfo.isConnected
        }
    } catch (e: Exception) {
        true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only returns from the settings screens opened by the dialog are handled; when still
        // offline the dialog is built and shown again.
        if (requestCode == 1333) {
            if (isOnlineCheck(this)) {
                if (alertDialogBuilder != null)
                    if (dialog.isShowing)
                        dialog.dismiss()
                // The game goes on in this activity, the only one that shows this dialog.
                val mainActivity = this as MainActivity
                mainActivity.starting()
            } else {
                showAlertNoConnect()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The immersive flags are applied every time focus comes back, since the system can clear
        // them, for example after a dialog or the settings screen takes focus.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            val decorView = window.decorView
            val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar

                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar

                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            // Sticky immersive mode hides the status and navigation bars while layout is kept as
            // if both were shown, so content does not jump when a swipe brings them back for a
            // moment.
            decorView.systemUiVisibility = uiOptions
        }
    }

    fun goBack(view: View)
    {
        finish()
    }

    @SuppressLint("HardwareIds")
    fun getDeviceID(): String
    {
        // ANDROID_ID serves as the device identity for both the registration and the question
        // requests.
        return Settings.Secure.getString(applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID)
    }

    /**
     * Posts a regDevice query with the device ID and no token; when the JSON reply's status is
     * "true" or "success", its data string is the token, and otherwise, or with no response, the
     * result is null. A reply missing status or data makes getString throw JSONException.
     */
    fun getToken(): String?
    {
        val response = httpRequestss.sendPost(resources.getString(R.string.api_url) + "device",
                                        "{\"query\": \"regDevice\", \"param\": { \"deviceID\": \"${getDeviceID()}\" } } ", null)

        if (response != null)
        {
            val jso = JSONObject(response)
            val status = jso.getString("status")
            val data = jso.getString("data")

            if (status == "true" || status == "success") {
                return data
            }
        }

        return null
    }

    @SuppressLint("CommitPrefEdits")
    @Throws(JSONException::class)
    fun getQuestion(level: String) : JSONObject ?
    {
        // Preferences are named after the package and hold the cached token under the key "token".
        val pref = this.getSharedPreferences(
            packageName,
            Context.MODE_PRIVATE
        )
        val editor = pref.edit()

        // The device registers once and keeps its token for the question and game calls; without
        // a token no request is made and null is returned.
        val token = pref.getString("token", null) ?: getToken()?.also { editor.putString("token", it).apply() }

        if (token != null) {
            val res = httpRequestss.sendPost(resources.getString(R.string.api_url) + "question",
                "{\"query\": \"getNewQuestion\", \"param\": { " +
                        "\"deviceID\": \"${getDeviceID()}\", " +
                        "\"level\": \"${level}\"" +
                        " } } ", token)
            // A failed request gives null, as no token does; JSONObject throws JSONException if res
            // is not a JSON object, which the @Throws declaration advertises.
            return res?.let { JSONObject(it) }
        }

        return null
    }
}
