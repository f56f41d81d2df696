/*
 * Runs one level of a video quiz: it plays a clip, shows two answer buttons when the clip ends,
 * reports the chosen answer, and moves on to the next clip until the server marks the level
 * finished. Question records are kept in two static slots. The plain companion fields feed
 * videoView1, the next_ fields feed videoView2, and current (1 or 2) says which slot is on screen.
 * While one slot's clip plays, started() fetches the following question into the other slot.
 * Control runs from starting() to started() once the player is prepared, then to workFinish() on
 * completion, and then to showResult() on a click, which reports the answer, flips current and
 * calls starting() again two seconds later. getDetails() does every fetch and can set
 * level_finished, after which starting() shows only the closing dialog.
 */
package org.almeto.ziggi

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Random
import org.json.JSONException
import org.json.JSONObject
import org.almeto.ziggi.Util.FullScreenVideoView

class MainActivity : BaseActivity() {
    /**
     * Says which slot is on screen: 1 for the plain companion fields and videoView1, 2 for the
     * next_ fields and videoView2. showCorrectAndWrongButtons() toggles it after each answer.
     */
    var current = 0
    /**
     * The level key passed to getQuestion() and shown in the closing dialog. onCreate replaces
     * this default with the required level_raw extra.
     */
    var selected_level = "beginner"
    /**
     * Set by getDetails() when the server replies with status false and an is_finish key. From
     * then on starting() shows only the closing dialog.
     */
    var level_finished = false
    /**
     * The answer button that holds the correct text, chosen anew by showAnswers(). showResult()
     * compares the clicked button against it by identity.
     */
    var button_correct: Button? = null
    var button_wrong: Button? = null

    /**
     * These slots live in the companion object, so they are static and outlive any one activity
     * instance in the process. That is why onCreate clears them before the first fetch.
     */
    companion object {
        var id: Int? = null
        var level: Int? = null
        var level_raw: String? = null
        var code: Int? = null
        var file_name: String? = null
        var subtitle: String? = null
        var answer_correct: String? = null
        var answer_wrong: String? = null
        var metadata_name: String? = null
        var metadata_producer: String? = null
        var metadata_director: String? = null
        var video_url: String? = null
        /**
         * Once getDetails() fills the slot this has exactly two entries, correct then wrong. It is
         * empty after setEmptyDetails().
         */
        var answers: Array<String> = arrayOf()
        /**
         * The same record fields for the second slot, filled by getDetails(true).
         */
        var next_id: Int? = null
        var next_level: Int? = null
        var next_level_raw: String? = null
        var next_code: Int? = null
        var next_file_name: String? = null
        var next_subtitle: String? = null
        var next_answer_correct: String? = null
        var next_answer_wrong: String? = null
        var next_metadata_name: String? = null
        var next_metadata_producer: String? = null
        var next_metadata_director: String? = null
        var next_video_url: String? = null
        var next_answers: Array<String> = arrayOf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The !! throws if the launching intent carries no level_raw extra, so every caller must
        // supply it.
        selected_level = intent.getStringExtra("level_raw")!!
        setEmptyDetails()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

        // Playback always begins with slot 1, whose fields were just emptied, so the first
        // starting() fetches a question before anything plays.
        current = 1

        (findViewById<View>(R.id.frm_screen) as FrameLayout).visibility = View.VISIBLE

        (findViewById<View>(R.id.txt_subtitle) as TextView).visibility = View.GONE
        (findViewById<View>(R.id.btn_play_again) as ImageView).visibility = View.GONE
        (findViewById<View>(R.id.btn_show_subtitle) as Button).visibility = View.GONE
        (findViewById<View>(R.id.btn_answer_option_1) as Button).visibility = View.GONE
        (findViewById<View>(R.id.btn_answer_option_2) as Button).visibility = View.GONE

        (findViewById<View>(R.id.frm_loading) as FrameLayout).visibility = View.VISIBLE
        (findViewById<View>(R.id.videoView1) as FullScreenVideoView).visibility = View.GONE
        (findViewById<View>(R.id.videoView2) as FullScreenVideoView).visibility = View.GONE

        (findViewById<View>(R.id.progressBar) as ProgressBar).max = 100
        (findViewById<View>(R.id.progressBar) as ProgressBar).progress = 0

        (findViewById<View>(R.id.btn_play_again) as ImageView).setOnClickListener {
            starting()
        }

        (findViewById<View>(R.id.btn_show_subtitle) as Button).setOnClickListener {
            // current picks the slot whose clip was just shown. A missing subtitle leaves the
            // button doing nothing.
            if (current == 1) {
                if (subtitle != null) {
                    showSubtitle(subtitle!!)
                }
            } else {
                if (next_subtitle != null) {
                    showSubtitle(next_subtitle!!)
                }
            }
        }

        (findViewById<View>(R.id.btn_answer_option_1) as Button).setOnClickListener {
            // Both answer buttons pass the button itself to showResult(), because the correct one
            // is matched by identity rather than by text.
            showResult((findViewById<View>(R.id.btn_answer_option_1) as Button))
        }

        (findViewById<View>(R.id.btn_answer_option_2) as Button).setOnClickListener {
            showResult((findViewById<View>(R.id.btn_answer_option_2) as Button))
        }

        (findViewById<View>(R.id.videoView1) as FullScreenVideoView).setOnCompletionListener(object :
            MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                // Completion of the clip is what brings up the answer buttons for this slot.
                workFinish()
            }
        })


        (findViewById<View>(R.id.videoView1) as FullScreenVideoView).setOnErrorListener(object :
            MediaPlayer.OnErrorListener {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. starting() then reloads the clip of the same slot, since
            // current is unchanged.
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                Log.d("MRT", "videoView1 setOnErrorListener - mp" + mp.toString())
                Log.d("MRT", "videoView1 setOnErrorListener - what" + what.toString())
                Log.d("MRT", "videoView1 setOnErrorListener - extra" + extra.toString())
                starting()
                return true
            }
        })

        (findViewById<View>(R.id.videoView1) as FullScreenVideoView).setOnInfoListener(object :
            MediaPlayer.OnInfoListener {
            override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                // Polling starts only when the first frame renders, so the duration read below
                // belongs to the loaded clip.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    mp.apply {
                        val d = duration
                        var cp = 0
                        // Polls the playback position to update the progress bar while playing
                        val th = Thread {
                            // The loop exits once playback stops or the position passes the
                            // duration, and it sleeps 100 ms between reads. A player that was
                            // reset or released, by a retry or on leaving the screen, throws
                            // IllegalStateException, which ends the loop.
                            try {
                                do {
                                    try {
                                        cp = this.getCurrentPosition()
                                        // Progress is a whole-number percentage. At 4500 ms into a
                                        // 9000 ms clip, 4500 * 100 / 9000 gives 50.
                                        val t = cp * 100 / d
                                        // This loop runs on its own thread, so the progress bar is
                                        // touched only through handler, whose tasks run on the
                                        // main thread.
                                        handler.post {
                                            (findViewById<View>(R.id.progressBar) as ProgressBar).progress = t
                                        }
                                        Thread.sleep(100)
                                    } catch (e: InterruptedException) {
                                        // An interrupted sleep is only logged, and the loop goes
                                        // on with its next read.
                                        e.printStackTrace()
                                    }
                                } while (isPlaying && cp <= d)
                            } catch (e: IllegalStateException) {
                                // The player is gone, and so is the clip this bar followed.
                            }
                        }
                        th.start()
                    }
                }
                return true
            }

        })

        (findViewById<View>(R.id.videoView2) as FullScreenVideoView).setOnCompletionListener(object :
            MediaPlayer.OnCompletionListener {
            // videoView2 gets the same completion, error and info handling as videoView1, so both
            // slots behave alike on screen.
            override fun onCompletion(mp: MediaPlayer) {
                workFinish()
            }
        })


        (findViewById<View>(R.id.videoView2) as FullScreenVideoView).setOnErrorListener(object :
            MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                Log.d("MRT", "videoView2 setOnErrorListener - mp" + mp.toString())
                Log.d("MRT", "videoView2 setOnErrorListener - what" + what.toString())
                Log.d("MRT", "videoView2 setOnErrorListener - extra" + extra.toString())
                starting()
                return true
            }
        })

        (findViewById<View>(R.id.videoView2) as FullScreenVideoView).setOnInfoListener(object :
            MediaPlayer.OnInfoListener {
            override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    mp.apply {
                        val d = duration
                        var cp = 0
                        // Polls the playback position to update the progress bar while playing
                        val th = Thread {
                            try {
                                do {
                                    try {
                                        cp = this.getCurrentPosition()
                                        val t = cp * 100 / d
                                        handler.post {
                                            (findViewById<View>(R.id.progressBar) as ProgressBar).progress = t
                                        }
                                        Thread.sleep(100)
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }
                                } while (isPlaying && cp <= d)
                            } catch (e: IllegalStateException) {
                                // The player is gone, and so is the clip this bar followed.
                            }
                        }
                        th.start()
                    }
                }
                return true
            }

        })

        // The animations are loaded before the first starting(), so they exist by the time
        // showAnswers() runs slide_in_left and slide_in_right.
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

        starting()


    }

    /**
     * Only defers to super. None of the quiz state, including the companion slots, is written to
     * either bundle here.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(savedInstanceState, outPersistentState)
    }

    /**
     * Created while the activity is constructed on the main thread, so the progress posts and the
     * delayed starting() both run there.
     */
    val handler = Handler()

    /**
     * Clears every overlay first, which lets the same method serve as first start, as the
     * play-again action, as the retry after a playback error and as the step after an answer.
     */
    fun starting() {
        hidePlayAgainButton()
        hideSubtitleButton()
        hideSubtitle()
        hideSeekBar()
        hideLoading()
        hideAnswers()
        hideFrameOverlay()
        // Once level_finished is set, no clip is loaded again and only the closing dialog appears.
        if (level_finished == false) {
            if (current == 1) {
                // With no URL for this slot, a question is fetched synchronously and starting()
                // runs again once it is there or the level is finished; a failed fetch stops here,
                // offline with the no-connection dialog up.
                if (video_url != null) {
                    (findViewById<View>(R.id.videoView2) as FullScreenVideoView).visibility = View.GONE
                    (findViewById<View>(R.id.videoView1) as FullScreenVideoView).visibility = View.VISIBLE

                    (findViewById<View>(R.id.videoView1) as FullScreenVideoView).setVideoPath(video_url)
                    (findViewById<View>(R.id.videoView1) as FullScreenVideoView).setOnPreparedListener(object :
                        MediaPlayer.OnPreparedListener {
                        // Playback does not begin here. started() runs once the player is
                        // prepared, and this listener replaces any earlier one on the view.
                        override fun onPrepared(mediaPlayer: MediaPlayer) {
                            started()
                        }
                    })

                } else {
                    // Example: at the first start video_url is null, getDetails() fills slot 1 and
                    // returns true, and the second starting() finds the URL and loads it. If the
                    // reply carried is_finish, getDetails() may return false, but level_finished
                    // is true, so the recursion still reaches the dialog branch.
                    if (getDetails() || level_finished)
                        starting()
                }

            } else {
                if (next_video_url != null) {
                    (findViewById<View>(R.id.videoView1) as FullScreenVideoView).visibility = View.GONE
                    (findViewById<View>(R.id.videoView2) as FullScreenVideoView).visibility = View.VISIBLE

                    (findViewById<View>(R.id.videoView2) as FullScreenVideoView).setVideoPath(next_video_url)
                    (findViewById<View>(R.id.videoView2) as FullScreenVideoView).setOnPreparedListener(object :
                        MediaPlayer.OnPreparedListener {
                        override fun onPrepared(mediaPlayer: MediaPlayer) {
                            started()
                        }
                    })

                } else {
                    // Same as for slot 1, but the fetch fills the next_ fields.
                    if (getDetails(true) || level_finished)
                        starting()
                }

            }

        } else {

            // The dialog is not cancelable, and both of its buttons only close this activity.
            alertDialogBuilder = AlertDialog.Builder(this@MainActivity)


            alertDialogBuilder?.setCancelable(false)
            alertDialogBuilder?.setTitle("Hey!")
            alertDialogBuilder?.setMessage("You were watch all videos in " + selected_level + "!")
            alertDialogBuilder?.setPositiveButton(
                "Go To Next Level",
                DialogInterface.OnClickListener { di, i ->

                    finish()
                })

            alertDialogBuilder?.setNegativeButton(
                "Select Level",
                DialogInterface.OnClickListener { di, i ->

                    finish()
                })

            // create() is called on the builder assigned just above, so the !! cannot fail here.
            dialog = alertDialogBuilder?.create()!!

            dialog.dismiss()
            dialog.show()
        }


    }

    /**
     * Starts the prepared clip of the current slot from its beginning and, while it plays,
     * prefetches the question for the other slot.
     */
    fun started() {
        hidePlayAgainButton()
        hideSubtitleButton()
        hideSubtitle()
        hideLoading()
        hideAnswers()
        hideFrameOverlay()
        showSeekBar()

        if (current == 1) {
            (findViewById<View>(R.id.videoView1) as FullScreenVideoView).requestFocus()
            (findViewById<View>(R.id.videoView1) as FullScreenVideoView).seekTo(0)
            (findViewById<View>(R.id.videoView1) as FullScreenVideoView).start()
            // The prefetch runs synchronously and its result is ignored. On failure slot 2 keeps
            // what it held before. A finish notice only sets level_finished, which takes effect at
            // the next starting().
            getDetails(true)
        } else {
            (findViewById<View>(R.id.videoView2) as FullScreenVideoView).requestFocus()
            (findViewById<View>(R.id.videoView2) as FullScreenVideoView).seekTo(0)
            (findViewById<View>(R.id.videoView2) as FullScreenVideoView).start()
            // Mirror of the branch above: while slot 2 plays, slot 1 is refilled with the
            // following question.
            getDetails()
        }

    }

    /**
     * Runs when either view's clip completes, and switches the screen from playback to the answer
     * step.
     */
    fun workFinish() {
        hideSeekBar()
        showFrameOverlay()
        showSubtitleButton()
        showAnswers()
        showPlayAgainButton()
    }

    /**
     * Puts the two answers in random order: the left button gets a random element of the slot's
     * answers array, and the right button gets the other text.
     */
    fun showAnswers() {

        var leftAnswer: String? = null
        if (current == 1) {

            if (answers != null) {
                val rand = Random()
                // answers is filled by the same getDetails() call that sets the slot's URL, so it
                // has two entries whenever a clip has played. Example: answers is [correct, wrong]
                // and nextInt(2) returns 1, so the left button shows the wrong text and the else
                // branch marks option 2 as correct.
                leftAnswer = answers[rand.nextInt(answers.size)]
            }

            (findViewById<View>(R.id.btn_answer_option_1) as Button).setText(leftAnswer)
            // Matching here is by text. If the correct and wrong texts are equal, this branch is
            // always taken and the left button counts as correct.
            if (leftAnswer!!.equals(answer_correct)) {
                (findViewById<View>(R.id.btn_answer_option_2) as Button).setText(answer_wrong)
                button_correct = (findViewById<View>(R.id.btn_answer_option_1) as Button)
                button_wrong = (findViewById<View>(R.id.btn_answer_option_2) as Button)
            } else {
                (findViewById<View>(R.id.btn_answer_option_2) as Button).setText(answer_correct)
                button_correct = (findViewById<View>(R.id.btn_answer_option_2) as Button)
                button_wrong = (findViewById<View>(R.id.btn_answer_option_1) as Button)
            }
        } else {

            // The same choice for slot 2, made from the next_ fields.
            if (next_answers != null) {
                val rand = Random()
                leftAnswer = next_answers[rand.nextInt(next_answers.size)]
            }

            (findViewById<View>(R.id.btn_answer_option_1) as Button).setText(leftAnswer)
            if (leftAnswer!!.equals(next_answer_correct)) {
                (findViewById<View>(R.id.btn_answer_option_2) as Button).setText(next_answer_wrong)
                button_correct = (findViewById<View>(R.id.btn_answer_option_1) as Button)
                button_wrong = (findViewById<View>(R.id.btn_answer_option_2) as Button)
            } else {
                (findViewById<View>(R.id.btn_answer_option_2) as Button).setText(next_answer_correct)
                button_correct = (findViewById<View>(R.id.btn_answer_option_2) as Button)
                button_wrong = (findViewById<View>(R.id.btn_answer_option_1) as Button)
            }
        }

        ((findViewById<View>(R.id.lnr_answers) as LinearLayout)).visibility = View.VISIBLE
        (findViewById<View>(R.id.btn_answer_option_1) as Button).visibility = View.VISIBLE
        (findViewById<View>(R.id.btn_answer_option_2) as Button).visibility = View.VISIBLE

        (findViewById<View>(R.id.btn_answer_option_1) as Button).startAnimation(slide_in_left)
        (findViewById<View>(R.id.btn_answer_option_2) as Button).startAnimation(slide_in_right)
    }

    /**
     * Reports first, while current still names the slot just answered, and only then flips current
     * inside showCorrectAndWrongButtons(). Swapping the two calls would send the other slot's
     * question id.
     */
    fun showResult(btn: Button) {

        if (button_correct == btn) {
            setGameStep(true)
        } else {
            setGameStep(false)
        }

        showCorrectAndWrongButtons()
    }

    /**
     * Reveals the outcome, switches current to the other slot and schedules the next clip.
     */
    fun showCorrectAndWrongButtons() {
        hideSubtitleButton()
        if (current == 1) {
            if (subtitle != null) {
                showSubtitle(subtitle!!)
            }
            // From here on, current names the slot to play next, which the delayed starting()
            // below loads.
            current = 2
        } else {
            if (next_subtitle != null) {
                showSubtitle(next_subtitle!!)
            }
            current = 1
        }

        // Green marks the correct button and red the other, whichever one was clicked. Both
        // buttons then get white text and 48 px padding and are made unclickable.
        if (button_correct == (findViewById<View>(R.id.btn_answer_option_1) as Button)) {
            (findViewById<View>(R.id.btn_answer_option_1) as Button).setBackgroundDrawable(resources.getDrawable(R.drawable.button_left_green))
            (findViewById<View>(R.id.btn_answer_option_2) as Button).setBackgroundDrawable(resources.getDrawable(R.drawable.button_right_red))
        } else {
            (findViewById<View>(R.id.btn_answer_option_1) as Button).setBackgroundDrawable(resources.getDrawable(R.drawable.button_left_red))
            (findViewById<View>(R.id.btn_answer_option_2) as Button).setBackgroundDrawable(resources.getDrawable(R.drawable.button_right_green))
        }

        (findViewById<View>(R.id.btn_answer_option_1) as Button).setTextColor(Color.WHITE)
        (findViewById<View>(R.id.btn_answer_option_2) as Button).setTextColor(Color.WHITE)
        (findViewById<View>(R.id.btn_answer_option_1) as Button).setPadding(48, 48, 48, 48)
        (findViewById<View>(R.id.btn_answer_option_2) as Button).setPadding(48, 48, 48, 48)
        (findViewById<View>(R.id.btn_answer_option_1) as Button).isClickable = false
        (findViewById<View>(R.id.btn_answer_option_2) as Button).isClickable = false

        // -1800 degrees is five full counter-clockwise turns about the icon's centre, spread over
        // 3000 ms.
        val anim = RotateAnimation(0f, -1800f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        anim.setDuration(3000);
        anim.setRepeatCount(0);
        (findViewById<View>(R.id.btn_play_again) as ImageView).startAnimation(anim);

        // After 2000 ms, starting() loads the slot that current now names.
        handler.postDelayed(
            {
                starting()
            },
            2000
        )
    }

    /**
     * Fills the plain fields or, when next is true, the next_ fields from one getQuestion call.
     * Returns false when offline, when the server gives no answer or when the JSON is malformed; a
     * missing field also ends up there through JSONException.
     */
    fun getDetails(next: Boolean = false): Boolean {

        // When offline, the no-connection alert is shown and nothing is fetched.
        if (isOnlineCheck(this)) {
            try {

                // Permits every operation on the calling thread, which is the main thread when
                // this runs from starting() or started(). Android's default policy there rejects
                // network access.
                val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
                StrictMode.setThreadPolicy(policy)

                var data: JSONObject? = null

                // A null reply from getQuestion() ends the call with false before any field
                // changes.
                data = getQuestion(selected_level) ?: return false

                // getString throws JSONException when status is missing, which also ends in the
                // false return.
                if (data?.getString("status").equals("false")) {

                    if (data!!.has("is_finish")) {
                        // The message is read but not kept, so only level_finished changes. A
                        // false status without is_finish changes nothing here, and the data object
                        // below is still read.
                        data.getString("message")

                        level_finished = true

                    }

                }

                // getJSONObject throws rather than returning null. A reply with no data object
                // therefore returns false, even one that has just set level_finished.
                var rec: JSONObject? = data?.getJSONObject("data")

                // Fields are assigned one at a time. A JSONException part-way through leaves the
                // earlier fields holding the new record and the later ones holding the old record.
                if (!next) {
                    id = rec?.getInt("id")
                    level = rec?.getInt("level")
                    level_raw = rec?.getString("level_raw")
                    code = rec?.getInt("code")
                    file_name = rec?.getString("file_name")
                    subtitle = rec?.getString("subtitle")
                    answer_correct = rec?.getString("answer_correct")
                    answer_wrong = rec?.getString("answer_wrong")
                    metadata_name = rec?.getString("metadata_name")
                    metadata_producer = rec?.getString("metadata_producer")
                    metadata_director = rec?.getString("metadata_director")
                    video_url = rec?.getString("video_url")
                    // org.json's getString never yields null, so these !! hold. The pair is always
                    // stored correct then wrong, and showAnswers() picks the display order.
                    answers = arrayOf(answer_correct!!, answer_wrong!!)
                } else {
                    next_id = rec?.getInt("id")
                    next_level = rec?.getInt("level")
                    next_level_raw = rec?.getString("level_raw")
                    next_code = rec?.getInt("code")
                    next_file_name = rec?.getString("file_name")
                    next_subtitle = rec?.getString("subtitle")
                    next_answer_correct = rec?.getString("answer_correct")
                    next_answer_wrong = rec?.getString("answer_wrong")
                    next_metadata_name = rec?.getString("metadata_name")
                    next_metadata_producer = rec?.getString("metadata_producer")
                    next_metadata_director = rec?.getString("metadata_director")
                    next_video_url = rec?.getString("video_url")
                    next_answers = arrayOf(next_answer_correct!!, next_answer_wrong!!)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                return false
            }
        } else {
            showAlertNoConnect()
            return false
        }

        return true
    }

    /**
     * Empties both slots, so the next starting() finds no URL and fetches a question instead of
     * replaying one left by an earlier instance.
     */
    fun setEmptyDetails() {

        id = null
        level = null
        level_raw = null
        code = null
        file_name = null
        subtitle = null
        answer_correct = null
        answer_wrong = null
        metadata_name = null
        metadata_producer = null
        metadata_director = null
        video_url = null
        answers = arrayOf()
        next_id = null
        next_level = null
        next_level_raw = null
        next_code = null
        next_file_name = null
        next_subtitle = null
        next_answer_correct = null
        next_answer_wrong = null
        next_metadata_name = null
        next_metadata_producer = null
        next_metadata_director = null
        next_video_url = null
        next_answers = arrayOf()
    }

    /**
     * The token comes from preferences named after the package, and it is null when none is
     * stored.
     */
    fun setGameStep(is_correct: Boolean) {

        val prefs: SharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)
        val token = prefs.getString("token", null)
        // At this point current still names the slot just answered, so the id matches the clip
        // that was shown.
        val questionID = if (current == 1) id else next_id

        // The body is built by concatenation, so every value is sent as a JSON string. For
        // example, question 12 answered correctly gives "questionID": "12" and "isCorrect":
        // "true", and a null id would be sent as the text null.
        httpRequestss.sendPost(
            resources.getString(R.string.api_url) + "game",
            "{\"query\": \"setGameStep\", \"param\": { \"deviceID\": \"" + getDeviceID() + "\", \"questionID\": \"" + questionID + "\", \"isCorrect\": \"" + is_correct + "\" } } ",
            token
        )

    }


}
