/*
 * Reacts to each scroll of the template list by working out a scroll direction and the list's
 * vertical offset, then passes both to the fragment's applyScrollState. The offset comes from the
 * list found by id in the fragment's view, which must exist, because that view is read with !!.
 */
package com.syrerex.features.home.ui.templatelist

import androidx.recyclerview.widget.RecyclerView
import app.imageutil.dpToPx
import com.syrerex.editorphotoscamera.R
import com.syrerex.models.Direction
import com.syrerex.shared.ui.PhotoRoomAnimatedButton

class ScrollListener internal constructor(private val fragment: TemplateListFragment) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val offset = fragment.view!!.findViewById<RecyclerView>(R.id.home_template_list_recycler_view)
                .computeVerticalScrollOffset()

        // Starts from the fragment's stored direction, which changes only while the start button
        // is pressed; a dy of zero keeps it as it was.
        var direction = fragment.scrollDirection
        if (fragment.isStartButtonPressed) {
            when {
                dy > 0 -> {
                    direction = Direction.DOWN
                    fragment.view!!.findViewById<PhotoRoomAnimatedButton>(R.id.home_template_list_start_button)
                            .onDrag(direction, offset)
                }
                dy < 0 -> {
                    fragment.view!!.findViewById<PhotoRoomAnimatedButton>(R.id.home_template_list_start_button)
                            .onDrag(Direction.UP, offset)
                    direction = Direction.UP
                }
            }
        }

        // Near the top of the list the direction is always reported as up
        val newDirection = if (offset >= dpToPx(64)) direction else Direction.UP

        // For example, with the button pressed and dy = 10 the button is dragged down, yet an
        // offset under 64 dp in pixels still sends UP here.
        fragment.applyScrollState(newDirection, offset)
    }
}
