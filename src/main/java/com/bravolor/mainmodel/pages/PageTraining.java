/*
 * Training page that offers four ready-made sets and a create-new action, each opened in a Manager
 * dialog. onCreateView wires the four set cards and the create button to onClick. onClick maps the
 * clicked view either to a Set subclass passed to openPlayer or to createNewSet, then logs a
 * tracking event. newInstance caches one instance in a static field until finish clears it.
 */
package com.bravolor.mainmodel.pages;

import android.os.Bundle;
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
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.training.Manager;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.model.R;

public class PageTraining extends FragmentConnection implements View.OnClickListener {

    private static Fragment fragment = null;
    ComponentBox hostActivity;

    public static Fragment newInstance() {
        if (fragment == null) {
            fragment = new PageTraining();
        }

        return fragment;
    }

    public static void finish() {
        fragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!isFragmentCreated()) {
            setFragmentCreated(true);
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.page_training_2, container, false);

        // Each card uses this fragment as its click listener; any other id reaching onClick does
        // nothing.
        view.findViewById(R.id.favorite_set_card_view).setOnClickListener(this);
        view.findViewById(R.id.bookmark_set_card_view).setOnClickListener(this);
        view.findViewById(R.id.history_set_card_view).setOnClickListener(this);
        view.findViewById(R.id.random_set_card_view).setOnClickListener(this);

        view.findViewById(R.id.create_new_set).setOnClickListener(this);

        hostActivity = (ComponentBox) getActivity();
        return view;
    }

    @Override
    public void onClick(View v) {

        // The event is tracked after the dialog call, and openPlayer swallows failures, so a click
        // is logged even when no dialog appears.
        if (v.getId() == R.id.favorite_set_card_view) {

            openPlayer(new Set.FavoriteSet());
            Helper.trackEvent("training", "open", "favorite_set");

        } else if (v.getId() == R.id.bookmark_set_card_view) {

            openPlayer(new Set.BookmarkSet());
            Helper.trackEvent("training", "open", "bookmark_set");

        } else if (v.getId() == R.id.history_set_card_view) {

            openPlayer(new Set.HistorySet());
            Helper.trackEvent("training", "open", "history_set");

        } else if (v.getId() == R.id.random_set_card_view) {

            openPlayer(new Set.RandomSet());
            Helper.trackEvent("training", "open", "random_set");

        } else if (v.getId() == R.id.create_new_set) {

            createNewSet();
            Helper.trackEvent("training", "open", "create_set");
        }
    }

    /**
     * Preview mode takes the chosen set. Any exception while building or showing the dialog is
     * ignored, which leaves the page as it was with no message to the user.
     */
    private void openPlayer(Set set) {

        try {

            Manager.newInstance(Manager.MODE_PREVIEW, set).show(getFragmentManager(), "set_manager");

        } catch (Exception ignored) { }
    }

    @Override
    public void customizeToolbar() {

        if ((hostActivity == null) || (hostActivity.getSupportActionBar() == null)) return;

        hostActivity.getSupportActionBar().setDisplayShowCustomEnabled(false);
        hostActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        hostActivity.setTitle(R.string.nav_training_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.training_options_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Passes every item of training_options_menu to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getFragmentId() {
        return Configuration.TRAINING_PAGE_ID;
    }

    /**
     * Create mode starts without a set and uses the same set_manager tag as preview, with the same
     * silent handling of failures.
     */
    private void createNewSet() {

        try {

            Manager.newInstance(Manager.MODE_CREATE_NEW).show(getFragmentManager(), "set_manager");

        } catch (Exception ignored) { }
    }
}
