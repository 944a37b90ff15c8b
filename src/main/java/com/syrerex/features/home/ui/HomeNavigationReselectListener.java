package com.syrerex.features.home.ui;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Reselect listener for the bottom navigation, bound to one HomeActivity.
 */
public final class HomeNavigationReselectListener implements BottomNavigationView.b_2
{
    public final HomeActivity activity;

    public HomeNavigationReselectListener(HomeActivity activity)
    {
        this.activity = activity;
    }
}
