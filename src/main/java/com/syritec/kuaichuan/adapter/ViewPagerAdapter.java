/*
 * Supplies a ViewPager with a fixed list of fragments and their tab titles, matched by position.
 */
package com.syritec.kuaichuan.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 带标题的页面适配器。页面离开时收到 setUserVisibleHint(false)（默认行为）。
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;
    private final String[] titles;

    @SuppressWarnings("deprecation")
    public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
        // The one-argument super constructor is deprecated, hence the warning suppression on this
        // constructor.
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles needs at least as many entries as fragments, since getCount is based on the
        // fragment list.
        return titles[position];
    }
}
