/*
 * Binds the font picker's search row, keeping the text field, the clear button and the cell's
 * stored query in step. Each bind detaches the previous watcher and writes the cell's query into
 * the field before attaching a new watcher. That order keeps setText from echoing back through
 * onSearch, and it stops a recycled view from reporting to a cell it no longer shows.
 */
package com.syrerex.features.picker_font.ui.view

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_font.data.cell.FontSearchCell
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder

class SearchCellViewHolder(itemView: View) : CellViewHolder(itemView) {
    private var searchWatcher: TextWatcher? = null

    override fun bind(cell: CellItem) {
        // Other cell types are ignored, and the views keep whatever they showed before.
        if (cell !is FontSearchCell) return
        val edit = itemView.findViewById<AppCompatEditText>(R.id.font_picker_search_edit_text)
        edit.removeTextChangedListener(searchWatcher)
        edit.setText(cell.currentSearch)
        val clear = itemView.findViewById<AppCompatImageView>(R.id.font_picker_search_clear)
        clear.visibility = if (cell.currentSearch.isNotEmpty()) View.VISIBLE else View.GONE
        itemView.findViewById<AppCompatImageView>(R.id.font_picker_search_clear)
            .setOnClickListener(ClearSearchClickListener(this@SearchCellViewHolder))
        
        // Remove old watcher if exists
        itemView.findViewById<AppCompatEditText>(R.id.font_picker_search_edit_text)
            .removeTextChangedListener(searchWatcher)
        
        itemView.findViewById<AppCompatEditText>(R.id.font_picker_search_edit_text)
            .setOnEditorActionListener(SearchEditorActionListener(this@SearchCellViewHolder))
        
        // Create and store new TextWatcher
        searchWatcher = object : TextWatcher {
            // The query is stored on the cell so that a later bind restores it, then it is handed
            // to onSearch. The clear button shows only while text is non-empty, matching the check
            // made at bind time.
            override fun afterTextChanged(s: Editable?) {
                val empty = s.toString().isEmpty()
                itemView.findViewById<AppCompatImageView>(R.id.font_picker_search_clear)
                    .visibility = if (empty) View.GONE else View.VISIBLE
                cell.currentSearch = s.toString()
                cell.onSearch?.invoke(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        
        itemView.findViewById<AppCompatEditText>(R.id.font_picker_search_edit_text)
            .addTextChangedListener(searchWatcher)
    }
}
