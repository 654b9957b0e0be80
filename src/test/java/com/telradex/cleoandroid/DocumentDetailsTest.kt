package com.telradex.cleoandroid

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class DocumentDetailsTest : AppTestBase() {

    private lateinit var controller: ActivityController<DocumentDetailsActivity>
    private val activity get() = controller.get()

    private fun open(document: JSONObject) {
        signIn()
        val id = backend.addDocument(document)
        val intent = Intent(app, DocumentDetailsActivity::class.java)
            .putExtra("PATIENT_NAME", "Ann").putExtra("DOCUMENT_ID", id)
            .putExtra("HPI", document.optString("hpi")).putExtra("ROS", "ROS").putExtra("PHYSICAL_EXAM", "Exam")
            .putExtra("REEVALUATION", "").putExtra("MDM", document.optString("mdm", "null"))
        controller = Robolectric.buildActivity(DocumentDetailsActivity::class.java, intent).setup()
    }

    private val pager get() = activity.findViewById<ViewPager2>(R.id.viewPager)

    private fun shownText(): String {
        layout(pager)
        return pager.findViewById<TextView>(R.id.sectionTextView).text.toString()
    }

    @Test
    fun dictationOnATabReplacesItsTextWithTheUpdatedSection() {
        open(JSONObject().put("hpi", "Cough."))
        val recordButton = activity.findViewById<Button>(R.id.recordButton)
        recordButton.performClick()

        hear("Worse at night.")
        recordButton.performClick()

        waitUntil { requests("smart_chart_section/").isNotEmpty() && shownText() == "Cough. Worse at night." }
        assertEquals("hpi", requests("smart_chart_section/").single().getString("section_name"))

        // Leaving while recording stops the recording.
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        recordButton.performClick()
        controller.pause().stop().destroy()
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun calculateMdmOnAnEmptyMdmShowsTheCalculatedText() {
        open(JSONObject().put("hpi", "Cough.").put("ros", "ROS").put("physical_exam", "Exam"))
        pager.setCurrentItem(4, false)
        idle()
        val calculate = activity.findViewById<Button>(R.id.calculateMDMButton)
        assertEquals(View.VISIBLE, calculate.visibility)
        calculate.performClick()

        waitUntil { requests("calculate_mdm/").isNotEmpty() && shownText().startsWith("Medical decision-making") }
        assertEquals(View.GONE, calculate.visibility)
    }
}
