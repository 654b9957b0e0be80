/*
 * Shows one clinical document as five swipeable text sections and lets the user dictate into a
 * section or ask the server to fill in the MDM section. onCreate reads the section texts and
 * patient details from the launching intent, hands the shared sections list and loading map to the
 * pager adapter, and registers a local receiver that collects transcription pieces. The record
 * button starts and stops a foreground recording service while a handler loop adds up the elapsed
 * time. Stopping posts the collected text for the current section, and the MDM button posts a
 * calculation request. Both requests go through postRequest, whose replies run on the main thread,
 * overwrite one entry of sections and refresh the views.
 */
package com.telradex.cleoandroid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject

class DocumentDetailsActivity : AppCompatActivity() {

    private lateinit var adapter: DocumentDetailsAdapter
    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var recordButton: Button
    private lateinit var textViewTitle: TextView
    private lateinit var calculateMDMButton: Button
    /**
     * Section texts in page order, HPI through MDM. The same list object is given to the adapter,
     * and server replies overwrite its entries in place, so it must keep five entries in the order
     * that getSectionIndex and getCurrentSectionName use.
     */
    private lateinit var sections: MutableList<String>
    /**
     * Short tab labels; fullTitles holds the heading shown above the pager. Both are indexed by
     * page position.
     */
    private lateinit var tabTitles: List<String>
    private lateinit var fullTitles: List<String>
    private lateinit var transcriptionReceiver: BroadcastReceiver

    /**
     * Decides what the record button does and whether onDestroy stops the recording service.
     */
    private var isRecording = false
    /**
     * Pieces appended by the receiver, each with a leading space. It is cleared when sent.
     */
    private var transcription = ""
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds of recording summed by timerRunnable. It is sent in seconds and reset to 0 on
     * each send.
     */
    private var accumulatedTranscriptionTime: Long = 0
    private var updatingSectionName: String? = null
    /**
     * Time of the last timer tick, so each tick adds only the time since the tick before it.
     */
    private var startTime: Long = 0
    /**
     * Keyed by section name, such as "hpi" or "mdm", and true while a request for that section
     * runs. A missing key counts as not loading.
     */
    private val sectionLoadingStates = mutableMapOf<String, Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_details)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.navigationIcon?.setTint(ContextCompat.getColor(this, R.color.primaryViolet))

        val patientName = intent.getStringExtra("PATIENT_NAME")
        val procedureDescription = intent.getStringExtra("PROCEDURE_DESCRIPTION")

        val toolbarTitle = findViewById<TextView>(R.id.toolbarTitle)
        val toolbarSubtitle = findViewById<TextView>(R.id.toolbarSubtitle)
        toolbarTitle.text = patientName
        toolbarSubtitle.text = procedureDescription

        toolbar.setNavigationOnClickListener {
            finish()
        }


        viewPager = findViewById(R.id.viewPager)
        tabLayout = findViewById(R.id.tabLayout)
        recordButton = findViewById(R.id.recordButton)
        textViewTitle = findViewById(R.id.textViewTitle)
        calculateMDMButton = findViewById(R.id.calculateMDMButton)

        val hpi = intent.getStringExtra("HPI")
        val ros = intent.getStringExtra("ROS")
        val physicalExam = intent.getStringExtra("PHYSICAL_EXAM")
        val reevaluation = intent.getStringExtra("REEVALUATION")
        val mdm = intent.getStringExtra("MDM")

        // Missing extras become empty text, except MDM, which falls back to "No MDM Available.".
        // With that fallback, updateUI shows the calculate button only when the MDM extra itself
        // holds the text "null".
        sections = mutableListOf(
            hpi ?: "",
            ros ?: "",
            physicalExam ?: "",
            reevaluation ?: "",
            mdm ?: "No MDM Available."
        )

        tabTitles = listOf("HPI", "ROS", "EXAM", "EVAL", "MDM")
        fullTitles = listOf("History of Present Illness", "Review of Systems", "Physical Exam", "Evaluation and Plan", "Medical Decision-Making")

        // The adapter receives these same list and map objects, so the later in-place changes
        // reach it through notifyDataSetChanged.
        adapter = DocumentDetailsAdapter(sections, sectionLoadingStates)
        viewPager.adapter = adapter

        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tabTitles[position]
        }.attach()

        // Each page change resets the heading and the choice between the record and calculate
        // buttons.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                textViewTitle.text = fullTitles[position]
                updateUI(position)
            }
        })

        calculateMDMButton.setOnClickListener {
            // When no token comes back (null), nothing is sent and no message is shown.
            AuthenticationManager.getAccessToken(this) { accessToken ->
                if (accessToken != null) {
                    calculateMDM(accessToken)
                }
            }
        }
        recordButton.setOnClickListener {
            if (isRecording) {
                stopRecording()
            } else {
                startRecording()
            }
        }

        // Sets the heading and buttons for the first page directly at startup.
        textViewTitle.text = fullTitles[0]
        updateUI(0)

        // Initialize the transcriptionReceiver
        transcriptionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Pieces are joined with a space: "a" and then "b" give " a b".
                intent?.getStringExtra("transcription")?.let { newTranscription ->
                    transcription += " $newTranscription"
                }
            }
        }

        // Register the receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
            transcriptionReceiver,
            IntentFilter(RecordEncounterActivity.ACTION_TRANSCRIPTION_UPDATE)
        )
    }

    /**
     * This unregisters the receiver that onCreate registered, and stops a recording still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer from posting itself again after the activity is gone.
        handler.removeCallbacks(timerRunnable)
        // This path stops the service only. No transcript is sent.
        if (isRecording) stopService(Intent(this, RecordingService::class.java))
        // Unregister the receiver when the activity is destroyed
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transcriptionReceiver)
    }


    // Accumulates elapsed recording time in milliseconds while recording
    private val timerRunnable = object : Runnable {
        override fun run() {
            val currentTime = System.currentTimeMillis()
            // Example: start at 10 000 ms, tick at 11 000 adds 1 000 and moves startTime to 11
            // 000. The first run, from handler.post, comes almost at once and adds about 0.
            accumulatedTranscriptionTime += currentTime - startTime
            startTime = currentTime
            handler.postDelayed(this, 1000)
        }
    }

    private fun startRecording() {
        val serviceIntent = Intent(this, RecordingService::class.java).apply {
            // Language tag passed to the recording service.
            putExtra("language", "en-US")
        }
        ContextCompat.startForegroundService(this, serviceIntent)

        isRecording = true
        // Swiping and tab taps are turned off so the page cannot change while recording. The text
        // is sent for whichever page is current at stop.
        viewPager.isUserInputEnabled = false
        disableTabLayout(tabLayout)
        recordButton.text = "Stop Recording"
        Toast.makeText(this, "Recording started", Toast.LENGTH_SHORT).show()
        startTime = System.currentTimeMillis()  // Start the timer
        handler.post(timerRunnable)
    }

    private fun stopRecording() {
        isRecording = false
        viewPager.isUserInputEnabled = true  // Re-enable swipe
        enableTabLayout(tabLayout)  // Re-enable tabs
        recordButton.text = "Start Recording"
        Toast.makeText(this, "Recording stopped", Toast.LENGTH_SHORT).show()

        // Time since the last tick, up to about one second, is not added to the total.
        handler.removeCallbacks(timerRunnable)  // Stop the timer

        // Stop the recording service
        val serviceIntent = Intent(this, RecordingService::class.java)
        stopService(serviceIntent)
        AuthenticationManager.getAccessToken(this) { accessToken ->
            if (accessToken != null) {
                // The send waits for the token callback. If no token arrives, the collected text
                // stays in transcription and is sent with the next stop.
                sendTranscriptionToBackend(accessToken)
            }
        }
    }

    private fun disableTabLayout(tabLayout: TabLayout) {
        for (i in 0 until tabLayout.tabCount) {
            // Tab views are the children of the TabLayout's first child, one per tab in tab order,
            // so index i matches tab i.
            val tabView = (tabLayout.getChildAt(0) as ViewGroup).getChildAt(i)
            tabView.isEnabled = false
        }
    }

    private fun enableTabLayout(tabLayout: TabLayout) {
        for (i in 0 until tabLayout.tabCount) {
            val tabView = (tabLayout.getChildAt(0) as ViewGroup).getChildAt(i)
            tabView.isEnabled = true
        }
    }

    private fun updateUI(position: Int) {
        // Index 4, the MDM page.
        val mdmSection = sections[getSectionIndex("mdm")]

        // The calculate button replaces the record button only on the MDM page, and only while its
        // text is exactly "null".
        if (position == getSectionIndex("mdm") && mdmSection == "null") {
            calculateMDMButton.visibility = View.VISIBLE
            recordButton.visibility = View.GONE
        } else {
            calculateMDMButton.visibility = View.GONE
            recordButton.visibility = View.VISIBLE
        }
    }

    fun calculateMDM(accessToken: String) {
        // Falls back to 0 when the intent has no document id.
        val documentId = intent.getIntExtra("DOCUMENT_ID", 0)
        val json = JSONObject().apply {
            put("document_id", documentId)
        }

        calculateMDMButton.isEnabled = false  // Disable the button while the request runs
        // "mdm" is also what getCurrentSectionName returns for page 4, so the loading view is
        // toggled directly only while that page is shown.
        sectionLoadingStates["mdm"] = true
        updateSectionUI()

        postRequest("${BuildConfig.API_BASE_URL}/api_v1/er/calculate_mdm/", json, accessToken) { response ->
            calculateMDMButton.isEnabled = true  // Re-enable the button
            sectionLoadingStates["mdm"] = false
            if (response.isSuccessful) {
                response.body?.string()?.let { responseBody ->
                    val jsonResponse = JSONObject(responseBody)
                    // An empty or missing mdm_content counts as a failure.
                    val mdmContent = jsonResponse.optString("mdm_content", "")

                    if (mdmContent.isNotEmpty()) {
                        val mdmIndex = getSectionIndex("mdm")
                        sections[mdmIndex] = mdmContent // The response holds the full section content
                        updateSectionUI()
                        // Recomputes the buttons, because the MDM text is no longer "null", which
                        // hides the calculate button on page 4.
                        updateUI(viewPager.currentItem)
                    } else {
                        updateSectionUI()
                        Toast.makeText(this, "Failed to calculate MDM", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                updateSectionUI()
                Toast.makeText(this, "Failed to calculate MDM", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendTranscriptionToBackend(accessToken: String) {
        val documentId = intent.getIntExtra("DOCUMENT_ID", 0)
        // The section is taken from the page shown when recording stopped.
        val sectionName = getCurrentSectionName()

        val json = JSONObject().apply {
            put("document_id", documentId)
            put("transcript", transcription)
            put("section_name", sectionName)
            // Integer division: 12 500 ms is sent as 12.
            put("transcription_time", accumulatedTranscriptionTime / 1000)
        }

        // Reset the transcription and accumulated time
        transcription = ""
        accumulatedTranscriptionTime = 0

        // Marks this request as the latest one, which the reply check below relies on.
        updatingSectionName = sectionName
        sectionLoadingStates[sectionName] = true
        updateSectionUI()

        postRequest("${BuildConfig.API_BASE_URL}/api_v1/er/smart_chart_section/", json, accessToken) { response ->
            sectionLoadingStates[sectionName] = false
            if (response.isSuccessful) {
                response.body?.string()?.let { responseBody ->
                    val jsonResponse = JSONObject(responseBody)
                    val updatedSection = jsonResponse.optString("updated_section", "")
                    // The reply is applied only while this request's section is still the latest
                    // one sent. A later send overwrites updatingSectionName, so an earlier reply
                    // falls through to the failure toast, which still clears the loading view.
                    if (updatedSection.isNotEmpty() && sectionName == updatingSectionName) {
                        // Update the appropriate section with the server's response
                        val currentIndex = getSectionIndex(sectionName)
                        sections[currentIndex] = updatedSection  // Update the section with the server's updated content
                        updateSectionUI()
                    } else {
                        updateSectionUI()
                        Toast.makeText(this, "Failed to update section", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                updateSectionUI()
                Toast.makeText(this, "Failed to send transcription", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The loading or text state is set directly on the current page's view when that view is found
     * by tag. notifyDataSetChanged then rebinds every page from sections and the loading map.
     */
    private fun updateSectionUI() {
        val currentSectionName = getCurrentSectionName()

        // Find the view with the correct tag based on the section name (e.g., "section_hpi", "section_ros")
        val sectionView = viewPager.findViewWithTag<LinearLayout>("section_$currentSectionName")

        // findViewWithTag gives null when no attached view carries the tag. Then only the adapter
        // refresh below runs.
        sectionView?.let {
            val isLoading = sectionLoadingStates[currentSectionName] == true
            val textView = it.findViewById<TextView>(R.id.sectionTextView)
            val loadingView = it.findViewById<View>(R.id.loadingView)

            if (isLoading) {
                textView.visibility = View.GONE
                loadingView.visibility = View.VISIBLE
            } else {
                // The current page index matches currentSectionName, so the text comes from the
                // same section.
                textView.text = sections[viewPager.currentItem] // Update with the current section's content
                textView.visibility = View.VISIBLE
                loadingView.visibility = View.GONE
            }
        }

        adapter.notifyDataSetChanged()
    }
    /**
     * The indices match the order of sections. Any other name gives -1.
     */
    private fun getSectionIndex(sectionName: String): Int {
        return when (sectionName) {
            "hpi" -> 0
            "ros" -> 1
            "physical_exam" -> 2
            "reevaluation" -> 3
            "mdm" -> 4
            else ->  -1
        }
    }

    //Get Current Section Name. This is finding the context by the viewpager position.
    private fun getCurrentSectionName(): String {
        // Positions must follow the same order as sections, tabTitles and getSectionIndex.
        return when (viewPager.currentItem) {
            0 -> "hpi"
            1 -> "ros"
            2 -> "physical_exam"
            3 -> "reevaluation"
            4 -> "mdm"
            else -> "unknown"
        }
    }

    private fun postRequest(url: String, json: JSONObject, accessToken: String, callback: (Response) -> Unit) {
        // A new client with 45-second connect, write and read timeouts is built for each request.
        val client = OkHttpClient.Builder()
            .connectTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build()  // Create an OkHttpClient instance

        val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())  // Create the request body

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        // enqueue runs the call in the background, and OkHttp calls these callbacks off the main
        // thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure becomes a built response with code 500, the exception text as
                // message and a "{}" body. Its isSuccessful is false, so callers take their
                // failure branch.
                runOnUiThread {
                    // Create a new Response object to pass to the callback in case of failure
                    val failureResponse = Response.Builder()
                        .request(call.request())
                        .protocol(Protocol.HTTP_1_1)  // Set the protocol
                        .code(500)  // Set the appropriate status code for failure
                        .message(e.message ?: "Unknown error")
                        .body("{}".toResponseBody("application/json; charset=utf-8".toMediaType()))
                        .build()

                    callback(failureResponse)  // Pass the failure response to the callback
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the main thread, which also closes the response;
                // callers get a copy holding it. They change views and sections, so the response
                // is handed over on the main thread.
                val body = (response.body?.string() ?: "").toResponseBody(response.body?.contentType())
                val bufferedResponse = response.newBuilder().body(body).build()
                runOnUiThread {
                    callback(bufferedResponse)  // Pass the successful response to the callback
                }
            }
        })
    }

}
