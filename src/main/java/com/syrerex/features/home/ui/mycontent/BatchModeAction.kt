/*
 * Routes the batch-mode choice for a template by subscription state. A non-pro user is sent to the
 * upsell screen of the hosting activity. A pro user gets the template highlighted and the view
 * model refreshed, and a starter closure is handed to checkTemplateData.
 */
package com.syrerex.features.home.ui.mycontent

import app.billing.SubscriptionManager
import com.syrerex.features.home.ui.HomeActivity
import com.syrerex.features.home.ui.mycontent.MyContentViewModel.Companion.selectTemplateForBatchMode
import com.syrerex.models.Template
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BatchModeAction(private val owner: HomeMyContentFragment, private val template: Template) : () -> Unit {

    override fun invoke() {
        val isPremiumUser = SubscriptionManager.isProActive
        // For a non-pro user nothing else happens. If the activity is not a HomeActivity, the as?
        // cast yields null and the tap has no effect at all.
        if (!isPremiumUser) {
            // open up to upsell
            (owner.activity as? HomeActivity)?.openUpSell()
        }else{
            owner.highlightedTemplateId = template.id
            val viewModel = owner.viewModel
            viewModel.refresh()
            // Handed to MyContentViewModel.checkTemplateData. When run, it refreshes and selects on the main
            // dispatcher.
            val starter: () -> Unit = { viewModel.launch(Dispatchers.Main) { viewModel.refresh(); viewModel.selectTemplateForBatchMode(template) } }
            viewModel.checkTemplateData(template, starter)
        }
    }

}
