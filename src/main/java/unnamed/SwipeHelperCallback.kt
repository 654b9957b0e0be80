package unnamed

import android.app.AlertDialog
import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.telradex.cleoandroid.DocumentAdapter

/**
 * A swipe on a dashboard row offers that document's edit and hide. The swipe itself removes no
 * row: the row comes back when the choice closes, and a hidden one leaves with the refresh.
 */
class SwipeHelperCallback(
    private val adapter: DocumentAdapter,
    private val context: Context
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.bindingAdapterPosition
        val document = adapter.documents[position]
        AlertDialog.Builder(context)
            .setTitle(document.patientName)
            .setItems(arrayOf("Edit", "Hide")) { _, which ->
                if (which == 0) {
                    adapter.activity.editDocument(document)
                } else {
                    adapter.activity.hideDocument(document)
                }
            }
            .setOnDismissListener { adapter.notifyItemChanged(position) }
            .show()
    }
}
