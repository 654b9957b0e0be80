package com.telradex.cleoandroid

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.IOException
import java.util.TimeZone
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Creates a patient's document on the backend and opens the recorder for it.
 */
class AddPatientBottomSheetFragment : BottomSheetDialogFragment() {

    private lateinit var editTextPatientName: EditText
    private lateinit var editTextProcedureDescription: EditText
    private lateinit var sexSpinner: Spinner

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.bottom_sheet_add_patient, container, false)

        editTextPatientName = rootView.findViewById(R.id.editTextPatientName)
        editTextProcedureDescription = rootView.findViewById(R.id.editTextProcedureDescription)
        sexSpinner = rootView.findViewById(R.id.sexSpinner)
        sexSpinner.adapter = ArrayAdapter.createFromResource(
            requireContext(), R.array.sex_array, android.R.layout.simple_spinner_item
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        rootView.findViewById<Button>(R.id.buttonCreatePatient).setOnClickListener {
            AuthenticationManager.getAccessToken(requireContext()) { accessToken ->
                if (accessToken != null) {
                    createPatient(accessToken)
                } else {
                    Toast.makeText(context, "Failed to get access token.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        return rootView
    }

    private fun createPatient(accessToken: String) {
        val patientName = editTextPatientName.text.toString()
        val procedureDescription = editTextProcedureDescription.text.toString()
        val jsonBody = JSONObject().apply {
            put("patient_name", patientName)
            put("procedure_description", procedureDescription)
            put("sex", sexSpinner.selectedItem.toString())
            put("time_zone", TimeZone.getDefault().id)
            put("document_status", "ENCOUNTER_STARTED")
        }

        val request = Request.Builder()
            .url("${BuildConfig.API_BASE_URL}/api_v1/standalone/create_not_final_document/")
            .post(jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread {
                    Toast.makeText(context, "Network error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val documentId = response.body?.string()
                    ?.takeIf { response.isSuccessful }
                    ?.let { JSONObject(it).getInt("document_id") }
                activity?.runOnUiThread {
                    if (documentId == null) {
                        Toast.makeText(context, "Failed to create patient", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    startActivity(Intent(requireContext(), RecordEncounterActivity::class.java).apply {
                        putExtra("PATIENT_NAME", patientName)
                        putExtra("PROCEDURE_DESCRIPTION", procedureDescription)
                        putExtra("DOCUMENT_ID", documentId)
                        putExtra("IS_PRE_NOTE_CREATION", true)
                    })
                    dismiss()
                }
            }
        })
    }
}
