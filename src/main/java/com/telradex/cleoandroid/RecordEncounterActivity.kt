/*
 * Records a clinical encounter: it starts and stops a foreground RecordingService, gathers the
 * recognized text that comes back by local broadcast into one transcription string, and posts that
 * text to the backend, either to save it or to generate a note. isPlaying is the state that
 * startRecording, stopRecording, the audio focus listener, the call-state intents and the
 * create-note button all read, and startRecording can reset it to false when a call is active or
 * focus is refused. Recording time is summed over every segment in milliseconds and sent in whole
 * seconds. Leaving with unsent text brings up one of two dialogs, chosen by whether a note already
 * exists.
 */
package com.telradex.cleoandroid

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.TimeZone

class RecordEncounterActivity : AppCompatActivity() {

    private lateinit var playPauseButton: ImageView
    private lateinit var playPauseText: TextView
    private lateinit var createNoteButton: Button
    private var isPlaying = false
    /**
     * Set to true only by a successful response in saveTranscription or sendToServer, and read by
     * isTranscriptionUnsent; it is never reset, so more text arriving after a send does not count
     * as unsent.
     */
    private var isTranscriptionSent = false
    private lateinit var sineWaveView: SineWaveView
    private lateinit var languageButton: ImageButton
    private lateinit var textViewPatientName: TextView
    private lateinit var textViewProcedureDescription: TextView
    private lateinit var successIcon: ImageView
    /**
     * Stays -1 when the launching intent has no DOCUMENT_ID, and is then sent as -1 in both
     * request bodies.
     */
    private var documentId: Int = -1
    private var isSmartChart: Boolean = false
    private var isQuickstart: Boolean = false
    /**
     * onCreate replaces this with the intent extra, which defaults to true. It picks the
     * sendToServer endpoint and which exit dialog onBackPressed shows.
     */
    private var isPreNoteCreation: Boolean = false
    /**
     * Each broadcast piece is appended after a space, so the pieces "hello" and "world" give "
     * hello world". An empty string means nothing has been heard.
     */
    var transcription = ""
    private var currentLanguage = "en-US"
    /**
     * Keys are the codes passed to RecordingService and sent as language_used; values are the
     * popup titles, which the menu listeners map back to a key.
     */
    private val languages = mapOf("en-US" to "English", "es-ES" to "Spanish")
    private lateinit var selectedLanguageText: TextView
    private lateinit var transcriptionReceiver: BroadcastReceiver
    private var isCallActive = false
    /**
     * startTime marks the start of the current segment, and accumulatedTranscriptionTime holds the
     * sum of closed segments. For example, segments of 90 s and 45 s leave 135000 ms, which is
     * sent as 135.
     */
    private var startTime: Long = 0
    private var accumulatedTranscriptionTime: Long = 0
    private lateinit var recordingTimer: TextView
    private var isEncounterStarted = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shows the closed segments plus the running one, then posts itself again one second later on
     * the main looper until stopRecording removes it. For example, 3725000 ms is 3725 s, which
     * gives 1 h, 2 min and 5 s and shows as 1:02:05, while 125000 ms shows as 02:05.
     */
    private val timerRunnable = object : Runnable {
        @SuppressLint("DefaultLocale")
        override fun run() {
            val currentTime = System.currentTimeMillis()
            val elapsedTime = accumulatedTranscriptionTime + (currentTime - startTime)

            val totalSeconds = elapsedTime / 1000
            val hours = totalSeconds / 3600
            val minutes = (totalSeconds % 3600) / 60
            val seconds = totalSeconds % 60

            val timerText = if (hours > 0) {
                String.format("%d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format("%02d:%02d", minutes, seconds)
            }
            recordingTimer.text = timerText
            handler.postDelayed(this, 1000)
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_encounter)
        isOpen = true

        // audioManager and audioFocusChangeListener are lateinit and must both be set before the
        // quickstart path below calls startRecording, which uses them.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val backButton: ImageButton = findViewById(R.id.toolbarBackButton)
        val saveAndGoBack: TextView = findViewById(R.id.textViewSaveAndGoBack)
        languageButton = findViewById(R.id.languageButton)
        selectedLanguageText = findViewById(R.id.selectedLanguageText)

        backButton.setOnClickListener { onBackPressed() }
        saveAndGoBack.setOnClickListener { onBackPressed() }

        toolbar.setNavigationOnClickListener { onBackPressed() }

        playPauseButton = findViewById(R.id.playPauseButton)
        playPauseText = findViewById(R.id.playPauseText)
        createNoteButton = findViewById(R.id.createNoteButton)
        sineWaveView = findViewById(R.id.sineWaveView)
        textViewPatientName = findViewById(R.id.textViewPatientName)
        textViewProcedureDescription = findViewById(R.id.textViewProcedureDescription)
        successIcon = findViewById(R.id.successIcon)
        recordingTimer = findViewById(R.id.recordingTimer)

        // Lists the language names and maps the chosen title back to its code with first. The
        // titles come from the same map, so one entry always matches. The new code only reaches
        // the service on the next startRecording and is also sent by sendToServer.
        languageButton.setOnClickListener { anchorView ->
            val popup = PopupMenu(this, anchorView)
            languages.forEach { (_, languageName) ->
                popup.menu.add(languageName)
            }
            popup.setOnMenuItemClickListener { menuItem ->
                languages.entries.first { it.value == menuItem.title }.let {
                    currentLanguage = it.key
                    selectedLanguageText.text = menuItem.title
                    true
                }
            }
            popup.show()
        }

        // Tapping the language label opens the same menu as the language button.
        selectedLanguageText.setOnClickListener { anchorView ->
            val popup = PopupMenu(this, anchorView)
            languages.forEach { (_, languageName) ->
                popup.menu.add(languageName)
            }
            popup.setOnMenuItemClickListener { menuItem ->
                languages.entries.first { it.value == menuItem.title }.let {
                    currentLanguage = it.key
                    selectedLanguageText.text = menuItem.title
                    true
                }
            }
            popup.show()
        }

        val patientName = intent.getStringExtra("PATIENT_NAME")
        val procedureDescription = intent.getStringExtra("PROCEDURE_DESCRIPTION")
        documentId = intent.getIntExtra("DOCUMENT_ID", -1)
        isSmartChart = intent.getBooleanExtra("IS_SMART_CHART", false)
        isQuickstart = intent.getBooleanExtra("IS_QUICKSTART", false)
        isPreNoteCreation = intent.getBooleanExtra("IS_PRE_NOTE_CREATION", true)
        // Decides only the first label of the create-note button. With a started encounter, the
        // button is enabled before any text arrives on this screen.
        isEncounterStarted = intent.getBooleanExtra("IS_ENCOUNTER_STARTED", false)

        textViewPatientName.text = patientName
        textViewProcedureDescription.text = procedureDescription

        // Pause on focus loss, resume on regain if recording was interrupted
        audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                // Both losses stop recording. wasPlayingBeforeDisruption records whether a later
                // gain should restart it; no gain follows a permanent loss, so there the button
                // stays usable to record again.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    // During a transient loss the button stays disabled, so the user cannot
                    // restart while focus is gone; the later AUDIOFOCUS_GAIN enables it again.
                    if (isPlaying) {
                        stopRecording()
                        wasPlayingBeforeDisruption = true
                        disablePlayPauseButton()
                        Toast.makeText(this, "Recording paused temporarily due to audio focus loss", Toast.LENGTH_SHORT).show()
                    } else {
                        wasPlayingBeforeDisruption = false
                        disablePlayPauseButton()
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    if (isPlaying) {
                        stopRecording()
                        wasPlayingBeforeDisruption = true
                        enablePlayPauseButton()
                        Toast.makeText(this, "Recording paused due to audio focus loss", Toast.LENGTH_SHORT).show()
                    } else {
                        wasPlayingBeforeDisruption = false
                        enablePlayPauseButton()
                    }
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // Restarts only a recording that a loss interrupted; a recording the user had
                    // paused stays paused.
                    if (!isPlaying && wasPlayingBeforeDisruption) {
                        startRecording()
                        Toast.makeText(this, "Recording resumed", Toast.LENGTH_SHORT).show()
                    }
                    enablePlayPauseButton()
                }
            }
        }

        if (isEncounterStarted) {
            createNoteButton.text = "Create Note From Past Recording"
            createNoteButton.isEnabled = true
            createNoteButton.alpha = 1.0f
        } else {
            createNoteButton.text = "No Audio Recorded"
            createNoteButton.isEnabled = false
            createNoteButton.alpha = 0.5f
        }

        // Check for RECORD_AUDIO and FOREGROUND_SERVICE_MICROPHONE permissions. The second exists
        // from Android 14 (API 34) on; earlier versions have no such permission to grant.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            arrayOf(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.FOREGROUND_SERVICE_MICROPHONE)
        } else {
            arrayOf(android.Manifest.permission.RECORD_AUDIO)
        }
        // Request code 1 is matched in onRequestPermissionsResult, which starts a quickstart
        // recording once all permissions are granted.
        if (permissions.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(this, permissions, 1)
        } else if (isQuickstart) {
            // Set first, so that startRecording's early returns leave it false.
            isPlaying = true
            startRecording()
            playPauseButton.setImageResource(android.R.drawable.ic_media_pause)
            playPauseButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN)
            playPauseText.text = "Press to Pause"
        }

        // The flag flips before the call; startRecording sets it back to false if a call is active
        // or focus is refused, and the button state then shows that.
        playPauseButton.setOnClickListener {
            isPlaying = !isPlaying
            if (isPlaying) {
                startRecording()
            } else {
                stopRecording()
            }
            updateCreateNoteButtonState()
        }

        createNoteButton.setOnClickListener {
            // The token arrives through a callback. With a null token, nothing is sent and the
            // screen stays as it is.
            AuthenticationManager.getAccessToken(this) { accessToken ->
                if (accessToken != null) {
                    sendToServer(transcription, accessToken)
                }
            }
        }

        val backToDashboardButton: Button = findViewById(R.id.backToDashboardButton)
        backToDashboardButton.setOnClickListener {
            finish()  // Finish the current activity and return to the previous activity
        }

        // Intents without a transcription extra are ignored. Each piece grows the shared string
        // and refreshes the create-note button.
        transcriptionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("RecordEncounterActivity", "Broadcast received")
                val recognizedText = intent?.getStringExtra("transcription")
                recognizedText?.let {
                    transcription += " $it"
                    updateCreateNoteButtonState()
                }
            }
        }

        // Registered here and unregistered in onDestroy, so broadcasts reach this screen only
        // while it exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            transcriptionReceiver,
            IntentFilter(ACTION_TRANSCRIPTION_UPDATE)
        )
        Log.d("RecordEncounterActivity", "BroadcastReceiver registered")
    }

    override fun onDestroy() {
        super.onDestroy()
        isOpen = false
        // A recording still running when the screen goes away is stopped with it.
        if (isPlaying) stopRecording()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transcriptionReceiver)
        Log.d("RecordEncounterActivity", "BroadcastReceiver unregistered")
        // Gives up the focus that startRecording requested, so the listener gets no more changes
        // after the screen is gone.
        audioManager.abandonAudioFocus(audioFocusChangeListener)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A pause request marks a call as active. startRecording then refuses until
        // CALL_STATE_CHANGED arrives with isCallActive false.
        // Only a running recording is stopped, so no segment is counted twice.
        if (intent.action == ACTION_PAUSE_RECORDING) {
            if (isPlaying) stopRecording()
            isCallActive = true
            disablePlayPauseButton()
        } else if (intent.action == ACTION_CALL_STATE_CHANGED) {
            // A missing extra reads as false, which counts as the call having ended and enables
            // the button again.
            isCallActive = intent.getBooleanExtra("isCallActive", false)
            if (isCallActive) {
                if (isPlaying) stopRecording()
                disablePlayPauseButton()
            } else {
                enablePlayPauseButton()
            }
        }
    }

    /**
     * Both branches leave at once when nothing is unsent; they differ only in which warning dialog
     * they show.
     */
    override fun onBackPressed() {
        if (isPreNoteCreation) {
            if (isTranscriptionUnsent()) {
                showPreNoteCreationExitWarning()
            } else {
                super.onBackPressed()
            }
        } else {
            if (isTranscriptionUnsent()) {
                showPostNoteCreationExitWarning()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Builds the same language list with a listener on each item. Only currentLanguage changes,
     * and selectedLanguageText keeps its old text.
     */
    private fun showLanguageMenu() {
        val popup = PopupMenu(this, languageButton)
        languages.forEach { (code, language) ->
            popup.menu.add(language).setOnMenuItemClickListener {
                currentLanguage = code
                true
            }
        }
        popup.show()
    }

    /**
     * Save starts the token fetch and the upload, then finish runs at once without waiting for the
     * response. Discard closes without sending anything.
     */
    private fun showPreNoteCreationExitWarning() {
        AlertDialog.Builder(this)
            .setTitle("Unsaved Transcription")
            .setMessage("You have an unsent transcription. Do you want to save it before exiting?")
            .setPositiveButton("Save") { _, _ ->
                AuthenticationManager.getAccessToken(this) { accessToken ->
                    if (accessToken != null) {
                        saveTranscription(transcription, accessToken)
                    }
                }
                finish()
            }
            .setNegativeButton("Discard") { _, _ ->
                finish()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * Here the text cannot be saved, only dropped. Cancel, or dismissing the cancelable dialog,
     * keeps the screen open.
     */
    private fun showPostNoteCreationExitWarning() {
        AlertDialog.Builder(this)
            .setTitle("Unsent Transcription")
            .setMessage("You have an unsent transcription. If you exit now, your transcription will be lost.")
            .setPositiveButton("Exit and Discard Transcription") { _, _ ->
                finish()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * Example: with transcription " hello" and no successful send yet, this returns true and a
     * warning dialog appears.
     */
    private fun isTranscriptionUnsent(): Boolean {
        // isTranscriptionSent is set by a successful saveTranscription or sendToServer response.
        // Empty text never counts as unsent.
        return transcription.isNotEmpty() && !isTranscriptionSent
    }

    private lateinit var audioManager: AudioManager
    private lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener
    private var wasPlayingBeforeDisruption = false

    /**
     * The steps run in order: call check, focus request, UI, timer, service. A refusal at either
     * check returns before startTime is set or the service is started, so no segment is opened.
     */
    private fun startRecording() {
        if (isCallActive) {
            isPlaying = false
            return  // Do not start recording if a call is active
        }

        // Request audio focus
        val focusResult = audioManager.requestAudioFocus(
            audioFocusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )

        if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Toast.makeText(this, "Failed to gain audio focus", Toast.LENGTH_SHORT).show()
            isPlaying = false
            return
        }

        isPlaying = true
        playPauseButton.setImageResource(android.R.drawable.ic_media_pause)
        playPauseButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN)
        playPauseText.text = "Press to Pause"
        createNoteButton.text = "Listening..."
        sineWaveView.startAnimating()
        recordingTimer.visibility = View.VISIBLE
        // Each segment gets a fresh start; stopRecording adds only the time since this moment.
        startTime = System.currentTimeMillis()
        handler.post(timerRunnable)

        val serviceIntent = Intent(this, RecordingService::class.java)
        serviceIntent.putExtra("language", currentLanguage)
        // The language code goes to the service in this intent, so changing the language while
        // recording takes effect only on the next start.
        ContextCompat.startForegroundService(this, serviceIntent)
    }

    /**
     * Each call adds the time from startTime to now. Every caller here either checks isPlaying
     * first or reaches it by toggling from true, so a finished segment is not counted twice.
     */
    private fun stopRecording() {
        isPlaying = false
        sineWaveView.stopAnimating()
        accumulatedTranscriptionTime += System.currentTimeMillis() - startTime
        playPauseButton.setImageResource(android.R.drawable.ic_btn_speak_now)
        playPauseButton.setColorFilter(ContextCompat.getColor(this, R.color.primaryViolet), PorterDuff.Mode.SRC_IN)
        playPauseText.text = "Press to Record"
        handler.removeCallbacks(timerRunnable)
        // With isPlaying already false, the create-note button leaves "Listening..." and shows
        // either "No Audio Recorded" or "Create Note".
        updateCreateNoteButtonState()

        stopService(Intent(this, RecordingService::class.java))
    }

    private fun disablePlayPauseButton() {
        playPauseButton.isEnabled = false
        playPauseButton.alpha = 0.5f  // Make the button appear disabled
    }
    private fun enablePlayPauseButton() {
        playPauseButton.isEnabled = true
        playPauseButton.alpha = 1.0f  // Make the button appear enabled
    }

    /**
     * There are three states: disabled "Listening..." while recording, disabled "No Audio
     * Recorded" with empty text, and enabled "Create Note" otherwise.
     */
    private fun updateCreateNoteButtonState() {
        if (isPlaying) {
            createNoteButton.text = "Listening..."
            createNoteButton.isEnabled = false
            createNoteButton.alpha = 0.5f
        } else {
            if (transcription.isEmpty()) {
                createNoteButton.text = "No Audio Recorded"
                createNoteButton.isEnabled = false
                createNoteButton.alpha = 0.5f
            } else {
                createNoteButton.text = "Create Note"
                createNoteButton.isEnabled = true
                createNoteButton.alpha = 1.0f
            }
        }
    }

    /**
     * Quickstart creates a new not-final document with status ENCOUNTER_STARTED. Otherwise, it
     * updates the transcript field of documentId. On success, the text is marked sent and the
     * success views are shown; on failure, only a toast appears.
     */
    @SuppressLint("SetTextI18n")
    internal fun saveTranscription(transcription: String, accessToken: String) {
        val client = OkHttpClient()
        val timeZone = TimeZone.getDefault().id
        val jsonBody = if (isQuickstart) {
            JSONObject().apply {
                put("time_zone", timeZone)
                put("document_status", "ENCOUNTER_STARTED")
                put("transcript", transcription)
                // Integer division truncates, so 1999 ms is sent as 1 and 135000 ms as 135.
                put("transcription_time", accumulatedTranscriptionTime / 1000) // Convert to seconds
            }
        } else {
            JSONObject().apply {
                put("document_id", documentId)
                put("field_to_update", "transcript")
                put("new_value", transcription)
                put("transcription_time", accumulatedTranscriptionTime / 1000) // Convert to seconds
            }
        }
        // The same isQuickstart flag chooses the endpoint as well as the body above, so the two
        // always match.
        val url =
            "${BuildConfig.API_BASE_URL}${if (isQuickstart) "/api_v1/standalone/create_not_final_document/" else "/api_v1/docs_crud/update_document/"}"
        val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        // enqueue returns at once and calls back on an OkHttp worker thread, so every view change
        // is moved to the UI thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@RecordEncounterActivity, "Network error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Read here, off the main thread; reading the body also closes the response.
                val responseBody = response.body?.string()
                runOnUiThread {
                    if (response.isSuccessful) {
                        isTranscriptionSent = true
                        processSuccessResponse()
                    } else {
                        processErrorResponse(response.code, responseBody)
                    }
                }
            }
        })
    }

    /**
     * The no-argument Handler uses the looper of the calling thread. The runnable updates the
     * label only while isPlaying, and hours wrap at 24, so 25 h shows as 1:00:00.
     */
    private fun updateTimer() {
        val timerHandler = Handler()
        timerHandler.postDelayed(object : Runnable {
            @SuppressLint("DefaultLocale")
            override fun run() {
                if (isPlaying) {
                    val elapsedTime = accumulatedTranscriptionTime + (System.currentTimeMillis() - startTime)
                    val seconds = (elapsedTime / 1000).toInt() % 60
                    val minutes = (elapsedTime / (1000 * 60)) % 60
                    val hours = (elapsedTime / (1000 * 60 * 60)) % 24
                    recordingTimer.text = if (hours > 0) {
                        String.format("%d:%02d:%02d", hours, minutes, seconds)
                    } else {
                        String.format("%02d:%02d", minutes, seconds)
                    }
                }
                timerHandler.postDelayed(this, 1000)
            }
        }, 1000)
    }

    /**
     * The success views replace the recording controls before the request is even built. A failed
     * request only shows a toast, and the controls stay hidden.
     */
    internal fun sendToServer(transcription: String, accessToken: String) {
        val client = OkHttpClient()
        val timeZone = TimeZone.getDefault().id

        runOnUiThread {
            playPauseButton.visibility = View.GONE
            playPauseText.visibility = View.GONE
            createNoteButton.visibility = View.GONE
            sineWaveView.visibility = View.GONE
            textViewPatientName.visibility = View.GONE
            textViewProcedureDescription.visibility = View.GONE
            recordingTimer.visibility = View.GONE

            successIcon.visibility = View.VISIBLE
            findViewById<TextView>(R.id.successMessage).visibility = View.VISIBLE
            findViewById<TextView>(R.id.successDetailMessage).visibility = View.VISIBLE
            findViewById<Button>(R.id.backToDashboardButton).visibility = View.VISIBLE
        }

        val jsonBody = JSONObject().apply {
            put("document_id", documentId)  // Using the documentId
            put("transcript", transcription)
            put("procedure_code", "PROC_CODE")
            put("time_zone", timeZone)
            put("transcription_time", accumulatedTranscriptionTime / 1000) // Convert to seconds
            put("is_android", true)
            put("is_smart_chart", isSmartChart)
            put("language_used", currentLanguage)
        }
        val url =
            "${BuildConfig.API_BASE_URL}${if (isPreNoteCreation) "/api_v1/standalone/generate_note/" else "/api_v1/er/update_document/"}"
        val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@RecordEncounterActivity, "Network error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Read here, off the main thread; reading the body also closes the response.
                val responseBody = response.body?.string()
                runOnUiThread {
                    if (response.isSuccessful) {
                        isTranscriptionSent = true
                        processSuccessResponse()

                    } else {
                        processErrorResponse(response.code, responseBody)
                    }
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun processSuccessResponse() {
        runOnUiThread {
            playPauseButton.visibility = View.GONE
            playPauseText.visibility = View.GONE
            createNoteButton.visibility = View.GONE
            sineWaveView.visibility = View.GONE
            textViewPatientName.visibility = View.GONE
            textViewProcedureDescription.visibility = View.GONE
            recordingTimer.visibility = View.GONE

            successIcon.visibility = View.VISIBLE
            findViewById<TextView>(R.id.successMessage).visibility = View.VISIBLE
            findViewById<TextView>(R.id.successDetailMessage).visibility = View.VISIBLE
            findViewById<Button>(R.id.backToDashboardButton).visibility = View.VISIBLE
        }
    }

    /**
     * Shows the HTTP status and raw body in a short toast and changes no state, so the text stays
     * unsent.
     */
    private fun processErrorResponse(code: Int, responseBody: String?) {
        runOnUiThread {
            // The body was read on OkHttp's thread. It may be null, which then shows as "null" in
            // the toast.
            Toast.makeText(this, "Server error: $code - $responseBody", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every permission asked for in onCreate must be granted, which on Android 14 and later means
     * both of them. Then a quickstart recording starts, and startRecording sets the pause icon
     * itself.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                Toast.makeText(this, "Permissions Granted", Toast.LENGTH_SHORT).show()
                if (isQuickstart) {
                    isPlaying = true
                    startRecording()
                }
            } else {
                Toast.makeText(this, "Permissions Denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The two pause and call actions are matched in onNewIntent, and the transcription action is
     * the filter for the local receiver.
     */
    companion object {
        const val ACTION_PAUSE_RECORDING = "com.telradex.cleoandroid.PAUSE_RECORDING"
        const val ACTION_CALL_STATE_CHANGED = "com.telradex.cleoandroid.CALL_STATE_CHANGED"
        const val ACTION_TRANSCRIPTION_UPDATE = "com.telradex.cleoandroid.TRANSCRIPTION_UPDATE"

        /** True while the screen exists, so CallStateReceiver only reaches an open one. */
        var isOpen = false
    }
}
