package com.syrerex.features.home.ui;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Routes bottom navigation selections to HomeActivity.selectTab with the menu item's id. It
 * returns true so that every selection is displayed as the selected item.
 */
public final class HomeNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener
{
    public final HomeActivity activity;

    public HomeNavigationListener(HomeActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onNavigationItemSelected(android.view.MenuItem item)
    {
        this.activity.selectTab(item.getItemId());
        return true;
    }

}
