/*
 * Shows a list of section strings in a RecyclerView, one row each, and replaces a row's text with
 * a progress bar while the loading map marks that section true. Positions 0 to 4 map to fixed
 * keys, so the list must follow that order for loading states to match the right rows.
 */
package com.telradex.cleoandroid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class DocumentDetailsAdapter(
    private val sections: List<String>,
    private val sectionLoadingStates: Map<String, Boolean>
) : RecyclerView.Adapter<DocumentDetailsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.sectionTextView)
        val loadingView: ProgressBar = view.findViewById(R.id.loadingView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_section, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Maps the list position to the key used in the loading-state map
        val sectionKey = when (position) {
            0 -> "hpi"
            1 -> "ros"
            2 -> "physical_exam"
            3 -> "reevaluation"
            4 -> "mdm"
            else -> "unknown"
        }
        // A key absent from the map, including "unknown" for positions past 4, counts as not
        // loading, so that row shows its text.
        val isLoading = sectionLoadingStates[sectionKey] ?: false

        // Both branches set both views' visibility because a recycled holder keeps the state of
        // the row it showed before.
        if (isLoading) {
            holder.textView.visibility = View.GONE
            holder.loadingView.visibility = View.VISIBLE
        } else {
            holder.textView.text = sections[position]
            holder.textView.visibility = View.VISIBLE
            holder.loadingView.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return sections.size
    }
}
