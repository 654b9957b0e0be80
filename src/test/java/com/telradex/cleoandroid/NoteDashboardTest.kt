package com.telradex.cleoandroid

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Locale
import notesbackend.NotesBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.SwipeHelperCallback

class NoteDashboardTest : AppTestBase() {

    private val locale = Locale.getDefault()

    private fun at(daysAgo: Int, hour: Int, minute: Int): String = NotesBackend.timestamp(
        Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -daysAgo)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }.time
    )

    private fun addNote(name: String, createdAt: String, status: String = "NOTE_GENERATED") =
        backend.addDocument(
            JSONObject().put("patient_name", name).put("procedure_description", "Laceration")
                .put("hpi", "HPI of $name").put("ros", "ROS").put("physical_exam", "Exam")
                .put("reevaluation", "Reeval").put("created_at", createdAt).put("document_status", status)
        )

    private lateinit var dashboard: NoteDashboardActivity
    private val list get() = dashboard.findViewById<RecyclerView>(R.id.recyclerView)
    private val adapter get() = list.adapter as DocumentAdapter

    private fun openDashboard() {
        dashboard = launch<NoteDashboardActivity>(signIn()).get()
        waitUntil { requests("get_documents_for_day/").size >= 2 && dashboard.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        layout(list)
    }

    private fun names() = adapter.documents.map { it.patientName }

    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun showsTheDaysOpenNotesNewestFirstWithHourDividers() {
        addNote("Ann", at(0, 9, 15))
        addNote("Bob", at(0, 10, 40))
        addNote("Cy", at(0, 10, 5))
        addNote("Hidden", at(0, 11, 0), "MOBILE_FINALIZED")
        addNote("Signed", at(0, 11, 30), "FINALIZED")
        addNote("Yesterday", at(1, 12, 0))
        // A document may lack a field, here its transcript.
        backend.document(addNote("Dee", at(0, 8, 0)))!!.remove("transcript")
        openDashboard()

        assertEquals(listOf("Bob", "Cy", "Ann", "Dee"), names())
        assertEquals("Bob", row(0).findViewById<TextView>(R.id.textViewPatientName).text.toString())
        assertEquals("Laceration", row(0).findViewById<TextView>(R.id.textViewProcedureDescription).text.toString())
        assertTrue(row(0).findViewById<TextView>(R.id.textView).text.startsWith("10:40"))
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.noNotesTextView).visibility)

        val decoration = list.getItemDecorationAt(0)
        val tops = (0..2).map { position ->
            Rect().also { decoration.getItemOffsets(it, row(position), list, RecyclerView.State()) }.top
        }
        assertTrue(tops[0] > 0)
        assertEquals(0, tops[1])
        assertTrue(tops[2] > 0)
    }

    @Test
    fun anotherDayIsFetchedAndAnEmptyDayShowsTheText() {
        addNote("Yesterday", at(1, 12, 0))
        // A locale with its own digits still sends the day's bounds in ASCII digits.
        Locale.setDefault(Locale("fa"))
        openDashboard()
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.noNotesTextView).visibility)
        assertEquals(View.GONE, list.visibility)

        val dateText = dashboard.findViewById<TextView>(R.id.toolbar_date)
        val today = dateText.text.toString()
        dateText.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil { list.visibility == View.VISIBLE }
        assertEquals(listOf("Yesterday"), names())
        assertFalse(dateText.text.toString() == today)
    }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun swipeAndChoose(position: Int, choice: Int) {
        SwipeHelperCallback(adapter, dashboard).onSwiped(list.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
        idle()
    }

    @Test
    fun editSavesOnlyTheChangedField() {
        val id = addNote("Ann", at(0, 9, 0))
        openDashboard()
        swipeAndChoose(0, 0)
        val sheet = dashboard.supportFragmentManager.fragments.filterIsInstance<EditDocumentBottomSheet>().single()
        val dialog = sheet.dialog!!

        dialog.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals("No changes to save", ShadowToast.getTextOfLatestToast())

        dialog.findViewById<EditText>(R.id.editTextPatientName).setText("Anna")
        dialog.findViewById<Button>(R.id.saveButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Changes saved" }
        val updates = requests("docs_crud/update_document/")
        assertEquals(1, updates.size)
        assertEquals("patient_name", updates[0].getString("field_to_update"))
        assertEquals("Anna", backend.document(id)!!.getString("patient_name"))

        // A save the backend refuses keeps the sheet open with the edit.
        waitUntil { names() == listOf("Anna") }
        layout(list)
        swipeAndChoose(0, 0)
        val retry = dashboard.supportFragmentManager.fragments.filterIsInstance<EditDocumentBottomSheet>().single().dialog!!
        backend.reset()
        retry.findViewById<EditText>(R.id.editTextPatientName).setText("Annie")
        retry.findViewById<Button>(R.id.saveButton).performClick()
        waitUntil { ShadowToast.showedToast("Failed to update patient_name") }
        Thread.sleep(300)
        idle()
        assertTrue(retry.isShowing)
    }

    @Test
    fun hideFinalizesTheNoteForTheAppAndTheRowGoes() {
        val id = addNote("Ann", at(0, 9, 0))
        addNote("Bob", at(0, 10, 0))
        openDashboard()
        swipeAndChoose(1, 1)
        waitUntil { names() == listOf("Bob") }
        assertEquals("MOBILE_FINALIZED", backend.document(id)!!.getString("document_status"))
    }

    @Test
    fun tappingARowOpensTheNoteOrTheStartedEncounter() {
        val id = addNote("Ann", at(0, 9, 0))
        val startedId = addNote("Bob", at(0, 10, 0), "ENCOUNTER_STARTED")
        openDashboard()

        row(1).performClick()
        layout(list)
        assertEquals(View.VISIBLE, row(1).findViewById<View>(R.id.expandableLayout).visibility)
        row(1).findViewById<Button>(R.id.buttonViewNote).performClick()
        val details = nextStarted(dashboard)!!
        assertEquals(DocumentDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(id, details.getIntExtra("DOCUMENT_ID", 0))
        assertEquals("HPI of Ann", details.getStringExtra("HPI"))
        assertEquals("Exam", details.getStringExtra("PHYSICAL_EXAM"))
        assertEquals("null", details.getStringExtra("MDM"))

        row(1).findViewById<Button>(R.id.buttonAddEvaluation).performClick()
        assertFalse(nextStarted(dashboard)!!.getBooleanExtra("IS_PRE_NOTE_CREATION", true))

        row(0).performClick()
        val record = nextStarted(dashboard)!!
        assertEquals(RecordEncounterActivity::class.java.name, record.component!!.className)
        assertTrue(record.getBooleanExtra("IS_ENCOUNTER_STARTED", false))
        assertEquals(startedId, record.getIntExtra("DOCUMENT_ID", 0))
    }
}
