/*
 * Edits a document's patient name and procedure description in a bottom sheet and posts each
 * changed field to a server endpoint. newInstance puts the document into the fragment arguments,
 * and onCreateView reads them back into the text fields and wires the save button. saveChanges
 * compares the edited text with those original values, gets an access token, and sends one request
 * per changed field through updateDocumentField. A latch with a count of two waits for both
 * fields; the sheet dismisses only when every request succeeded, and dismissal asks a
 * NoteDashboardActivity host to refresh.
 */
package com.telradex.cleoandroid

import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class EditDocumentBottomSheet : BottomSheetDialogFragment() {

    private lateinit var rootView: View
    private lateinit var editTextPatientName: EditText
    private lateinit var editTextProcedureDescription: EditText
    private lateinit var saveButton: Button
    /**
     * Stays -1 only when the fragment has no arguments bundle; with a bundle that lacks the key,
     * getInt returns 0 instead.
     */
    private var documentId: Int = -1

    companion object {
        /**
         * The keys written here must match the ones onCreateView reads, since arguments are the
         * only way these values reach the sheet.
         */
        fun newInstance(document: Document): EditDocumentBottomSheet {
            val fragment = EditDocumentBottomSheet()
            val args = Bundle()
            args.putInt("DOCUMENT_ID", document.documentId)
            args.putString("PATIENT_NAME", document.patientName)
            args.putString("PROCEDURE_DESCRIPTION", document.procedureDescription)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.bottom_sheet_edit_document, container, false)

        editTextPatientName = rootView.findViewById(R.id.editTextPatientName)
        editTextProcedureDescription = rootView.findViewById(R.id.editTextProcedureDescription)
        saveButton = rootView.findViewById(R.id.saveButton)

        // Retrieve passed arguments
        documentId = arguments?.getInt("DOCUMENT_ID") ?: -1
        // These argument values, not the later field contents, are the baseline that saveChanges
        // compares against, so the comparison always refers to the values passed to newInstance.
        val patientName = arguments?.getString("PATIENT_NAME") ?: ""
        val procedureDescription = arguments?.getString("PROCEDURE_DESCRIPTION") ?: ""

        editTextPatientName.setText(patientName)
        editTextProcedureDescription.setText(procedureDescription)

        saveButton.setOnClickListener {
            saveChanges(patientName, procedureDescription)
        }

        // Set up a global layout listener to detect keyboard visibility changes
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = rootView.rootView.height
            // The height the visible frame lost at the bottom is taken as the keyboard, e.g.
            // screen 2000, visible bottom 1300 gives 700, which is above the 300 threshold, so 700
            // px of padding is applied.
            val keypadHeight = screenHeight - r.bottom

            // Determine if keyboard is visible
            if (keypadHeight > screenHeight * 0.15) { // Keyboard is visible
                rootView.setPadding(0, 0, 0, keypadHeight) // Add bottom padding
            } else { // Keyboard is hidden
                rootView.setPadding(0, 0, 0, 0) // Reset padding
            }
        }

        return rootView
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Refresh runs for any dismissal, saved or not, and only when the host is
        // NoteDashboardActivity; with any other host nothing is refreshed.
        super.onDismiss(dialog)
        (activity as? NoteDashboardActivity)?.refreshDocuments()
    }

    private fun saveChanges(currentPatientName: String, currentProcedureDescription: String) {
        // Comparison is exact string equality, so changing only leading or trailing spaces still
        // counts as a change and is sent.
        val newPatientName = editTextPatientName.text.toString()
        val newProcedureDescription = editTextProcedureDescription.text.toString()

        // Check if there are changes
        if (newPatientName == currentPatientName && newProcedureDescription == currentProcedureDescription) {
            Toast.makeText(context, "No changes to save", Toast.LENGTH_SHORT).show()
            return
        }

        // Get access token
        AuthenticationManager.getAccessToken(requireContext()) { token ->
            if (token != null) {
                // One count per field, and each branch counts down exactly once: at once for an
                // unchanged field, or from the request callback. For example, if only the name
                // changed, one count drops here and the other when the name request finishes.
                val latch = CountDownLatch(2)
                // Callbacks only ever set this to false, and it is read after await returns, so
                // one failed field is enough to keep the sheet open.
                var allSaved = true

                if (newPatientName != currentPatientName) {
                    updateDocumentField("patient_name", newPatientName, token) { saved ->
                        if (!saved) allSaved = false
                        latch.countDown()
                    }
                } else {
                    latch.countDown()
                }

                if (newProcedureDescription != currentProcedureDescription) {
                    updateDocumentField("procedure_description", newProcedureDescription, token) { saved ->
                        if (!saved) allSaved = false
                        latch.countDown()
                    }
                } else {
                    latch.countDown()
                }

                // await() blocks its thread, so the wait runs on the IO dispatcher and only the
                // toast and dismiss hop back to Main. After a failed field the sheet stays open
                // with the edit, beside that field's failure toast.
                lifecycleScope.launch(Dispatchers.IO) {
                    latch.await()
                    withContext(Dispatchers.Main) {
                        if (allSaved) {
                            Toast.makeText(context, "Changes saved", Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                    }
                }
            } else {
                // The thread that runs the token callback isn't assumed, so the toast is posted to
                // the UI thread.
                requireActivity().runOnUiThread {
                    Toast.makeText(context, "Failed to get access token.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Calls completion exactly once, from either onFailure or onResponse, with true only when the
     * response status is 2xx.
     */
    private fun updateDocumentField(field: String, newValue: String, accessToken: String, completion: (Boolean) -> Unit) {
        // Prepare JSON payload
        val json = JSONObject().apply {
            // Same id for both field requests; the server tells the updates apart by
            // field_to_update.
            put("document_id", documentId)
            put("field_to_update", field)
            put("new_value", newValue)
        }

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body = json.toString().toRequestBody(mediaType)

        val request = Request.Builder()
            .url("${BuildConfig.API_BASE_URL}/api_v1/docs_crud/update_document/")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        val client = OkHttpClient()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // If the fragment is detached, activity is null and the toast is skipped, but
                // completion still runs, so the latch keeps counting down.
                activity?.runOnUiThread {
                    Toast.makeText(context, "Failed to update $field", Toast.LENGTH_SHORT).show()
                }
                completion(false)
            }

            override fun onResponse(call: Call, response: Response) {
                // Closing first is fine because isSuccessful only checks the status code, which
                // stays readable after the body is released.
                response.close()
                if (response.isSuccessful) {
                    activity?.runOnUiThread {
                        Toast.makeText(context, "$field updated successfully", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    activity?.runOnUiThread {
                        Toast.makeText(context, "Failed to update $field", Toast.LENGTH_SHORT).show()
                    }
                }
                completion(response.isSuccessful)
            }
        })
    }
}
