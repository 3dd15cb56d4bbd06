/*
 * Home page fragment that inflates a fixed layout, sets the toolbar title and installs its own
 * options menu, with no click handling or data of its own. newInstance caches a single instance in
 * a static field until finish clears it.
 */
package com.bravolor.mainmodel.pages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.model.R;

public class PageHome extends FragmentConnection {

    private static Fragment fragment = null;
    ComponentBox hostActivity;

    public static Fragment newInstance() {
        if (fragment == null) {
            fragment = new PageHome();
        }

        return fragment;
    }

    public static void finish() {
        fragment = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Options-menu registration happens only on the first onCreate of this instance, while the
        // created flag is unset.
        if (!isFragmentCreated()) {
                setFragmentCreated(true);
                setHasOptionsMenu(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.page_home, container, false);

        hostActivity = (ComponentBox) getActivity();

        return view;
    }

    @Override
    public void customizeToolbar() {

        // Returns without change when onCreateView has not yet stored the host, or when the host
        // has no support action bar.
        if ((hostActivity == null) || (hostActivity.getSupportActionBar() == null)) return;

        hostActivity.getSupportActionBar().setDisplayShowCustomEnabled(false);
        hostActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        hostActivity.setTitle(R.string.nav_home_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.home_options_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Adds no handling of its own, so every item from home_options_menu goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getFragmentId() {
        return Configuration.ID_HOME_PAGE_ID;
    }
}
