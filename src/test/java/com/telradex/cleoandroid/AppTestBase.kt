package com.telradex.cleoandroid

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.Button
import notesbackend.NotesBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Runs the app against the backend stand-in on loopback, signed in as the user would be. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        // Started before any app class reads BuildConfig.API_BASE_URL in this sandbox.
        val backend: NotesBackend by lazy {
            NotesBackend().also { System.setProperty("cleo.api.base.url", it.baseUrl) }
        }
    }

    @Before
    fun startBackend() {
        backend.reset()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main thread until the condition holds, while OkHttp and the backend work. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun requests(path: String): List<JSONObject> =
        backend.received.filter { it.first.endsWith(path) }.map { it.second }

    /** Signs in from the launcher screen and returns the intent it started. */
    fun signIn(): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.signInButton).performClick()
        idle()
        return shadowOf(main).nextStartedActivity
    }

    /** Runs the RecordingService that the screen started, as the system would, and has it hear texts. */
    fun hear(vararg texts: String): Intent {
        val started = shadowOf(app).nextStartedService
        assertEquals(RecordingService::class.java.name, started.component!!.className)
        Robolectric.buildService(RecordingService::class.java, started).create().startCommand(0, 1)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        for (text in texts) {
            recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
            idle()
        }
        return recognizer.lastRecognizerIntent
    }

    fun <T : Activity> launch(intent: Intent): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup()
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    val app get() = RuntimeEnvironment.getApplication()
}
