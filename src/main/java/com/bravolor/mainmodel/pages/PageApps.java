/*
 * Shows a list of promoted apps in one cached fragment. onCreate takes the items from the AppAds
 * instance once and wraps them in an AppsAdapter. onCreateView binds that adapter to a
 * RecyclerView and shows or hides an empty-result panel. The toolbar refresh starts an AppAds
 * update, and appAdsUpdateFinished takes its outcome: it either refills the same list the adapter
 * holds or picks a toast message. Tapping an item launches the installed app, opens its store
 * page, or follows its own link.
 */
package com.bravolor.mainmodel.pages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.mainmodel.appads.AppItem;
import com.bravolor.mainmodel.helper.AppsAdapter;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import java.util.List;

public class PageApps extends FragmentConnection implements View.OnClickListener, AppsAdapter.Listener {

    /**
     * Holds the one instance that newInstance returns, so repeated calls give back the same
     * fragment with its adapter and list until finish sets this to null.
     */
    private static Fragment fragment = null;
    ComponentBox hostActivity;

    LinearLayout resultPanel;
    RecyclerView appList;
    AppsAdapter adapter;
    List<AppItem> appItems;

    AppAds appAds;

    public static Fragment newInstance() {
        if (fragment == null) {
            fragment = new PageApps();
        }

        return fragment;
    }

    public static void finish() {
        fragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The setup runs only while the created flag is unset, so a reused cached instance keeps
        // its existing adapter and list instead of replacing them.
        if (!isFragmentCreated()) {
            setFragmentCreated(true);
            setHasOptionsMenu(true);

            appAds = AppAds.getInstance(getActivity());
            appItems = appAds.getAppsForList();

            adapter = new AppsAdapter(getActivity(), appItems);
            adapter.setListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.page_apps_v2, container, false);
        resultPanel = (LinearLayout) view.findViewById(R.id.app_result);

        // The host must be a ComponentBox or this cast throws ClassCastException; customizeToolbar
        // relies on this field.
        hostActivity = (ComponentBox) getActivity();

        appList = (RecyclerView) view.findViewById(R.id.list_app);

        ((ImageView) view.findViewById(R.id.lightbulb)).setColorFilter(Configuration.getPrimaryColor(getActivity()));
        ((ImageView) view.findViewById(R.id.result_image_view)).setColorFilter(Configuration.getPrimaryColor(getActivity()));
        view.findViewById(R.id.submit).setOnClickListener(this);

        // Turning off nested scrolling stops the list from scrolling on its own inside the
        // enclosing layout. Fixed size tells RecyclerView that adapter changes do not change its
        // own size.
        appList.setNestedScrollingEnabled(false);
        appList.setHasFixedSize(true);

        LinearLayoutManager appListMng = new LinearLayoutManager(getActivity());
        appList.setLayoutManager(appListMng);

        appList.setAdapter(adapter);

        if (appItems != null)
            updateResultPanel(appItems.size());

        return view;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.submit) {
            Helper.submitIdea(getContext());
            Helper.trackEvent("Apps", "submit_idea", "");
        }
    }

    @Override
    public void customizeToolbar() {

        if ((hostActivity) == null || (hostActivity.getSupportActionBar() == null)) return;

        hostActivity.getSupportActionBar().setDisplayShowCustomEnabled(false);
        hostActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        hostActivity.setTitle(R.string.nav_apps_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first removes any items already in the menu, so only this page's entries show.
        menu.clear();
        inflater.inflate(R.menu.apps_options_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_apps_renew) {
            updateAppList();
            Helper.trackEvent("Apps", "Refresh", "");
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateAppList() {

        // isRunning keeps a second update from starting while one is in progress; the user gets a
        // toast in either case.
        if (!appAds.isRunning) {
            Toast.makeText(getActivity(), R.string.process_started, Toast.LENGTH_SHORT).show();
            appAds.initializeAndUpdate(true);
        } else {
            Toast.makeText(getActivity(), R.string.process_already_running, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void appAdsUpdateFinished(int fragmentId, AppAds.AppAdsResult appAdsResult) {

        // Returns early when the fragment is detached, since every branch below needs the activity
        // or its resources.
        if (getActivity() == null || getActivity().getResources() == null) return;

        String dialogMessage = null;

        // Each failure outcome only picks a message. SUCCESS sets none, so a successful refresh
        // shows no toast, and any other result value leaves both the list and the toast alone.
        if (appAdsResult.result == AppAds.AppAdsResultEnum.NO_INTERNET) {

            dialogMessage = getActivity().getResources().getString(R.string.no_internet_connection);

        } else if (appAdsResult.result == AppAds.AppAdsResultEnum.NO_NEW_APPS) {

            dialogMessage = getActivity().getResources().getString(R.string.no_new_apps);
        } else if (appAdsResult.result == AppAds.AppAdsResultEnum.ERROR) {

            dialogMessage = getActivity().getResources().getString(R.string.error_occurs);
        } else if (appAdsResult.result == AppAds.AppAdsResultEnum.SUCCESS) {

            List<AppItem> list = appAds.getAppsForList();

            if (list != null) {

                // The list is refilled in place rather than replaced, because the adapter was
                // built on this same list object in onCreate. notifyDataSetChanged then redraws
                // the rows, and the panel follows the new count.
                appItems.clear();
                appItems.addAll(list);

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                updateResultPanel(appItems.size());
            }
        }

        ComponentBox main = (ComponentBox) getActivity();

        // A toast needs a message, a visible activity, and either this page on screen or a result
        // that asks for one. For example, NO_NEW_APPS while another page is current and showToast
        // is false shows nothing.
        if ((dialogMessage != null) && (main != null) && main.isActivityVisible() &&
                ((main.getCurrentPageId() == getFragmentId()) || appAdsResult.showToast) && getActivity() != null) {

            final String message = dialogMessage;
            // runOnUiThread runs the toast at once when already on the UI thread, and otherwise
            // posts it there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void appAdsUpdateStarted(int fragmentId) {
    }

    @Override
    public int getFragmentId() {
        // appAdsUpdateFinished compares this value with the host's current page id.
        return Configuration.APPS_PAGE_ID;
    }

    @Override
    public void updateViews() {

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onAppItemClick(AppItem item) {

        if ((item == null) || (getActivity() == null)) return;

        // An empty url means the item is reached through its package id; a non-empty url is opened
        // as a plain link instead.
        if (item.url.isEmpty()) {

            String link = "market://details?id=" + item.packageId;
            String linkWeb = "https://play.google.com/store/apps/details?id=" + item.packageId;

            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(item.packageId);

            // Launch the app if installed, otherwise open its store page (market first, web as fallback)
            if (launchIntent != null) {

                Helper.trackEvent("Apps", "Launch", item.packageId);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                getActivity().startActivity(launchIntent);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    Helper.trackEvent("Apps", "Open", item.packageId);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkWeb)));
                    Helper.trackEvent("Apps", "OpenWeb", item.packageId);
                }
            }

        } else {
            Helper.trackEvent("Apps", "Open", "Link: " + item.url);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
        }
    }

    public void updateResultPanel(int appCount) {

        // The panel is shown only when the list is empty
        if (resultPanel != null) {
            // INVISIBLE keeps the panel's space in the layout. For example, an appCount of 0 gives
            // VISIBLE and 3 gives INVISIBLE.
            resultPanel.setVisibility(appCount > 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
