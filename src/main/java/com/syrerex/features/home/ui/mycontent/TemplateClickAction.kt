/*
 * Handles a tap on a template card and does nothing when the fragment has no context. In SELECTION
 * mode it toggles the card's index in selectedPositions and refreshes the selection. Otherwise it
 * starts either the upsell screen or the template editor for a result.
 */
package com.syrerex.features.home.ui.mycontent

import android.app.ActivityOptions
import android.graphics.Bitmap
import androidx.cardview.widget.CardView
import com.syrerex.features.home.data.cell.MyContentTemplateItem
import com.syrerex.features.template_edit.ui.EditTemplateActivity
import com.syrerex.features.upsell.ui.UpSellActivity
import com.syrerex.models.Template

internal class TemplateClickAction(
    private val owner: HomeMyContentFragment,
    private val template: Template
) : (Boolean, CardView, Bitmap?) -> Unit {

    override fun invoke(isPremium: Boolean, cardView: CardView, thumbnail: Bitmap?) {
        val context = owner.context ?: return
        if (owner.mode == HomeMyContentFragment.Mode.SELECTION) {
            // 1. find the position in templates
            val position = owner.templates.indexOfFirst { (it as? MyContentTemplateItem)?.template?.id == template.id }
            // 2. Add/remove to the selected positions, dependant if already in the list
            if (position > -1) {
                // Toggle: if 5 is already selected, tapping that card removes 5; tapping an
                // unselected card at index 3 adds 3.
                if (!owner.selectedPositions.contains(position)) {
                    owner.selectedPositions.add(position)
                }else{
                    owner.selectedPositions.remove(position)
                }
                // 3. refresh the selection
                owner.updateSelection()
            }
        } else {
            if (isPremium) {
                // user tapped on a pro template: start UpSell
                val intent =  UpSellActivity.createIntent(context)
                // Request codes 1001 and 1002 keep upsell results apart from editor results.
                owner.startActivityForResult(intent, 1001)
            } else {
                // other wise we edit the template
                val intent = EditTemplateActivity.createIntent(context, template, bitmap = thumbnail)
                // The shared-element transition pairs cardView with the name templateImage. The
                // editor's matching view needs the same transition name for the animation to link.
                var activityOptions = ActivityOptions.makeSceneTransitionAnimation(owner.activity, android.util.Pair.create(cardView, "templateImage"))
                owner.startActivityForResult(intent, 1002, activityOptions.toBundle())
            }
        }
    }

}
