/*
 * Getters for a tool group cell's eight views, each a findViewById under the receiving View, which
 * is searched with its descendants. Reading them from a recycled cell's root returns that cell's
 * views, so each bind must set every view it uses.
 */
package kotlinx.android.synthetic.main.view_tool_group_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.syrerex.editorphotoscamera.R

// The views of view_tool_group_item, looked up under the receiver on each access.

val View.tool_group_item_container get() = findViewById<ConstraintLayout>(R.id.tool_group_item_container)
val View.tool_group_item_title get() = findViewById<TextView>(R.id.tool_group_item_title)
val View.tool_group_item_icon get() = findViewById<ImageView>(R.id.tool_group_item_icon)
val View.tool_group_item_preview get() = findViewById<ImageView>(R.id.tool_group_item_preview)
val View.tool_group_item_color get() = findViewById<ImageView>(R.id.tool_group_item_color)
val View.tool_group_item_value get() = findViewById<TextView>(R.id.tool_group_item_value)
/**
 * Typed as CardView, so card members such as setCardBackgroundColor are reachable without a cast.
 */
val View.tool_group_item_color_card_view get() = findViewById<CardView>(R.id.tool_group_item_color_card_view)
val View.tool_group_item_pro_logo get() = findViewById<ImageView>(R.id.tool_group_item_pro_logo)
