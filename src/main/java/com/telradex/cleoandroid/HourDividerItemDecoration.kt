package com.telradex.cleoandroid

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Puts a divider with the hour (local time of createdAt) above the first row of each hour.
 */
class HourDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val dividerHeight = context.resources.getDimensionPixelSize(R.dimen.dividerHeight)
    private val linePaint = Paint().apply { color = ContextCompat.getColor(context, R.color.dividerColor) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.dividerTextColor)
        textSize = context.resources.getDimension(R.dimen.dividerTextSize)
    }
    private val hourFormat = SimpleDateFormat("h a", Locale.getDefault())

    private fun hourOf(documents: List<Document>, position: Int): String? =
        documents.getOrNull(position)?.let { parseCreatedAt(it.createdAt) }?.let { hourFormat.format(it) }

    /** The hour to show above the row at position, or null when the row above is in the same hour. */
    private fun dividerLabel(parent: RecyclerView, position: Int): String? {
        val documents = (parent.adapter as? DocumentAdapter)?.documents ?: return null
        val hour = hourOf(documents, position) ?: return null
        return if (position == 0 || hour != hourOf(documents, position - 1)) hour else null
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (dividerLabel(parent, parent.getChildAdapterPosition(view)) != null) {
            outRect.top = dividerHeight
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val label = dividerLabel(parent, parent.getChildAdapterPosition(child)) ?: continue
            val top = (child.top - dividerHeight).toFloat()
            canvas.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), child.top.toFloat(), linePaint)
            canvas.drawText(label, parent.paddingLeft + textPaint.textSize, top + (dividerHeight + textPaint.textSize) / 2 - textPaint.descent() / 2, textPaint)
        }
    }
}
