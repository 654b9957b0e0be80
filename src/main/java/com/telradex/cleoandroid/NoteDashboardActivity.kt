/*
 * Shows one day's notes in a list and runs the screen's network actions against the backend API.
 * onCreate wires the views, the swipe helper and the buttons; fetchDocuments then posts the
 * selected day's bounds with a bearer token and refills the documents list on the UI thread. Each
 * network path first asks AuthenticationManager for a token, then sends an OkHttp request whose
 * callback switches back with runOnUiThread before touching views. Adding a patient or starting a
 * quickstart first passes through fetchActorInfo, which either runs the action or shows an
 * inactive-account dialog. Hiding a note marks it MOBILE_FINALIZED on the server, and the next
 * fetch leaves it out.
 */
package com.telradex.cleoandroid

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

import unnamed.SwipeHelperCallback

class NoteDashboardActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var noNotesTextView: TextView
    private lateinit var addPatientButtonContainer: LinearLayout
    private lateinit var quickstartButtonContainer: LinearLayout
    /**
     * Only fetchDocuments fills this list: it clears and refills this same list object in place
     * rather than reassigning it, then notifies the adapter.
     */
    private var documents = mutableListOf<Document>()
    /**
     * fetchActorInfo and fetchDocuments share this client; updateDocumentStatus builds its own.
     */
    private val client = OkHttpClient()
    private lateinit var toolbarDate: TextView
    /**
     * The day whose notes are listed. It starts as the current moment, and fetchDocuments
     * truncates its time fields to local midnight in place.
     */
    private var selectedDate: Calendar = Calendar.getInstance()
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_dashboard)

        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        noNotesTextView = findViewById(R.id.noNotesTextView)
        addPatientButtonContainer = findViewById(R.id.addPatientButtonContainer)  // Initialize here
        quickstartButtonContainer = findViewById(R.id.quickstartButtonContainer)  // Initialize here
        toolbarDate = findViewById(R.id.toolbar_date)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        val logoutButton: TextView = findViewById(R.id.toolbar_logout)
        val refreshButton: ImageView = findViewById(R.id.toolbar_refresh)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The layout manager, adapter and divider decoration are set once here. Later data changes
        // go through documents and notifyDataSetChanged instead of a new adapter.
        recyclerView.adapter = DocumentAdapter(this, documents, this)
        recyclerView.addItemDecoration(HourDividerItemDecoration(this))


        // The cast holds because the adapter was just set to a DocumentAdapter. The swipe helper
        // receives both that adapter and this activity.
        val itemTouchHelper = ItemTouchHelper(
            SwipeHelperCallback(
                recyclerView.adapter as DocumentAdapter,
                this
            )
        )
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // This is the first load. Without a token nothing is fetched. onResume runs after onCreate
        // and also calls refreshDocuments, so a first start issues the fetch twice.
        AuthenticationManager.getAccessToken(this) { accessToken ->
            if (accessToken != null) {
                fetchDocuments(accessToken)
            }
        }

        // Set up pull-to-refresh functionality
        swipeRefreshLayout.setOnRefreshListener {
            refreshDocuments()
        }

        // Show Add Patient Bottom Sheet
        addPatientButtonContainer.setOnClickListener {
            // Both add actions run only after the account check in fetchActorInfo passes.
            checkActorStatusAndNavigate {
                showAddPatientBottomSheet()
            }
        }

        // Quickstart button container logic
        quickstartButtonContainer.setOnClickListener {
            checkActorStatusAndNavigate {
                startQuickstartEncounter()
            }
        }

        logoutButton.setOnClickListener {
            signOut()
        }

        toolbarDate.setOnClickListener {
            showDatePicker()
        }

        // Unlike refreshDocuments, this path leaves the pull-to-refresh spinner untouched.
        refreshButton.setOnClickListener {
            // Retrieve the access token and refresh documents
            AuthenticationManager.getAccessToken(this) { accessToken ->
                if (accessToken != null) {
                    fetchDocuments(accessToken)
                }
            }
        }
        // Sets the toolbar text from selectedDate before the picker is ever used, so it shows
        // today on first launch.
        updateDateText()
    }

    override fun onResume() {
        super.onResume()

        // Reset swipe state of all items
        (recyclerView.adapter as? DocumentAdapter)?.resetExpandedPosition()

        // Refresh data when resuming the activity
        refreshDocuments()
    }


    /**
     * Opens the picker on the current selectedDate. Calendar.MONTH and the dialog's month are both
     * zero-based, so the values pass through unchanged; for example, March is 2 both ways.
     */
    private fun showDatePicker() {
        val year = selectedDate.get(Calendar.YEAR)
        val month = selectedDate.get(Calendar.MONTH)
        val day = selectedDate.get(Calendar.DAY_OF_MONTH)

        // The listener's parameters shadow the outer year, month and day. set() keeps the old time
        // of day, which fetchDocuments zeroes before it builds the range.
        val datePickerDialog = DatePickerDialog(this, { _, year, month, day ->
            selectedDate.set(year, month, day)
            updateDateText()

            AuthenticationManager.getAccessToken(this) { accessToken ->
                if (accessToken != null) {
                    fetchDocuments(accessToken)
                }
            }
        }, year, month, day)

        datePickerDialog.show()
    }

    private fun updateDateText() {
        // This format is for display only and uses the device locale. The request builds its own
        // UTC format in fetchDocuments.
        val dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
        toolbarDate.text = dateFormat.format(selectedDate.time)
    }

    private fun signOut() {
        AuthenticationManager.signOut(this) {
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK empties the task, so Back from the started
                // MainActivity does not return to this dashboard.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        }
    }


    /**
     * Gate for the two add actions: it gets a token, then defers to fetchActorInfo. Without a
     * token only a toast appears and onSuccess never runs.
     */
    private fun checkActorStatusAndNavigate(onSuccess: () -> Unit) {
        AuthenticationManager.getAccessToken(this) { accessToken ->
            if (accessToken != null) {
                fetchActorInfo(accessToken, onSuccess)
            } else {
                Toast.makeText(this, "Failed to retrieve access token", Toast.LENGTH_SHORT).show()
            }
        }
    }


    private fun fetchActorInfo(accessToken: String, onSuccess: () -> Unit) {
        // The request is a POST with an empty JSON body; the bearer token is its only input.
        val actorInfoUrl = "${BuildConfig.API_BASE_URL}/api_v1/actors/get_my_info/"

        val request = Request.Builder()
            .url(actorInfoUrl)
            .post("".toRequestBody("application/json; charset=utf-8".toMediaType())) // POST request with an empty body
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $accessToken") // Include the access token
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@NoteDashboardActivity, "Network error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // With a null body nothing further happens: no dialog, no toast and no
                    // onSuccess.
                    response.body?.let { responseBody ->
                        val responseJson = JSONObject(responseBody.string())

                        // optString yields a non-null string even when a key is absent, so a reply
                        // without actor_status does not equal INACTIVE and proceeds to onSuccess.
                        val actorStatus = responseJson.optString("actor_status")
                        val division = responseJson.optString("division")
                        val stripePortalUrl = responseJson.optString("stripe_portal_url") // Extract URL

                        // The decision runs on the UI thread because both dialogs and onSuccess
                        // show views or start activities.
                        runOnUiThread {
                            // Only INACTIVE blocks the action. The division then picks the dialog:
                            // D2C gets the subscribe link, and any other value gets the contact
                            // message.
                            if (actorStatus == "INACTIVE") {
                                // Pass stripePortalUrl to showD2CAlert
                                if (division == "D2C") {
                                    showD2CAlert(stripePortalUrl)
                                } else {
                                    showNormalAlert()
                                }
                            } else {
                                onSuccess()
                            }
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@NoteDashboardActivity, "Failed to fetch actor info", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Shows the inactive-account dialog with a tappable link and a Subscribe button; both open
     * stripePortalUrl with ACTION_VIEW.
     */
    fun showD2CAlert(stripePortalUrl: String) {
        val message = "You've hit your free trial limit of patients! Click this link to subscribe to Notewell."
        val spannableString = SpannableString(message)

        // Opens the subscription portal when the link text is tapped
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(stripePortalUrl)))
            }
        }

        // Only the "Click this link" part of the message is clickable
        val clickableText = "Click this link"
        // The span covers only the link words. "Click this link" begins at index 46 of message and
        // is 15 characters long, which puts the end at 61.
        val clickableStart = message.indexOf(clickableText)
        val clickableEnd = clickableStart + clickableText.length

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text were inserted at either
        // edge.
        spannableString.setSpan(clickableSpan, clickableStart, clickableEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Style the clickable area - change color and underline
        spannableString.setSpan(ForegroundColorSpan(Color.BLUE), clickableStart, clickableEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(UnderlineSpan(), clickableStart, clickableEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val alertDialog = AlertDialog.Builder(this)
            .setTitle("Account Issue")
            .setMessage(spannableString)
            .setPositiveButton("Subscribe") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(stripePortalUrl))
                startActivity(intent)
            }
            .setNegativeButton("Cancel", null)
            .create()

        alertDialog.show()

        // Make the TextView inside the dialog clickable
        val textView = alertDialog.findViewById<View>(android.R.id.message) as TextView
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    fun showNormalAlert() {
        // setCancelable(false) means Back and taps outside the dialog do not close it; only OK
        // dismisses it.
        AlertDialog.Builder(this)
            .setTitle("Account Issue")
            .setMessage("Your account is inactive, please reach out to admin@notes.example to reactivate your subscription.")
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * Opens RecordEncounterActivity with fixed extras and sends no request itself. The actor check
     * in checkActorStatusAndNavigate has already run before this is called.
     */
    private fun startQuickstartEncounter() {
        // Navigate to RecordEncounterActivity with the Quickstart parameters
        val intent = Intent(this, RecordEncounterActivity::class.java).apply {
            putExtra("PATIENT_NAME", "Quickstart Encounter")
            putExtra("PROCEDURE_DESCRIPTION", "")
            putExtra("DOCUMENT_ID", -1)  // Set to -1 or a default value since no document ID exists yet
            putExtra("IS_QUICKSTART", true)  // Indicate this is a quickstart session
            putExtra("IS_PRE_NOTE_CREATION", true)  // Flag for pre-note creation
        }
        startActivity(intent)
    }


    /**
     * Shows the edit sheet built from one document; this method sends no request.
     */
    fun editDocument(document: Document) {
        val bottomSheet = EditDocumentBottomSheet.newInstance(document)
        bottomSheet.show(supportFragmentManager, bottomSheet.tag)
    }

    /**
     * Hiding is a status change, not a delete. The document becomes MOBILE_FINALIZED, which
     * fetchDocuments filters out, so the refresh drops it from the list. Without a token nothing
     * happens.
     */
    fun hideDocument(document: Document) {
        AuthenticationManager.getAccessToken(this) { accessToken ->
            if (accessToken != null) {
                val newStatus = "MOBILE_FINALIZED"

                // Update the document status in the backend
                updateDocumentStatus(document.documentId, newStatus, accessToken) {
                    // After the status is updated, refresh the document list
                    refreshDocuments()
                }
            }
        }
    }

    /**
     * Posts a one-field update such as {document_id: 42, field_to_update: document_status,
     * new_value: MOBILE_FINALIZED}. completion is called after every outcome: network failure,
     * success or an error status.
     */
    private fun updateDocumentStatus(documentId: Int, newStatus: String, accessToken: String, completion: () -> Unit) {
        // This local client shadows the activity's client field.
        val client = OkHttpClient()
        val updateUrl = "${BuildConfig.API_BASE_URL}/api_v1/docs_crud/update_document/"

        // Prepare the JSON request body with the new status
        val jsonBody = JSONObject().apply {
            put("document_id", documentId)
            put("field_to_update", "document_status")
            put("new_value", newStatus)
        }

        val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(updateUrl)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        // Execute the request
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@NoteDashboardActivity, "Failed to hide document", Toast.LENGTH_SHORT).show()
                }
                completion() // Refresh the document list even if it fails
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is never read, so the response is closed first. isSuccessful checks
                // only the status code, which stays available after closing.
                response.close()
                if (response.isSuccessful) {
                    runOnUiThread {
                        Toast.makeText(this@NoteDashboardActivity, "Document hidden successfully", Toast.LENGTH_SHORT).show()
                        completion() // Refresh the document list on success
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@NoteDashboardActivity, "Failed to hide document", Toast.LENGTH_SHORT).show()
                    }
                    completion() // Refresh the document list even if it fails
                }
            }
        })
    }



    private fun showAddPatientBottomSheet() {
        val bottomSheet = AddPatientBottomSheetFragment()
        bottomSheet.show(supportFragmentManager, bottomSheet.tag)
    }

    /**
     * Pull-to-refresh, onResume and hideDocument all come through here to re-fetch the list for
     * selectedDate.
     */
    fun refreshDocuments() {
        // Retrieve the access token and refresh documents
        AuthenticationManager.getAccessToken(this) { accessToken ->
            if (accessToken != null) {
                fetchDocuments(accessToken)
            }
        }

        // This runs right after the token request starts, so the swipe spinner stops without
        // waiting for the fetch. The progressBar set in fetchDocuments shows the load instead.
        swipeRefreshLayout.isRefreshing = false
    }


    /**
     * Requests the notes for selectedDate as a one-day range and shows progress until the reply
     * arrives.
     */
    private fun fetchDocuments(accessToken: String) {
        // The progress bar replaces both the list and the empty message while the request runs.
        progressBar.visibility = ProgressBar.VISIBLE
        recyclerView.visibility = RecyclerView.GONE
        noNotesTextView.visibility = TextView.GONE

        // The bounds are local midnights written out in UTC. In a UTC-5 zone the picked day is
        // sent as T05:00:00.000Z to the next day's T05:00:00.000Z.
        // Locale.US keeps the digits ASCII in every device locale, as the server parses them.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        // apply returns selectedDate itself, so this zeroes the selected date's time fields in
        // place, and the start becomes local midnight.
        val calendar = selectedDate.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startDate = calendar.time

        // A separate Calendar leaves selectedDate unmoved. Adding one day keeps local midnight
        // across month and year ends; for example, the last day of a month rolls to the first of
        // the next.
        val endDate = Calendar.getInstance().apply {
            time = startDate
            add(Calendar.DAY_OF_YEAR, 1)
        }.time

        val startDateStr = dateFormat.format(startDate)
        val endDateStr = dateFormat.format(endDate)

        val todaysDocsUrl = "${BuildConfig.API_BASE_URL}/api_v1/docs_crud/get_documents_for_day/"
        val jsonBody = JSONObject().apply {
            put("start_date", startDateStr)
            put("end_date", endDateStr)
        }

        val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(todaysDocsUrl)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        // OkHttp runs these callbacks off the main thread, so each view change is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = ProgressBar.GONE
                }
            }

            // The progress bar is hidden first, whatever the status.
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    progressBar.visibility = ProgressBar.GONE
                }

                if (response.isSuccessful) {
                    response.body?.let { responseBody ->
                        val jsonResponse = JSONObject(responseBody.string())
                        // Unlike optString, getJSONArray here and getInt for document_id throw
                        // JSONException when the key is missing or holds the wrong type.
                        val docsArray = jsonResponse.getJSONArray("documents")

                        val tempDocuments = mutableListOf<Document>()
                        for (i in 0 until docsArray.length()) {
                            val doc = docsArray.getJSONObject(i)

                            // A text field the document lacks reads as empty, and a null one as
                            // "null", so one short document does not lose the day's list.
                            val patientName = doc.optString("patient_name")
                            val procedureDescription = doc.optString("procedure_description")
                            val hpi = doc.optString("hpi")
                            val ros = doc.optString("ros")
                            val physicalExam = doc.optString("physical_exam")
                            val reevaluation = doc.optString("reevaluation")
                            val mdm = doc.optString("mdm")
                            val documentId = doc.getInt("document_id")
                            val documentStatus = doc.optString("document_status")
                            val transcript = doc.optString("transcript")
                            val createdAt = doc.optString("created_at")

                            // Finalized documents, including ones hidden through hideDocument, are
                            // skipped; every other status value is listed.
                            if (documentStatus != "MOBILE_FINALIZED" && documentStatus != "FINALIZED") {
                                val document = Document(
                                    patientName = patientName,
                                    procedureDescription = procedureDescription,
                                    hpi = hpi,
                                    ros = ros,
                                    physicalExam = physicalExam,
                                    reevaluation = reevaluation,
                                    mdm = mdm,
                                    documentId = documentId,
                                    documentStatus = documentStatus,
                                    transcription = transcript,
                                    createdAt = createdAt
                                )
                                tempDocuments.add(document)
                            }
                        }

                        if (tempDocuments.size > 1) {
                            // Sorts newest first by comparing the createdAt strings. This gives
                            // time order only when they share one fixed-width format; for example,
                            // T14:05 sorts above T09:30 on the same day.
                            tempDocuments.sortByDescending { it.createdAt }
                        }

                        runOnUiThread {
                            // When nothing survives the filter, the empty message is shown and the
                            // list stays hidden.
                            if (tempDocuments.isEmpty()) {
                                noNotesTextView.visibility = TextView.VISIBLE
                            } else {
                                noNotesTextView.visibility = TextView.GONE
                                documents.clear()  // Clear before adding filtered notes
                                documents.addAll(tempDocuments)
                                // The adapter is told of the change only after the list holds the
                                // new rows, and notifyDataSetChanged redraws every row.
                                recyclerView.adapter?.notifyDataSetChanged()
                                recyclerView.visibility = RecyclerView.VISIBLE
                            }
                        }
                    }
                } else {
                    // Only this error path closes the response here; the success path reads the
                    // body with string(), which also closes it.
                    response.close()
                    runOnUiThread {
                        Toast.makeText(this@NoteDashboardActivity, "Failed to load documents", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }
}
