package com.syrerex.features.home.ui;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Bottom navigation listener bound to one HomeActivity.
 */
public final class HomeNavigationListener implements BottomNavigationView.a_2
{
    public final HomeActivity activity;

    public HomeNavigationListener(HomeActivity activity)
    {
        this.activity = activity;
    }

}
