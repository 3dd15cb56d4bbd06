/*
 * Shows the dictionary history as a paged, sortable RecyclerView list and keeps it in step with
 * the rest of the app. The first page is loaded in the background from onCreate, and its
 * completion step builds the adapter over the shared items list. Later pages are fetched on plain
 * threads when scrolling nears the end: loadMoreListItems fills pendingItems, then posts returnRes
 * to the main thread to merge them into items. The options menu turns history recording on or off,
 * changes the sort, reloads, clears by age or opens training. Selecting rows starts an action mode
 * for bookmark, delete, export, speech and favorite actions, and callbacks from other pages update
 * matching rows.
 */
package com.bravolor.mainmodel.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryAdapter;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.training.Manager;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

public class PageHistory extends FragmentConnection implements HistoryAdapter.Listener {
    View resultLayout, statusLayout;
    DatabaseHelper databaseHelper;
    HistoryAdapter adapter;
    RecyclerView recyclerView;
    ComponentBox componentBox;
    MenuItem renewMenuItem, clearItemsMenuItem, sortMenuItem, sortByDateMenuItem;
    /**
     * items is the list the adapter draws. pendingItems carries the latest page from the worker
     * thread to returnRes, which merges it into items on the main thread.
     */
    List<DictItem> items, pendingItems;
    Runnable returnRes, loadMoreListItems;
    /**
     * Cached single instance shared by newInstance and finish.
     */
    private static Fragment fragment = null;
    private ActionMode mActionMode;
    SwitchCompat historyStatusSwitch, statusSwitch;
    /**
     * offset is the row offset passed to getHistoryV2. It grows by 100 for each scroll-triggered
     * load and drops back to 0 in renew and updateList. sortOrder holds one of the Configuration
     * SORT_BY_* values.
     */
    int offset, sortOrder;
    /**
     * Gates scroll loading. It is cleared when a load thread starts and set again only by a
     * non-empty fetched page, so after an empty page scrolling starts no more loads until a renew
     * or resort brings rows back.
     */
    boolean canLoadMore;

    /**
     * Returns the same instance on every call until finish clears the cache.
     */
    public static Fragment newInstance() {
        if (fragment == null)
            fragment = new PageHistory();
        return fragment;
    }

    /**
     * Drops the cached page, so the next newInstance builds a fresh one with fresh state.
     */
    public static void finish() {
        fragment = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs once per instance, so a later onCreate on the cached page keeps its list,
        // adapter, sort and paging state instead of reloading.
        if (!isFragmentCreated()) {
            setFragmentCreated(true);
            componentBox = (ComponentBox) getActivity();
            setHasOptionsMenu(true);
            sortOrder = Configuration.SORT_BY_DATE_DESC;
            offset = 0;
            canLoadMore = true;
            databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
            loadMoreListItems = new Runnable() {
                @Override
                public void run() {
                    pendingItems = new ArrayList<>();
                    // Runs on the worker thread started from onScrolled, renew or updateList,
                    // using whatever offset and sortOrder hold when it runs.
                    pendingItems = databaseHelper.getHistoryV2(sortOrder, offset);
                    // The main looper, not the activity: the page may be detached by now.
                    new Handler(Looper.getMainLooper()).post(returnRes);
                }
            };
            returnRes = new Runnable() {
                @Override
                public void run() {
                    // A null or empty page leaves canLoadMore false, which stops further scroll
                    // loads.
                    if (pendingItems != null && pendingItems.size() > 0) {
                        // Walks backwards so that removing index i never shifts entries not yet
                        // checked. Rows already in items, by equals, are dropped, for example a
                        // row repeated because the data shifted between two fetches.
                        for (int i = pendingItems.size() - 1; i >= 0; i--)
                            if (items.contains(pendingItems.get(i)))
                                pendingItems.remove(i);
                        if (pendingItems.size() > 0) {
                            items.addAll(pendingItems);
                            adapter.notifyDataSetChanged();
                        }
                        // Loading is re-armed even when every fetched row was a repeat and nothing
                        // was added.
                        canLoadMore = true;
                    }
                    // Runs on every post, so the empty-state view and the clear menu item also
                    // track pages that add nothing.
                    updateResultLayout(items.size());
                }
            };
            // Initial load: the background step reads the first page straight into items, then the
            // completion step on the UI side builds the adapter.
            new GetItemsAsysn() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return loadHistory((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    showHistory((String) result);
                }

                protected String loadHistory(String... params) {
                    // items is assigned here directly. The null string returned only passes
                    // through to showHistory, which ignores its value.
                    items = databaseHelper.getHistoryV2(sortOrder, offset);
                    return null;
                }

                protected void showHistory(String result) {
                    super.onPostExecute(result);
                    // The database helper's error listener is called after every initial load,
                    // whether or not rows came back.
                    databaseHelper.databaseErrorListener.onShowErrorMessage();
                    // With no context the page is detached, so no adapter is built and the list
                    // stays empty until a reload.
                    if (items != null && getContext() != null) {
                        adapter = new HistoryAdapter(getContext(), PageHistory.this, items);
                        // The load can finish before onCreateView has run. In that case
                        // onCreateView attaches the adapter itself at the adapter != null check.
                        if (recyclerView != null)
                            recyclerView.setAdapter(adapter);
                        updateResultLayout(items.size());
                    }
                }
            }.execute(new String[]{""});
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_history_v2, container, false);
        recyclerView = view.findViewById(R.id.list_history_list);
        resultLayout = view.findViewById(R.id.result_layout);
        statusLayout = view.findViewById(R.id.status_layout);
        statusSwitch = view.findViewById(R.id.status_layout_switch);
        ((ImageView) view.findViewById(R.id.result_image_view)).setColorFilter(Configuration.getPrimaryColor(getActivity()));
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        if (adapter != null)
            recyclerView.setAdapter(adapter);
        // This is the same LinearLayoutManager set just above, read back so that the listener can
        // query item positions.
        final LinearLayoutManager scrollLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int itemCount = scrollLayoutManager.getItemCount();
                int lastPosition = scrollLayoutManager.findLastVisibleItemPosition();
                // Loads when fewer than 100 rows remain below the last visible one. With 100 rows
                // loaded and row 5 the last visible, 100 - 5 = 95 < 100, so the next page is
                // requested at offset 100.
                if (canLoadMore && (itemCount - lastPosition < 100)) {
                    offset += 100;
                    new Thread(null, loadMoreListItems).start();
                    // Both this flag and onScrolled run on the main thread, so further scroll
                    // events see false until returnRes runs.
                    canLoadMore = false;
                }
            }
        });
        // items is still null while the initial load is running, which counts as an empty list
        // here.
        updateResultLayout(items == null ? 0 : items.size());
        // When recording is off, a banner with its own switch is shown. Checking it sets the menu
        // switch, whose listener then calls enable.
        if (!Configuration.getHistoryStatus(getActivity())) {
            // The listener is removed before setChecked so that this programmatic change does not
            // forward to the menu switch.
            statusSwitch.setOnCheckedChangeListener(null);
            statusSwitch.setChecked(false);
            statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (historyStatusSwitch != null) {
                        historyStatusSwitch.setChecked(isChecked);
                    }
                }
            });
            statusLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void customizeToolbar() {
        if (componentBox != null && componentBox.getSupportActionBar() != null) {
            componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
            componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);
            componentBox.setTitle(R.string.nav_history_title);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other pages before inflating this page's menu.
        menu.clear();
        inflater.inflate(R.menu.history_options_menu, menu);
        sortByDateMenuItem = menu.findItem(R.id.menu_history_sort_by_date_desc);
        historyStatusSwitch = (SwitchCompat) menu.findItem(R.id.menu_history_status).getActionView().findViewById(R.id.history_status);
        renewMenuItem = menu.findItem(R.id.menu_history_renew);
        sortMenuItem = menu.findItem(R.id.menu_history_sort);
        clearItemsMenuItem = menu.findItem(R.id.menu_history_clear_items);
        MenuItem trainingItem = menu.findItem(R.id.menu_history_training);
        trainingItem.setVisible(Configuration.getPageVisibility(getContext(), Configuration.TRAINING_PAGE_ID));
        // Renew, sort and clear are usable only while history recording is on.
        renewMenuItem.setEnabled(Configuration.getHistoryStatus(getActivity()));
        sortMenuItem.setEnabled(Configuration.getHistoryStatus(getActivity()));
        clearItemsMenuItem.setEnabled(Configuration.getHistoryStatus(getActivity()));
        // Detached first so that restoring the stored state does not fire enable or disable;
        // enable would reload the list.
        historyStatusSwitch.setOnCheckedChangeListener(null);
        historyStatusSwitch.setChecked(Configuration.getHistoryStatus(getActivity()));
        historyStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    enable();
                else
                    disable();
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void openTraining() {
        // Any exception from building or showing the training dialog is ignored, so the menu
        // action then does nothing.
        try {
            Manager.newInstance(Manager.MODE_PREVIEW, new Set.HistorySet()).show(getFragmentManager(), "set_manager");
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns recording off: disables the menu actions, shows the banner with its switch unchecked
     * and wired back to the menu switch, and stores false. The loaded rows stay on screen.
     */
    private void disable() {
        if (renewMenuItem != null)
            renewMenuItem.setEnabled(false);
        if (sortMenuItem != null)
            sortMenuItem.setEnabled(false);
        if (clearItemsMenuItem != null)
            clearItemsMenuItem.setEnabled(false);
        statusSwitch.setOnCheckedChangeListener(null);
        statusSwitch.setChecked(false);
        statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (historyStatusSwitch != null) {
                    historyStatusSwitch.setChecked(isChecked);
                }
            }
        });
        statusLayout.setVisibility(View.VISIBLE);
        Configuration.setHistoryStatus(getContext(), false);
    }

    /**
     * Turns recording on: re-enables the menu actions, hides the banner, stores true and reloads
     * the list from the start through renew.
     */
    private void enable() {
        if (renewMenuItem != null)
            renewMenuItem.setEnabled(true);
        if (sortMenuItem != null)
            sortMenuItem.setEnabled(true);
        if (clearItemsMenuItem != null)
            clearItemsMenuItem.setEnabled(true);
        statusLayout.setVisibility(View.GONE);
        Configuration.setHistoryStatus(getContext(), true);
        renew();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item in the sort group becomes the checked one. Ids not matched below fall back to
        // newest-first by date. updateList then reloads from offset 0 with the new order.
        if (item.getGroupId() == R.id.history_sort_group) {
            item.setChecked(true);
            if (item.getItemId() == R.id.menu_history_sort_by_date_asc)
                sortOrder = Configuration.SORT_BY_DATE_ASC;
            else if (item.getItemId() == R.id.menu_history_sort_by_count_asc)
                sortOrder = Configuration.SORT_BY_COUNT_ASC;
            else if (item.getItemId() == R.id.menu_history_sort_by_count_desc)
                sortOrder = Configuration.SORT_BY_COUNT_DESC;
            else
                sortOrder = Configuration.SORT_BY_DATE_DESC;
            updateList();
        } else if (item.getItemId() == R.id.menu_history_renew) {
            renew();
        } else if (item.getItemId() == R.id.menu_history_clear_items_hour) {
            remove(CLEAR_TYPE.HOUR);
        } else if (item.getItemId() == R.id.menu_history_clear_items_day) {
            remove(CLEAR_TYPE.DAY);
        } else if (item.getItemId() == R.id.menu_history_clear_items_week) {
            remove(CLEAR_TYPE.WEEK);
        } else if (item.getItemId() == R.id.menu_history_clear_items_month) {
            remove(CLEAR_TYPE.MONTH);
        } else if (item.getItemId() == R.id.menu_history_clear_items_all) {
            remove(CLEAR_TYPE.ALL);
        } else if (item.getItemId() == R.id.menu_history_training) {
            openTraining();
        }
        // Every item is also passed to the superclass, whichever branch handled it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation first. After confirmation it clears either everything or entries past
     * a cutoff given in seconds.
     */
    private void remove(final CLEAR_TYPE type) {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0,
                getContext(), true, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long result;
                        int time;
                        if (type == CLEAR_TYPE.ALL) {
                            result = databaseHelper.clearHistory();
                        } else {
                            if (type == CLEAR_TYPE.DAY) {
                                // The cutoff is now minus the span, in whole seconds. For example,
                                // now = 100,000,000 ms gives 100,000,000 - 86,400,000 = 13,600,000
                                // ms, so time = 13,600. A week is 7 days and a month is 30 days
                                // (2,592,000,000 ms).
                                long d = System.currentTimeMillis() - (3600000L * 24L);
                                time = (int) (d / 1000L);
                            } else if (type == CLEAR_TYPE.WEEK) {
                                long d = System.currentTimeMillis() - (604800000L);
                                time = (int) (d / 1000L);
                            } else if (type == CLEAR_TYPE.MONTH) {
                                long d = System.currentTimeMillis() - (2592000000L);
                                time = (int) (d / 1000L);
                            } else {//hour
                                long d = System.currentTimeMillis() - (3600000L);
                                time = (int) (d / 1000L);
                            }
                            result = databaseHelper.clearHistory(time);
                        }
                        // The list reloads and the message shows only when the helper reports a
                        // positive result. Otherwise nothing visible happens.
                        if (result > 0) {
                            Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
                            renew();
                        }
                    }
                });
    }

    @Override
    public int getFragmentId() {
        return Configuration.HISTORY_PAGE_ID;
    }

    @Override
    public void onDictItemClick(int position) {
        // Guards clicks that arrive for a position no longer in the list, such as after rows were
        // removed.
        if (items != null && position < items.size() && items.get(position) != null)
            componentBox.showDescription(items.get(position).id, getFragmentId());
    }

    /**
     * Deletes one entry by id and returns the helper's result, which callers compare with 0.
     */
    @Override
    public long onDeleteHistoryItems(int itemId, boolean updateAdapter) {
        long result = databaseHelper.deleteHistoryItems(itemId);
        if (result > 0) {
            // Only when asked, and only while action mode is active with this id among the
            // selected ids, is the id dropped from the selection. The action mode title is then
            // refreshed, or the mode ends if nothing is left.
            if (updateAdapter && mActionMode != null && adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0 && adapter.getSelectedIds().get(itemId)) {
                adapter.getSelectedIds().delete(itemId);
                updateActionMode();
            }
            Helper.trackEvent("History", "delete", "");
        }
        return result;
    }

    @Override
    public void updateResultLayout(int itemCount) {
        // The empty-state view is shown at zero rows. Otherwise it is made INVISIBLE, which keeps
        // its layout space.
        if (resultLayout != null)
            resultLayout.setVisibility(itemCount == 0 ? View.VISIBLE : View.INVISIBLE);
        if (clearItemsMenuItem != null) {
            // The clear action follows the row count alone, so a non-empty list enables it again.
            clearItemsMenuItem.setEnabled(itemCount != 0);
        }
    }

    @Override
    public void onCheckBoxClicked(HistoryAdapter.DictItemHolder holder) {
        // Checkbox clicks change the selection only while action mode is already active. A
        // selection is first started through onListItemSelect.
        if (mActionMode != null)
            onListItemSelect(holder);
    }

    @Override
    public void onListItemSelect(HistoryAdapter.DictItemHolder holder) {
        // Toggling then reading the count decides the mode. The first selected row starts action
        // mode and redraws every row; deselecting the last row ends it.
        adapter.toggleSelectionItem(holder);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            adapter.notifyDataSetChanged();
        } else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();
        // The action mode title shows the number of selected rows.
        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
    }

    /**
     * Like onListItemSelect but without toggling: it only refreshes the title or ends the mode
     * after the selection was changed elsewhere.
     */
    private void updateActionMode() {
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && mActionMode != null)
            // there are some selected items, update the title
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate menu
            mode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);
            // Actions for features turned off in Configuration are hidden rather than disabled.
            if (!Configuration.isTtsSupport(getActivity()))
                menu.findItem(R.id.action_mode_tts).setVisible(false);
            if (!Configuration.getPageVisibility(getContext(), Configuration.FAVORITE_PAGE_ID))
                menu.findItem(R.id.action_mode_favorite).setVisible(false);
            if (!Configuration.getPageVisibility(getContext(), Configuration.BOOKMARK_PAGE_ID))
                menu.findItem(R.id.action_mode_bookmark).setVisible(false);
            if (!Configuration.isExportSupport(getActivity()))
                menu.findItem(R.id.action_mode_export).setVisible(false);
            // Tells the host activity that action mode is on, so it can resize the description
            // view.
            componentBox.setEnableActionMode(true);
            componentBox.descriptionViewUpdateSize();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_mode_bookmark)
                addItemsToBookmark();
            else if (itemId == R.id.action_mode_delete)
                removeSelections();
            else if (itemId == R.id.action_mode_export)
                exportItems();
            else if (itemId == R.id.action_mode_tts)
                showTextToSpeechDialog();
            else if (item.getItemId() == R.id.action_mode_favorite) {
                addFavoriteItems();
            }
            // Every action click is reported as handled, including ids matched by no branch.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (componentBox != null) {
                componentBox.setEnableActionMode(false);
                componentBox.descriptionViewUpdateSize();
            }
            // Clears the adapter's selection and nulls mActionMode, so the next selection starts a
            // new action mode.
            adapter.removeSelection();
            if (mActionMode != null)
                mActionMode = null;
        }
    }

    private void addFavoriteItems() {
        if (adapter == null || adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0)
            return;
        int size = adapter.getSelectedIds().size();
        for (int i = 0; i < size; i++) {
            // Walks the selected ids from the last key to the first, loading each entry from the
            // database.
            int itemId = adapter.getSelectedIds().keyAt(size - 1 - i);
            DictItem dictItem = databaseHelper.getItem(itemId, false, false);
            if (dictItem != null) {
                int res = databaseHelper.updateFavorite(dictItem.id, true);
                // The row is marked and the host told only when the helper returns FAV_UPDATE. The
                // success message below is shown however many were updated.
                if (res == DatabaseHelper.FAV_UPDATE) {
                    dictItem.favorite = 1;
                    componentBox.addFavorite(getFragmentId(), dictItem);
                }
            }
        }
        // Relies on action mode being active, which holds when this runs from an action item
        // click.
        mActionMode.finish();
        adapter.notifyDataSetChanged();
        Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
    }

    private void showTextToSpeechDialog() {
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) {
        } else {
            int size = adapter.getSelectedIds().size();
            int[] ids = new int[size];
            // Ids are copied in the selection's key order.
            for (int i = 0; i < size; i++)
                ids[i] = adapter.getSelectedIds().keyAt(i);
            if (ids.length > 0) {
                DialogTextToSpeech dialogTextToSpeech = DialogTextToSpeech.newInstance(ids);
                if (getActivity() != null && !getActivity().isFinishing())
                    try {
                        dialogTextToSpeech.show(getFragmentManager(), "tts_dialog");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                // The event is tracked even when the dialog was not shown because the activity was
                // finishing.
                Helper.trackEvent("TTS Player", "Show", "PageHistory");
            }
        }
    }

    private void exportItems() {
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) {
        } else {
            int size = adapter.getSelectedIds().size();
            int[] ids = new int[size];
            for (int i = 0; i < size; i++)
                ids[i] = adapter.getSelectedIds().keyAt(i);
            DialogExport dialogExport = DialogExport.newInstance(ids);
            if (getActivity() != null && !getActivity().isFinishing())
                try {
                    dialogExport.show(getFragmentManager(), "export_dialog");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            // As with speech, the export event is tracked even when the dialog was skipped.
            Helper.trackEvent("Export", "Show", "PageHistory");
        }
    }

    private void addItemsToBookmark() {
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) {

        } else {
            int size = adapter.getSelectedIds().size();
            int[] ids = new int[size];
            for (int i = 0; i < size; i++)
                ids[i] = adapter.getSelectedIds().keyAt(size - 1 - i);
            BookmarkManager bookmarkManager = BookmarkManager.newInstance(ids, BookmarkManager.ACTION_TYPE.ADD_ITEMS);
            bookmarkManager.setListener(new BookmarkManager.Listener() {
                @Override
                public void onAcceptedEvent() {
                    if (adapter != null) {
                        adapter.removeSelection();
                    }
                    finishActionMode();
                    Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
                }
            });
            if (getActivity() != null && !getActivity().isFinishing())
                try {
                    bookmarkManager.show(getFragmentManager(), "bookmark_dialog");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
        }
    }

    private void removeSelections() {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), false, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after confirmation. Deletes each selected id and removes
                        // matching rows, then refreshes the list once.
                        if (adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) {
                            for (int i = 0; i < adapter.getSelectedIds().size(); i++) {
                                int itemId = adapter.getSelectedIds().keyAt(i);
                                // updateAdapter is false so that the selection being walked by
                                // index is not changed during the loop.
                                if (onDeleteHistoryItems(itemId, false) > 0) {
                                    // Removes the stored row equal to a HistoryItem built from the
                                    // id.
                                    items.remove(new HistoryItem(itemId));
                                }
                            }
                            adapter.notifyDataSetChanged();
                            updateResultLayout(items.size());
                        }
                        finishActionMode();
                        // The success message is shown even when nothing was selected or deleted.
                        Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
                    }
                });
    }

    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            // Nulled here as well as in onDestroyActionMode, so a second call does nothing.
            mActionMode = null;
        }
    }

    @Override
    public void updateViews() {
        if (adapter != null) {
            adapter.updateStyle();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void clearHistory(int fragmentId) {
        // Each of these callbacks ignores events sent with this page's own id, since this page has
        // already made the change.
        if (fragmentId != getFragmentId()) {
            if (items != null) {
                // Only the in-memory list is emptied. offset and sortOrder keep their values.
                items.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            updateResultLayout(0);
        }
    }

    @Override
    public void clearNotes(int fragmentId) {
        if (fragmentId != getFragmentId()) {
            if (items != null && adapter != null)
                for (int i = 0; i < items.size(); i++) {
                    DictItem dictItem = items.get(i);
                    // Only rows that had a note are changed and redrawn.
                    if (dictItem.hasNote) {
                        dictItem.hasNote = false;
                        adapter.notifyItemChanged(i);
                    }
                }
        }
    }

    @Override
    public void noteAdded(int fragmentId, NoteItem noteItem) {
        if (getFragmentId() != fragmentId && noteItem != null && items != null && adapter != null) {
            // A DictItem built from the note's item id serves as the key for indexOf, which
            // matches rows by equals.
            DictItem dictItem = new DictItem(noteItem.getItemId());
            int position = items.indexOf(dictItem);
            if (position > -1) {
                items.get(position).hasNote = true;
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void noteDeleted(int fragmentId, NoteItem noteItem) {
        if (getFragmentId() != fragmentId && noteItem != null && items != null && adapter != null) {
            DictItem dictItem = new DictItem(noteItem.getItemId());
            int position = items.indexOf(dictItem);
            if (position > -1) {
                items.get(position).hasNote = false;
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void itemDescriptionEdited(int fragmentId, DictItem dictItem) {
        if (getFragmentId() != fragmentId && dictItem != null && items != null && adapter != null) {
            int position = items.indexOf(dictItem);
            if (position > -1) {
                // Marks the row as edited and redraws only that row.
                items.get(position).isEdited = true;
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void itemDescriptionRestored(int fragmentId, DictItem dictItem) {
        if (getFragmentId() != fragmentId && dictItem != null && items != null && adapter != null) {
            int position = items.indexOf(dictItem);
            if (position > -1) {
                // A restored description clears the edited flag.
                items.get(position).isEdited = false;
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void itemDescriptionUpdated(int fragmentId, DictItem dictItem) {
        if (getFragmentId() != fragmentId && dictItem != null && items != null && adapter != null) {
            int position = items.indexOf(dictItem);
            if (position > -1) {
                // An updated description sets the same flag as an edit.
                items.get(position).isEdited = true;
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void itemDeleted(int fragmentId, int itemId) {
        if (getFragmentId() != fragmentId && items != null && adapter != null) {
            // A bare DictItem carrying only the id is the lookup key for indexOf.
            DictItem dictItem = new DictItem();
            dictItem.id = itemId;
            int position = items.indexOf(dictItem);
            if (position > -1) {
                items.remove(position);
                adapter.notifyItemRemoved(position);
                // Rows after the removed one are rebound so that their positions stay correct.
                adapter.notifyItemRangeChanged(position, items.size());
                updateResultLayout(items.size());
            }
        }
    }

    /**
     * Age ranges offered by the clear menu. ALL ignores time.
     */
    private enum CLEAR_TYPE {
        HOUR, DAY, WEEK, MONTH, ALL
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any open action mode so that it does not outlive the page.
        finishActionMode();
    }

    /**
     * Reloads from the first page and resets the sort to newest-first by date. It needs the
     * options menu and the view to exist, because it uses sortByDateMenuItem and recyclerView
     * directly.
     */
    private void renew() {
        if (items != null)
            items.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // Clears pendingItems here so stale rows cannot be merged, though a load already running
        // can still post its page afterwards.
        if (pendingItems != null)
            pendingItems.clear();
        sortByDateMenuItem.setChecked(true);
        recyclerView.scrollToPosition(0);
        offset = 0;
        sortOrder = Configuration.SORT_BY_DATE_DESC;
        new Thread(null, loadMoreListItems).start();
    }

    /**
     * Same reload as renew but keeps the chosen sortOrder and leaves the menu check alone.
     */
    private void updateList() {
        if (items != null)
            items.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (pendingItems != null)
            pendingItems.clear();
        offset = 0;
        recyclerView.scrollToPosition(0);
        new Thread(null, loadMoreListItems).start();
    }

    @Override
    public void addHistoryItem(int fragmentId, HistoryItem historyItem) {
        if (getFragmentId() != fragmentId && adapter != null && items != null && historyItem != null) {
            // Uses equals to find an existing row for the same entry.
            int position = items.indexOf(historyItem);
            if (position > -1) {// history item is already available in the list
                HistoryItem mHistoryItem = (HistoryItem) items.get(position);
                // An existing row has its view count raised and its date replaced, then moves to
                // the top. A new entry is inserted at the top. In both cases the list is shown
                // newest-first whatever sort is chosen.
                mHistoryItem.viewCount++;
                mHistoryItem.createdDate = historyItem.createdDate;
                items.remove(position);
                items.add(0, mHistoryItem);
            } else {
                items.add(0, historyItem);
            }
            adapter.notifyDataSetChanged();
            updateResultLayout(items.size());
        }
    }
}
