/*
 * Checks under which items DividerDecoration reserves space in a vertical list.
 * recyclerViewOfTypes lays out a list whose items carry the given view types. bottomOffsets asks a
 * decoration for each child's offsets and keeps the bottom edge. Both decorations are run against
 * the same three children.
 */
package com.syrerex.shared.ui.cell

import android.graphics.Rect
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrerex.editorphotoscamera.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DividerDecorationTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun reservesTheDividerOnlyUnderItemsWhoseTypeIsNotSkipped() {
        val list = recyclerViewOfTypes(0, 1, 0)
        // A zero-height drawable would make every expected list all zeros, so the checks below
        // prove nothing unless the height is positive.
        val height = context.getDrawable(R.drawable.divider)!!.intrinsicHeight
        assertTrue(height > 0)

        val skipOne = DividerDecoration(context, RecyclerView.VERTICAL, viewTypeToIgnore = listOf(1))
        // The types are 0, 1, 0 and type 1 is ignored, so only the middle child gets 0.
        assertEquals(listOf(height, 0, height), bottomOffsets(list, skipOne))

        val keepOnlyOne = DividerDecoration(context, RecyclerView.VERTICAL, viewTypeToIgnore = listOf(1), invertIgnoreList = true)
        assertEquals(listOf(0, height, 0), bottomOffsets(list, keepOnlyOne))
    }

    private fun bottomOffsets(list: RecyclerView, decoration: DividerDecoration) =
        (0 until list.childCount).map { i ->
            Rect().also { decoration.getItemOffsets(it, list.getChildAt(i), list, RecyclerView.State()) }.bottom
        }

    private fun recyclerViewOfTypes(vararg types: Int) = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = types.size
            override fun getItemViewType(position: Int) = types[position]
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(context).apply { layoutParams = RecyclerView.LayoutParams(100, 10) }) {}
        }
        // Without measure and layout the layout manager adds no children, so childCount stays 0
        // and bottomOffsets returns an empty list. The 500 pixels hold all three 10-pixel items.
        measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY))
        layout(0, 0, 100, 500)
    }
}
