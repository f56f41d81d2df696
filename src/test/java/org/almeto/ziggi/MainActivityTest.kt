/*
 * Drives MainActivity under Robolectric against a Python server process that each test starts
 * before it runs and stops after it ends. Each answer the game records shows up as one line on
 * that server's standard output. Every test reaches the game the way a user would: it clicks a
 * level button in SelectLevelActivity, then launches the intent that click started. The tests then
 * call the video views' prepared, completion, error and info listeners by hand. Expected clips,
 * answers and subtitles come from the beginner entries of stubs/questions.json. Main-looper time
 * is advanced with idleFor so that posted and delayed work runs before the next assertions.
 */
package org.almeto.ziggi

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.io.BufferedReader
import java.io.File
import java.time.Duration
import org.almeto.ziggi.Util.FullScreenVideoView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** Plays the game against the API stand-in (stubs/api_server.py), started as the README does. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Destroyed and awaited in stopServer, which one test also calls itself before the game
     * starts.
     */
    private lateinit var server: Process
    /**
     * The first line is used up at startup. After that, each checked answer must arrive as "step
     * <device> <question id> <true|false>"; readLine blocks until the line comes.
     */
    private lateinit var steps: BufferedReader
    /**
     * The beginner questions in file order; the tests index this list on the assumption that the
     * game asks them in the same order.
     */
    private val beginner = JSONArray(File("stubs/questions.json").readText()).let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("level_raw") == "beginner" }
    }

    @Before
    fun startServer() {
        server = ProcessBuilder("python3", "stubs/api_server.py").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        steps = server.inputStream.bufferedReader()
        // Because readLine blocks, no activity is built until the server has printed this line.
        steps.readLine() // "listening on …"
        // A device has an ANDROID_ID; Robolectric's has none until it is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun stopServer() {
        server.destroy()
        server.waitFor()
    }

    /**
     * The game gets the exact intent and extras, level_raw included, that the click produced;
     * setup() runs the lifecycle through resume.
     */
    private fun startBeginner(): MainActivity {
        val levels = Robolectric.buildActivity(SelectLevelActivity::class.java).setup().get()
        levels.findViewById<Button>(R.id.btn_beginner).performClick()
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(levels).nextStartedActivity).setup().get()
    }

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    private fun MainActivity.button(id: Int) = findViewById<Button>(id)

    private fun MainActivity.video(id: Int) = findViewById<FullScreenVideoView>(id)!!

    /**
     * The resource id the current background was inflated from; the tests use it to tell which
     * colored button drawable the game set.
     */
    private fun Button.backgroundId() = shadowOf(background).createdFromResId

    /** Delivers onPrepared, checks the clip plays, then delivers onCompletion. */
    private fun MainActivity.playToEnd(view: FullScreenVideoView) {
        shadowOf(view).onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(View.GONE, visibility(R.id.frm_loading))
        assertEquals(View.VISIBLE, visibility(R.id.progressBar))
        assertTrue(view.isPlaying)
        // Completion brings up the overlay and answer buttons that callers check next.
        shadowOf(view).onCompletionListener.onCompletion(MediaPlayer())
    }

    /**
     * Runs main-looper tasks due within the given seconds; 0 runs only what is already due.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun playsTheBeginnerLevelToItsEnd() {
        val game = startBeginner()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.requestedOrientation)
        assertTrue(game.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val device = game.getDeviceID()
        // The token must already be stored after setup, so registration with the server has
        // finished during creation.
        assertNotNull(game.getSharedPreferences(game.packageName, Context.MODE_PRIVATE).getString("token", null))
        val videoViews = listOf(R.id.videoView1, R.id.videoView2).map { game.video(it) }

        for ((i, question) in beginner.withIndex()) {
            // Questions alternate between the two views; the third question (i = 2) plays in
            // videoView1 again.
            val view = videoViews[i % 2]
            assertEquals(View.VISIBLE, view.visibility)
            assertEquals(question.getString("video_url"), shadowOf(view).videoPath)
            game.playToEnd(view)

            for (id in listOf(R.id.frm_overlay, R.id.btn_show_subtitle, R.id.btn_play_again, R.id.btn_answer_option_1)) {
                assertEquals(View.VISIBLE, game.visibility(id))
            }
            val (left, right) = game.button(R.id.btn_answer_option_1) to game.button(R.id.btn_answer_option_2)
            // Compared as sets because the test does not fix which button holds the correct
            // answer.
            assertEquals(setOf(question.getString("answer_correct"), question.getString("answer_wrong")),
                setOf(left.text.toString(), right.text.toString()))

            game.button(R.id.btn_show_subtitle).performClick()
            assertEquals(question.getString("subtitle"), game.findViewById<TextView>(R.id.txt_subtitle).text.toString())

            val leftIsCorrect = left.text == question.getString("answer_correct")
            (if (leftIsCorrect) left else right).performClick()
            // This also waits for the game's request, since the server prints the line only once
            // it has handled it.
            assertEquals("step $device ${question.getInt("id")} true", steps.readLine())
            // The correct side turns green and the other red, whichever button was clicked.
            assertEquals(if (leftIsCorrect) R.drawable.button_left_green else R.drawable.button_left_red, left.backgroundId())
            assertEquals(if (leftIsCorrect) R.drawable.button_right_red else R.drawable.button_right_green, right.backgroundId())
            // Two seconds of looper time let the game move on to the next question, which the next
            // pass of the loop checks.
            idleFor(2)
        }

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Hey!", shadowOf(dialog).title)
        assertEquals("You were watch all videos in beginner!", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the click handling the dialog posted, after which the activity must be finishing.
        idleFor(0)
        assertTrue(game.isFinishing)

        // The same device back on the finished level gets the dialog at once.
        val again = startBeginner()
        // No clip is played here; the finished dialog appears straight after setup for the same
        // device.
        val second = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Hey!", shadowOf(second).title)
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleFor(0)
        assertTrue(again.isFinishing)
    }

    @Test
    fun aWrongAnswerIsRecordedAndTheOtherButtonTurnsGreen() {
        val game = startBeginner()
        game.playToEnd(game.video(R.id.videoView1))
        val (left, right) = game.button(R.id.btn_answer_option_1) to game.button(R.id.btn_answer_option_2)
        val leftIsCorrect = left.text == beginner[0].getString("answer_correct")

        (if (leftIsCorrect) right else left).performClick()
        assertEquals("step ${game.getDeviceID()} ${beginner[0].getInt("id")} false", steps.readLine())
        // The same colors as in the correct case, because coloring depends on which answer is
        // correct and not on which button was clicked.
        assertEquals(if (leftIsCorrect) R.drawable.button_left_green else R.drawable.button_left_red, left.backgroundId())
        assertEquals(if (leftIsCorrect) R.drawable.button_right_red else R.drawable.button_right_green, right.backgroundId())
    }

    @Test
    fun playAgainErrorsProgressAndBack() {
        val game = startBeginner()
        val view = game.video(R.id.videoView1)
        val url = beginner[0].getString("video_url")
        game.playToEnd(view)

        game.findViewById<View>(R.id.btn_play_again).performClick()
        assertEquals(View.GONE, game.visibility(R.id.frm_overlay))
        assertEquals(View.GONE, game.visibility(R.id.btn_answer_option_1))
        assertEquals(url, shadowOf(view).videoPath)
        game.playToEnd(view)

        // The error counts as handled (true) and the same clip is loaded again with the overlay
        // hidden.
        assertTrue(shadowOf(view).onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0))
        assertEquals(View.GONE, game.visibility(R.id.frm_overlay))
        assertEquals(url, shadowOf(view).videoPath)

        // The progress thread follows the player: half the clip played is half the bar.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 0))
        val player = MediaPlayer().apply { setDataSource(url); prepare() }
        // With the 1000 ms duration registered above, position 500 is half the clip, which is the
        // 50 the loop waits for.
        shadowOf(player).setCurrentPosition(500)
        // Read by reflection from VideoView's field, which holds the listener the activity
        // installed; rendering start is what starts the progress thread.
        val info = ReflectionHelpers.getField<MediaPlayer.OnInfoListener>(view, "mOnInfoListener")
        info.onInfo(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        val progressBar = game.findViewById<ProgressBar>(R.id.progressBar)
        // Polls for up to about 5 s (50 × 100 ms), running the updates the background thread
        // posted each time.
        for (i in 1..50) {
            if (progressBar.progress == 50) break
            Thread.sleep(100)
            idleFor(0)
        }
        assertEquals(50, progressBar.progress)

        // A retry or leaving the screen releases the player under a running thread, which then ends
        // quietly; like a device's player, this one throws once released.
        val playing = MediaPlayer().apply { setDataSource(url); prepare(); start() }
        shadowOf(playing).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        info.onInfo(playing, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread, the progress thread included, are collected here,
        // so a crash shows up as a list entry.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        playing.release()
        // Gives the thread time to touch the released player. The old handler is restored before
        // the assertion, so a failure leaves it in place.
        Thread.sleep(300)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), crashes)

        game.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(game.isFinishing)
    }

    @Test
    fun anUnreachableServerLeavesTheGameWithoutAClip() {
        // Every request now fails; @After stops the already stopped process again.
        stopServer()
        // Registration gets no answer, nor does the question asked with a token kept from before.
        val fresh = startBeginner()
        assertNull(shadowOf(fresh.video(R.id.videoView1)).videoPath)
        // commit writes synchronously, so the next game sees the token.
        fresh.getSharedPreferences(fresh.packageName, Context.MODE_PRIVATE).edit().putString("token", "kept").commit()
        val registered = startBeginner()
        assertNull(shadowOf(registered.video(R.id.videoView1)).videoPath)
    }

    @Test
    fun withoutConnectionTheDialogLeadsToTheSettingsAndBack() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Kept so the connection can be restored later in the test.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        val game = startBeginner()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("No Internet Connection", shadowOf(dialog).title)
        assertEquals("MOBILE NETWORK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(0)
        val settings = shadowOf(game).nextStartedActivityForResult
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.action)
        assertEquals(1333, settings.requestCode)

        connectivity.setActiveNetworkInfo(network)
        // Coming back from settings, whatever the result, the game checks the connection again;
        // with it restored, the dialog closes and the first clip loads.
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertFalse(dialog.isShowing)
        assertEquals(beginner[0].getString("video_url"), shadowOf(game.video(R.id.videoView1)).videoPath)

        connectivity.setActiveNetworkInfo(null)
        val offline = startBeginner()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleFor(0)
        assertTrue(offline.isFinishing)
        assertEquals("beginner", shadowOf(offline).nextStartedActivity.getStringExtra("level_raw"))
    }
}
