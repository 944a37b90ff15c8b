package com.syrerex.features.home.ui;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Passes a tap on the already selected bottom navigation item to HomeActivity.reselectTab with its
 * id. While this listener is set, reselection is handled here instead of through the selection
 * listener.
 */
public final class HomeNavigationReselectListener implements BottomNavigationView.OnNavigationItemReselectedListener
{
    public final HomeActivity activity;

    public HomeNavigationReselectListener(HomeActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onNavigationItemReselected(android.view.MenuItem item)
    {
        this.activity.reselectTab(item.getItemId());
    }
}
