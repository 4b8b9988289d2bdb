/*
 * Builds the fragments for a three-page pager; FragmentPagerAdapter calls getItem only when the
 * fragment manager holds no fragment for that position yet.
 */
package com.zenmenex.mfp.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenmenex.mfp.fragments.InfoFragment;
import com.zenmenex.mfp.fragments.PlayFragment;
import com.zenmenex.mfp.fragments.SettingsFragment;

/**
 * The three pages in the order of the bottom bar: play, info, settings.
 */
public class MainVPAdapter extends FragmentPagerAdapter {

    public MainVPAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1, even an out-of-range one, yields a settings page.
        switch (position) {
            case 0:
                return new PlayFragment();
            case 1:
                return new InfoFragment();
            default:
                return new SettingsFragment();
        }
    }

    @Override
    public int getCount() {
        // Must match the switch above: a larger count without new cases would add extra settings
        // pages.
        return 3;
    }
}
