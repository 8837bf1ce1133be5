/*
 * Supplies a ViewPager2 with fragments added ahead of time and keeps a matching list of tab
 * titles. addFragment appends to both lists, so one index links a fragment to its title.
 * getItemCount reports how many were added, and createFragment hands back the stored instance for
 * positions 0, 1 and 2.
 */
package com.eldetra.apps.tuner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStateAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();


    public TabPagerAdapter(FragmentActivity activity) {
        super(activity);
    }



    /**
     * Both lists grow together, so the fragment and title at one index belong together; add every
     * page before the pager asks for items.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = fragments.get(0);
                break;
            case 1:
                fragment = fragments.get(1);
                break;
            case 2:
                fragment = fragments.get(2);
                break;
        }
        return fragment;
    }
}
