/*
 * Runs the given callback on every click, whatever view was clicked.
 */
package app.picker.remote

import android.view.View

internal class ItemClickListener(private val onItemClick: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        onItemClick()
    }
}
