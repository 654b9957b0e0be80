package com.telradex.cleoandroid

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.speech.RecognizerIntent
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

class RecordEncounterTest : AppTestBase() {

    /**
     * Set only by open; reading activity, playPause or createNote before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<RecordEncounterActivity>
    private val activity get() = controller.get()

    @Before
    fun grantMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE)
    }

    private fun open(vararg extras: Pair<String, Any>) {
        signIn()
        val intent = Intent(app, RecordEncounterActivity::class.java).putExtra("PATIENT_NAME", "Ann")
        // Only Int and Boolean extras are supported: "DOCUMENT_ID" to 3 takes the Int overload and
        // "IS_QUICKSTART" to true takes the Boolean one. Any other type fails the cast with
        // ClassCastException.
        extras.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as Boolean) }
        // setup() runs create, start, postCreate, resume and visible, so the views are live and
        // clickable when open returns.
        controller = Robolectric.buildActivity(RecordEncounterActivity::class.java, intent).setup()
    }

    private val playPause get() = activity.findViewById<ImageView>(R.id.playPauseButton)
    private val createNote get() = activity.findViewById<Button>(R.id.createNoteButton)

    @Test
    fun recordingThenCreateNoteMakesTheNoteFromTheTranscript() {
        val id = backend.addDocument(JSONObject().put("patient_name", "Ann"))
        open("DOCUMENT_ID" to id)
        playPause.performClick()
        val recognizerIntent = hear("Cough for three days.", "No fever.")
        assertEquals("en-US", recognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        playPause.performClick()
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        assertTrue(createNote.isEnabled)
        createNote.performClick()
        waitUntil { requests("generate_note/").isNotEmpty() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.successMessage).visibility)

        // Once the reply is in, the transcription counts as sent and back leaves with no warning.
        waitUntil { activity.onBackPressed(); activity.isFinishing }
        assertEquals("Cough for three days. No fever.", backend.document(id)!!.getString("hpi"))
    }

    @Test
    fun leavingWhileRecordingStopsTheRecording() {
        open("DOCUMENT_ID" to 3)
        playPause.performClick()
        activity.onBackPressed()
        // The stop is checked only after the full teardown, so it may come from the back press or
        // from destroy.
        controller.pause().stop().destroy()
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun quickstartOnAndroid13RecordsWithTheMicrophonePermissionAlone() {
        // Android 13 has no FOREGROUND_SERVICE_MICROPHONE permission to grant.
        shadowOf(app).denyPermissions(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 33 only while the activity is built. The finally block restores it
        // even if open throws, so later tests run at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
        try {
            open("IS_QUICKSTART" to true, "DOCUMENT_ID" to -1)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // No click was made, so this start shows that quickstart begins recording as soon as the
        // activity opens.
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun backWithAnUnsentQuickstartTranscriptionSavesIt() {
        open("IS_QUICKSTART" to true, "DOCUMENT_ID" to -1)
        hear("Fell from a ladder.")
        activity.onBackPressed()
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button chooses to save before leaving; idle then runs what that click
        // posted to the main looper.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        waitUntil { requests("create_not_final_document/").isNotEmpty() }
        val saved = requests("create_not_final_document/").single()
        assertEquals("Fell from a ladder.", saved.getString("transcript").trim())
        assertEquals("ENCOUNTER_STARTED", saved.getString("document_status"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAfterTheNoteWarnsThatTheTranscriptionIsLost() {
        // With IS_PRE_NOTE_CREATION false, back only warns that the text will be lost, and the
        // activity stays open until the dialog is answered.
        open("IS_PRE_NOTE_CREATION" to false, "DOCUMENT_ID" to 3)
        playPause.performClick()
        hear("Pain improved.")
        activity.onBackPressed()
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(warning.findViewById<TextView>(android.R.id.message)!!.text.contains("will be lost"))
        assertFalse(activity.isFinishing)
    }

    /**
     * Broadcasts a phone state and runs the main looper. It then hands the activity intent started
     * in reply back to the open activity through newIntent, so the test keeps one instance.
     */
    private fun phone(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        idle()
        controller.newIntent(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aCallPausesRecordingAndBlocksItUntilTheCallEnds() {
        open("DOCUMENT_ID" to backend.addDocument(JSONObject()))
        // A call while nothing records adds no recording time.
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        playPause.performClick()
        hear("Chest pain.")

        // Ringing while recording stops the recording service and disables play until the call
        // ends.
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(playPause.isEnabled)

        phone(TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(playPause.isEnabled)
        playPause.performClick()
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        playPause.performClick()
        createNote.performClick()
        waitUntil { requests("generate_note/").isNotEmpty() }
        // This test lasts only seconds, so a transcription_time of 60 or more would mean time
        // outside recording was counted.
        assertTrue(requests("generate_note/").single().getLong("transcription_time") < 60)
    }

    @Test
    fun audioFocusLossPausesAndGainResumes() {
        open("DOCUMENT_ID" to 3)
        playPause.performClick()
        // Cleared so that the next started service read below is the restart after focus gain, not
        // the start from the first click.
        shadowOf(app).clearStartedServices()
        val audioManager = app.getSystemService(AudioManager::class.java)
        val listener = shadowOf(audioManager).lastAudioFocusRequest.listener

        // A transient loss pauses recording and disables the button, because a later gain is
        // expected to resume it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals("Press to Record", activity.findViewById<TextView>(R.id.playPauseText).text.toString())
        assertFalse(playPause.isEnabled)

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals("Press to Pause", activity.findViewById<TextView>(R.id.playPauseText).text.toString())
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // No gain follows a permanent loss, so the button stays usable to record again.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals("Press to Record", activity.findViewById<TextView>(R.id.playPauseText).text.toString())
        assertTrue(playPause.isEnabled)
        playPause.performClick()
        assertEquals("Press to Pause", activity.findViewById<TextView>(R.id.playPauseText).text.toString())
    }
}
