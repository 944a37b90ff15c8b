/*
 * Presents the paid-plan upsell screen: it fetches subscription offerings, shows monthly and
 * yearly prices with a derived per-month figure and discount, and starts a purchase for the chosen
 * package. Results come back through UpSellViewModel's LiveData streams, which onCreate observes
 * before calling SubscriptionManager.fetchOfferings. updateUi is the single place that rebuilds
 * the screen. It reads SubscriptionManager state, selectedOffering and useNonRenewingOffering, and
 * runs again whenever offerings arrive or request 100 returns with RESULT_OK. The chosen package
 * lives in selectedPackage, which the subscribe button reads.
 */
package com.syrerex.features.upsell.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import app.billing.SubscriptionManager
import app.analytics.AnalyticsTracker
import app.analytics.EventObserver
import app.imageutil.showView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.syrerex.application.RemoteConfigManager
import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.PhotoRoomButton
import com.syrerex.shared.ui.PhotoRoomSubscriptionView
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.common.priceAmount
import java.text.DateFormat
import java.util.Currency
import kotlin.math.floor
import org.koin.androidx.viewmodel.ext.android.getViewModel

class UpSellActivity : AppCompatActivity() {

    companion object {
        /**
         * Holds 0, the same value as Activity.RESULT_CANCELED; onBackPressed sets it before
         * finishing.
         */
        const val RESULT_CANCELED = 0

        fun createIntent(context: Context) = Intent(context, UpSellActivity::class.java)
    }

    /**
     * Resolved through Koin on first use, which is the first observe call in onCreate; internal so
     * the action objects built here can be handed the same instance.
     */
    internal val viewModel: UpSellViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getViewModel(clazz = UpSellViewModel::class)
    }
    private var firebaseAuth: FirebaseAuth = Firebase.auth

    /**
     * The offering whose packages are shown; set by the offerings observer, and null until
     * offerings arrive, which sends updateUi to its error branch.
     */
    private var selectedOffering: Offering? = null
    /**
     * Read from remote config when offerings arrive; true switches to the "non_renewing" offering
     * if one exists and hides upsell_feature_1.
     */
    private var useNonRenewingOffering = false
    /**
     * Package bought on subscribe; updateUi sets it to the annual package, and tapping a plan card
     * replaces it.
     */
    private var selectedPackage: Package? = null

    /**
     * Puts the button into its loading state and logs the ask event, but a purchase starts only
     * when a package has been chosen; both result actions are handed the view model.
     */
    private fun onSubscribeClicked(view: View) {
        findViewById<PhotoRoomButton>(R.id.upsell_subscribe).setLoading(true)
        AnalyticsTracker.logEvent("Upsell:Ask", null)
        selectedPackage?.let {
            SubscriptionManager.purchasePackage(
                this,
                it,
                OnPurchaseErrorAction(viewModel),
                OnPurchaseSuccessAction(viewModel)
            )
        }
    }

    private fun onHelpClicked(view: View) {
        // True only when a user is signed in and is not anonymous; with no current user the
        // comparison against false yields false.
        val isLoggedIn = firebaseAuth.currentUser?.isAnonymous == false

        val bottomSheetFragment = HelpBottomSheetFragment()
        bottomSheetFragment.loggedIn = isLoggedIn
        bottomSheetFragment.onSignInClick = SignInOrLoginAction(isLoggedIn, this)
        bottomSheetFragment.onTermsClick = OpenTermsAction(this)
        bottomSheetFragment.onPrivacyClick = OpenPrivacyAction(this)
        // Defers showing the sheet until the activity is resumed, since committing a fragment
        // transaction after state has been saved throws.
        lifecycleScope.launchWhenResumed {
            bottomSheetFragment.show(supportFragmentManager, "${HelpBottomSheetFragment::class.java.simpleName}")
        }
    }

    /**
     * The two cards act like radio buttons: selecting one clears the other, and the tapped package
     * becomes the one purchased.
     */
    private fun onMonthlySelected(monthly: Package, view: View) {
        findViewById<PhotoRoomSubscriptionView>(R.id.upsell_monthly_subscription).setSelected(true)
        findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription).setSelected(false)

        selectedPackage = monthly
    }

    private fun onYearlySelected(annual: Package, view: View) {
        findViewById<PhotoRoomSubscriptionView>(R.id.upsell_monthly_subscription).setSelected(false)
        findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription).setSelected(true)

        selectedPackage = annual
    }

    /**
     * Fades the subscribe button out over 150 ms, then clears its loading state and shows and
     * plays the check animation. onEnd runs only when that animation finishes. The listener is
     * attached before playAnimation so its end cannot be missed.
     */
    internal fun animateSubscribeOutThen(onEnd: () -> Unit) {
        findViewById<PhotoRoomButton>(R.id.upsell_subscribe)
            .animate()
            .alpha(0.0f)
            .setDuration(150L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<PhotoRoomButton>(R.id.upsell_subscribe).setLoading(false)
                    findViewById<LottieAnimationView>(R.id.upsell_check_animation).showView()
                    findViewById<LottieAnimationView>(R.id.upsell_check_animation)
                        .addAnimatorListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                onEnd()
                            }
                        })
                    findViewById<LottieAnimationView>(R.id.upsell_check_animation).playAnimation()
                }
            })
    }

    /**
     * Rebuilds the screen from scratch. Every optional view is hidden first, so each branch shows
     * only what it needs. The branches are: an active pro entitlement, a loaded offering, or
     * neither, which shows a red error message.
     */
    private fun updateUi() {
        findViewById<PhotoRoomSubscriptionView>(R.id.upsell_monthly_subscription).setVisibility(View.GONE)
        findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription).setVisibility(View.GONE)
        findViewById<PhotoRoomButton>(R.id.upsell_subscribe).setVisibility(View.GONE)
        findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).setTextColor(getColor(R.color.black))
        findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).setVisibility(View.GONE)
        findViewById<AppCompatTextView>(R.id.upsell_catch_phrase_subtitle).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.upsell_feature_1).setVisibility(if (useNonRenewingOffering) View.GONE else View.VISIBLE)

        val subscriptionManager = SubscriptionManager

        if (subscriptionManager.isProActive) {
            // With pro active but no entitlement object, the method returns with every optional
            // view still hidden.
            val entitlement = subscriptionManager.proEntitlement ?: return
            // A billing problem takes precedence: the subscribe button is turned into a
            // manage-subscription link and the billing error text replaces the member text.
            if (entitlement.billingIssueDetectedAt !== null) {
                findViewById<PhotoRoomButton>(R.id.upsell_subscribe)
                    .findViewById<MaterialTextView>(R.id.photoroom_button_title)
                    ?.setText(R.string.upsell_pro_update_payment_method)
                findViewById<PhotoRoomButton>(R.id.upsell_subscribe).setVisibility(View.VISIBLE)
                findViewById<PhotoRoomButton>(R.id.upsell_subscribe).setOnClickListener(ManageSubscriptionClickListener(this))

                findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).setVisibility(View.VISIBLE)
                findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).setText(R.string.upsell_pro_member_billing_error)
                return
            }
            if (entitlement.isActive) {
                val formattedSince = DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(entitlement.originalPurchaseDate)
                findViewById<AppCompatTextView>(R.id.upsell_catch_phrase)
                    .setText(getString(R.string.upsell_pro_member_since, formattedSince))
                findViewById<AppCompatTextView>(R.id.upsell_catch_phrase)
                    .setVisibility(View.VISIBLE)

                // The subtitle appears only when an expiration date exists, and it reads "renews
                // on" or "expires on" depending on willRenew.
                entitlement.expirationDate?.let {
                    if (entitlement.willRenew) {
                        val formattedExpires = DateFormat.getDateInstance(DateFormat.MEDIUM)
                            .format(it)

                        findViewById<AppCompatTextView>(R.id.upsell_catch_phrase_subtitle)
                            .setText(getString(R.string.upsell_pro_member_renew_on, formattedExpires))
                        findViewById<AppCompatTextView>(R.id.upsell_catch_phrase_subtitle).setVisibility(View.VISIBLE)
                    } else {
                        val formattedExpires = DateFormat.getDateInstance(DateFormat.MEDIUM)
                            .format(it)

                        findViewById<AppCompatTextView>(R.id.upsell_catch_phrase_subtitle)
                            .setText(getString(R.string.upsell_pro_member_expires_on, formattedExpires))
                        findViewById<AppCompatTextView>(R.id.upsell_catch_phrase_subtitle).setVisibility(View.VISIBLE)
                    }
                }

                // Plays the fade and check sequence with nothing to do afterwards.
                animateSubscribeOutThen {}
            }
        } else if (selectedOffering != null) {
            findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).setTextColor(getColor(R.color.black))
            findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).setVisibility(View.GONE)
            findViewById<AppCompatTextView>(R.id.upsell_catch_phrase_subtitle).setVisibility(View.GONE)

            selectedOffering?.let { offering ->
                if (offering.monthly != null) {
                    val monthly = offering.monthly!!
                    val title = getString(R.string.upsell_price_per_month, monthly.product.price)
                    findViewById<PhotoRoomSubscriptionView>(R.id.upsell_monthly_subscription)
                        .findViewById<MaterialTextView>(R.id.photoroom_subscription_title)
                        .setText(title)
                    findViewById<PhotoRoomSubscriptionView>(R.id.upsell_monthly_subscription)
                        .setVisibility(View.VISIBLE)
                    findViewById<PhotoRoomSubscriptionView>(R.id.upsell_monthly_subscription).setSelected(false)

                    findViewById<PhotoRoomSubscriptionView>(R.id.upsell_monthly_subscription)
                        .setOnClickListener {
                            onMonthlySelected(monthly, it)
                        }
                }

                if (offering.annual != null) {
                    val annual = offering.annual!!
                    // The annual package is the default target, matching the yearly card being
                    // shown as selected below.
                    this.selectedPackage = annual

                    // Yearly Subscription Pricing
                    val title = getString(R.string.upsell_price_per_year, annual.product.price)
                    findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription)
                        .findViewById<MaterialTextView>(R.id.photoroom_subscription_title)
                        .setText(title)

                    // Yearly Subscription Subtitle
                    val amountPerMonth = annual.product.priceAmount / 12.0
                    val amountPerMonthString =
                        "%.2f".format(amountPerMonth)
                    // Currency.getInstance throws for a code it does not know, in which case the
                    // raw ISO code is shown as the prefix instead of a symbol.
                    val currency = try {
                        Currency.getInstance(annual.product.priceCurrencyCode).symbol
                    } catch (e: Exception) {
                        annual.product.priceCurrencyCode
                    }
                    val monthlySubTitle = getString(R.string.upsell_price_per_month, "$currency$amountPerMonthString")
                    findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription).setSubtitle(monthlySubTitle)

                    // A discount badge is computed only when a monthly package exists to compare
                    // against.
                    if (selectedOffering?.monthly != null) {
                        // Yearly Subscription Discount
                        selectedOffering?.monthly?.let { monthlyPackage ->

                            val annualPrice = annual.product.priceAmount
                            val monthlyPrice = monthlyPackage.product.priceAmount
                            val yearlyPriceAt100 = monthlyPrice * 12.0
                            // The saving against paying monthly for twelve months, rounded down.
                            // For example, with monthly 9.99 and annual 59.99: 119.88 at full
                            // price, 1 − 59.99/119.88 ≈ 0.4996, shown as "49%".
                            val percentageDifference = 1.0 - (annualPrice / yearlyPriceAt100)
                            val discountPercentage = floor(percentageDifference * 100.0).toInt()
                            val discount = getString(R.string.upsell_price_discount, "${discountPercentage}%")
                            findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription).setDiscount(discount)
                        }
                    }

                    findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription)
                        .setVisibility(View.VISIBLE)
                    findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription).setSelected(true)

                    findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription)
                        .setOnClickListener {
                            onYearlySelected(annual, it)
                        }
                }
            }

            // The subscribe button is shown for any loaded offering, even one with neither a
            // monthly nor an annual package.
            findViewById<PhotoRoomButton>(R.id.upsell_subscribe).setVisibility(View.VISIBLE)
            findViewById<PhotoRoomButton>(R.id.upsell_subscribe).setOnClickListener {
                onSubscribeClicked(it)
            }
        } else {
            findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).setTextColor(Color.RED)
            findViewById<AppCompatTextView>(R.id.upsell_catch_phrase)
                .setText(getString(R.string.upsell_no_revenuecat_offerings))
            findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).setVisibility(View.VISIBLE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100 with RESULT_OK refreshes the screen; other results are ignored.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                updateUi()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow goes through onBackPressed so the cancel result is set there
            // too.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    override fun onBackPressed() {
        // The result must be set before super.onBackPressed, which finishes the activity and
        // delivers the result.
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upsell_activity)

        // Inset handling for the root container is delegated to UpSellInsetsListener.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<ConstraintLayout>(R.id.upsell_container), UpSellInsetsListener(this))

        findViewById<PhotoRoomSubscriptionView>(R.id.upsell_monthly_subscription).setVisibility(View.GONE)
        findViewById<PhotoRoomSubscriptionView>(R.id.upsell_monthly_subscription).setSelected(false)
        findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription).setVisibility(View.GONE)
        // Initial selection favours yearly, matching the default package that updateUi later
        // assigns.
        findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription).setSelected(true)

        val key = RemoteConfigManager.RemoteConfigKey.NUMBER_OF_WEEKLY_SUBSCRIBER
        // The subscriber count is inserted as whatever string remote config holds for the key.
        val subscribers = FirebaseRemoteConfig.getInstance().getString(key.getKey())
        findViewById<AppCompatTextView>(R.id.upsell_subscribers)
            .setText(getString(R.string.upsell_pro_week_subscribers, subscribers))

        findViewById<AppCompatTextView>(R.id.upsell_help).setOnClickListener { onHelpClicked(it) }
        findViewById<AppCompatImageView>(R.id.upsell_close).setOnClickListener(UpSellCloseClickListener(this))
        // This first pass runs before offerings are fetched, so unless pro is active it shows the
        // no-offerings message until the observer below calls updateUi again.
        updateUi()

        viewModel.getErrorMessage().observe(this, EventObserver { message ->
            findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).setTextColor(Color.RED)
            findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).setText(message)
        })

        viewModel.getOfferings().observe(this, EventObserver { offerings ->
            selectedOffering = offerings.current ?: offerings.all.values.firstOrNull()

            useNonRenewingOffering =
                RemoteConfigManager.getBoolean(
                    RemoteConfigManager.RemoteConfigKey.ANDROID_USE_NON_RENEWING_OFFERING
                )

            // Overrides the choice only when the flag is on and an offering named "non_renewing"
            // actually exists.
            if (useNonRenewingOffering) {
                offerings.get("non_renewing")?.let { offering ->
                    selectedOffering = offering
                }
            }

            updateUi()
        })

        // Purchase messages, purchase success and dismiss requests are handled by separate action
        // objects, all bound to this activity.
        viewModel.getPurchaseMessage().observe(this, EventObserver(UpSellErrorHandler(this)))
        viewModel.getPurchaseSuccess().observe(this, EventObserver(DisableSubscribeAction(this)))
        viewModel.getDismissRequest().observe(this, EventObserver(OnPurchaseGrantedAction(this)))

        // Fetching starts only after every observer is registered; results reach this screen
        // through the view model's streams.
        SubscriptionManager.fetchOfferings(OnOfferingsErrorAction(viewModel), OnOfferingsAction(viewModel))
        AnalyticsTracker.logEvent("Upsell:Show", null)
    }
}
