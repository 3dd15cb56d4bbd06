/*
 * Serves ViewPager pages from an ordered list of Tab entries, where a tab's index in the list is
 * its page position and it supplies that page's fragment and title. Tabs are matched by id alone
 * through equals and hashCode, which lets getPosition find a tab's index from a bare id, while
 * getPageId maps a position back to an id.
 */
package com.bravolor.mainmodel.components;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPageAdapter extends FragmentPagerAdapter {

    private List<Tab> mTabs = new ArrayList<>();

    public ViewPageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addTab(Tab tab) {
        mTabs.add(tab);
    }

    public void setTabs(List<ViewPageAdapter.Tab> tabs) {
        // The given list is kept as is, not copied, so later addTab calls append to the caller's
        // list and changes made through either reference show in the pager.
        mTabs = tabs;
    }

    public static class Tab {
        String title;
        Fragment fragment;
        public int id;
        public int orderId;

        public Tab(int id, Fragment fragment, String title) {
            this.id = id;
            this.title = title;
            this.fragment = fragment;
        }

        /**
         * Lookup key only: title and fragment stay null, so it is meant for equals-based searches,
         * not for display.
         */
        public Tab(int id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof Tab && id == ((Tab) o).id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    @Override
    public Fragment getItem(int position) {
        return mTabs.get(position).fragment;
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position).title;
    }

    public int getPosition(int id) {
        // Gives -1 when no tab has this id, since indexOf finds no equal Tab.
        return mTabs.indexOf(new Tab(id));
    }

    public int getPageId(int position) {
        // Out-of-range positions give -1 instead of throwing, e.g. position 3 with 3 tabs returns
        // -1.
        return (position >= 0 && position < getCount()) ? mTabs.get(position).id : -1;
    }
}
