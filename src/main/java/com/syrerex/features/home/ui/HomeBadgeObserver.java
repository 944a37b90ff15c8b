/*
 * Keeps the My Content tab's badge on the bottom navigation in step with observed home state. Only
 * MyContentBadge states are acted on; null and all other states are ignored. A positive count
 * shows the badge with that number in the primary color, raised by a 4 dp vertical offset. A count
 * of zero or below hides the badge.
 */
package com.syrerex.features.home.ui;

import androidx.lifecycle.Observer;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syrerex.application.state.State;
import com.syrerex.editorphotoscamera.R;

public final class HomeBadgeObserver implements Observer<Object>
{
    public final HomeActivity activity;

    @Override
    public final void onChanged(Object value)
    {
        HomeActivity activity = this.activity;
        // Unchecked cast: a non-null value that is not a State throws ClassCastException here.
        State state = (State) value;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
        if (state != null) {
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(state, "state");
            if (state instanceof HomeViewModel.MyContentBadge) {
                BottomNavigationView bottomNavigation = (BottomNavigationView) activity.findViewById(R.id.home_bottom_navigation);
                int myContentMenuItemId = R.id.tab_my_content;
                // getOrCreateBadge returns the tab's existing badge once one exists, so repeated
                // updates restyle one badge rather than stacking new ones.
                com.google.android.material.badge.BadgeDrawable badge = bottomNavigation.getOrCreateBadge(myContentMenuItemId);
                HomeViewModel.MyContentBadge myContentBadge = (HomeViewModel.MyContentBadge) state;
                // Example: a value of 3 shows the badge reading 3, while 0 takes the else branch
                // and hides it.
                if (myContentBadge.getValue() > 0) {
                    badge.setBackgroundColor(androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimary));
                    badge.setVerticalOffset(app.imageutil.ImageUtilsKt.dpToPx(4));
                    badge.setNumber(myContentBadge.getValue());
                    badge.setVisible(true, false);
                }
                else {
                    // The badge is hidden rather than removed, so the next positive value simply
                    // restyles and shows it again.
                    badge.setVisible(false, false);
                }
            }
        }
    }

    public HomeBadgeObserver(HomeActivity activity)
    {
        this.activity = activity;
    }
}
