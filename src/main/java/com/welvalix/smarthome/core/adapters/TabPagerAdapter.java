/*
 * Serves a fixed array of fragments to the pager by position. getCount is the array length, and
 * getItem hands back the instance already in the array rather than building a new one.
 */
package com.welvalix.smarthome.core.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welvalix.smarthome.core.fragments.BaseFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private BaseFragment[] fragments;

    public TabPagerAdapter(FragmentManager fm, BaseFragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments[i];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
