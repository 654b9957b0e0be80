package com.telradex.cleoandroid

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/**
 * createdAt is an ISO-8601 UTC timestamp, e.g. 2026-12-16T14:05:00.000Z; null if it can't be read.
 */
fun parseCreatedAt(createdAt: String): Date? =
    try {
        Date.from(Instant.parse(createdAt))
    } catch (e: Exception) {
        null
    }

/**
 * The day's documents on the dashboard. Tapping a row opens it (one row at a time) with View Note
 * and Add Evaluation; a row whose encounter was started but has no note yet opens the recorder.
 */
class DocumentAdapter(
    private val context: Context,
    val documents: List<Document>,
    val activity: NoteDashboardActivity
) : RecyclerView.Adapter<DocumentAdapter.ViewHolder>() {

    private var expandedPosition = RecyclerView.NO_POSITION

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textViewPatientName: TextView = view.findViewById(R.id.textViewPatientName)
        val textViewProcedureDescription: TextView = view.findViewById(R.id.textViewProcedureDescription)
        val textViewTime: TextView = view.findViewById(R.id.textView)
        val statusIcon: ImageView = view.findViewById(R.id.statusIcon)
        val expandableLayout: LinearLayout = view.findViewById(R.id.expandableLayout)
        val buttonViewNote: Button = view.findViewById(R.id.buttonViewNote)
        val buttonAddEvaluation: Button = view.findViewById(R.id.buttonAddEvaluation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_document, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val document = documents[position]
        val isEncounterStarted = document.documentStatus == "ENCOUNTER_STARTED"

        holder.textViewPatientName.text = document.patientName
        holder.textViewProcedureDescription.text = document.procedureDescription
        holder.textViewTime.text = parseCreatedAt(document.createdAt)
            ?.let { SimpleDateFormat("h:mm a", Locale.getDefault()).format(it) } ?: ""
        holder.statusIcon.setImageResource(
            if (isEncounterStarted) R.drawable.ic_ellipsis_circle else R.drawable.ic_checkmark_circle
        )
        holder.expandableLayout.visibility = if (position == expandedPosition) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            if (isEncounterStarted) {
                activity.startActivity(recordIntent(document).putExtra("IS_ENCOUNTER_STARTED", true))
            } else {
                expandedPosition = if (expandedPosition == holder.bindingAdapterPosition) RecyclerView.NO_POSITION else holder.bindingAdapterPosition
                notifyDataSetChanged()
            }
        }

        holder.buttonViewNote.setOnClickListener {
            activity.startActivity(Intent(context, DocumentDetailsActivity::class.java).apply {
                putExtra("PATIENT_NAME", document.patientName)
                putExtra("PROCEDURE_DESCRIPTION", document.procedureDescription)
                putExtra("HPI", document.hpi)
                putExtra("ROS", document.ros)
                putExtra("PHYSICAL_EXAM", document.physicalExam)
                putExtra("REEVALUATION", document.reevaluation)
                putExtra("MDM", document.mdm)
                putExtra("DOCUMENT_ID", document.documentId)
            })
        }

        holder.buttonAddEvaluation.setOnClickListener {
            activity.startActivity(recordIntent(document).putExtra("IS_PRE_NOTE_CREATION", false))
        }
    }

    private fun recordIntent(document: Document) = Intent(context, RecordEncounterActivity::class.java).apply {
        putExtra("PATIENT_NAME", document.patientName)
        putExtra("PROCEDURE_DESCRIPTION", document.procedureDescription)
        putExtra("DOCUMENT_ID", document.documentId)
    }

    override fun getItemCount(): Int = documents.size

    fun resetExpandedPosition() {
        expandedPosition = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }
}
