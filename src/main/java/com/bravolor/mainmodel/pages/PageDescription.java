/*
 * Shows one dictionary entry in a panel and keeps it in step with the rest of the app. onCreate
 * reads the entry id from the arguments, may write a history row and resets text-to-speech.
 * onCreateView loads the entry and its note, wires the toolbar, note, category and ad views, and
 * renders the stored body on a background thread. The body goes through decompression or direct
 * reading, DSL conversion, HTML parsing and clickable spans. User actions and FragmentConnection
 * broadcasts change dictItem and noteItem and then refresh the toolbar items through
 * toolbarAdapter. A reload detaches and reattaches the fragment so onCreateView runs again with
 * spannableDescription cleared.
 */
package com.bravolor.mainmodel.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.mainmodel.appads.AppAdsLayout;
import com.bravolor.mainmodel.appads.AppItem;
import com.bravolor.mainmodel.custom.JellyBeanSpanFixTextView;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.dialogs.DescriptionToolbarManager;
import com.bravolor.mainmodel.dialogs.EditManager;
import com.bravolor.mainmodel.dialogs.HistoryManager;
import com.bravolor.mainmodel.dialogs.NoteManager;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarAdapter;
import com.bravolor.mainmodel.helper.DescriptionToolbarBookmarkItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarFavoriteItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarNoteItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarTTSItem;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.mainmodel.others.MyTagHandler;
import com.bravolor.mainmodel.others.SpanHolder;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.mainmodel.tts.SpeechHelperButton;
import com.bravolor.mainmodel.tts.SpeechProcessListener;
import com.bravolor.model.R;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.tooltip.Tooltip;

import ja.lingo.readers.dsl.DslConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the listener for its own views and dialogs and as a receiver of the host's
 * cross-fragment broadcasts. Every broadcast handler compares the sender's fragment id with
 * getFragmentId(), so a change this page made itself is not applied a second time when the host
 * echoes it back.
 */
public class PageDescription extends FragmentConnection implements View.OnClickListener, View.OnLongClickListener, EditManager.EditDialogListener, NoteManager.Listener, DescriptionToolbarAdapter.DescriptionToolbarAdapterListener, Helper.ClickSpanListener, SpeechProcessListener {

    /**
     * Log tag used by descriptionViewAnimationFinished; other log calls use the literal tags "tts"
     * and "description".
     */
    private static final String TAG = "pagedescription";
    /**
     * Argument key under which newInstance stores the entry id, read back in onCreate.
     */
    private static String KEY_ID = "item_id";
    /**
     * Saved-state key for animationFinished; onSaveInstanceState writes true under it on every
     * save.
     */
    private static String KEY_ANIM_FINISHED = "key_anim_finished";


    ImageView appAdsInfoIcon;
    LinearLayout noteTopLayout;
    LinearLayout noteBottomLayout;
    TextView noteTopText;
    TextView noteBottomText;
    /**
     * Invisible anchor view that smartSearch moves to the last touch point, so the candidate popup
     * opens where the user selected the text.
     */
    View hiddenButton;
    /**
     * Live list shared with toolbarAdapter. The toolbar settings callbacks refill it in place with
     * clear and addAll, so the adapter keeps the same list reference and only needs a notify.
     */
    List<DescriptionToolbarItem> toolbarItems;
    RecyclerView toolbarRecyclerView;
    DescriptionToolbarAdapter toolbarAdapter;
    /**
     * Typed handles into toolbarItems, resolved by configureFooterToolBar. Each stays null when
     * the user has not placed that button on the toolbar, and each use checks for null first.
     */
    DescriptionToolbarFavoriteItem favoriteToolbarItem;
    DescriptionToolbarBookmarkItem bookmarkToolbarItem;
    DescriptionToolbarNoteItem noteToolbarItem;
    DescriptionToolbarTTSItem ttsTitleToolbarItem;
    DescriptionToolbarTTSItem ttsDescriptionToolbarItem;
    DatabaseHelper databaseHelper;
    ComponentBox componentBox;
    DictItem dictItem;
    /**
     * Filled in onCreate only when a new history row was written; onCreateView copies the entry
     * into it and hands it to the host on the first build.
     */
    HistoryItem historyItem;
    NoteItem noteItem;
    TextView titleView;
    TextView appDescriptionView;
    JellyBeanSpanFixTextView descriptionView;
    TextView additionalTitleView;
    LinearLayout footerToolbar;
    /**
     * Entry id taken from the arguments; every database lookup in onCreate and onCreateView uses
     * it.
     */
    private int itemId;
    ImageView optionsButton;
    ImageView resizeButton;
    ImageView closeButton;
    /**
     * Touch coordinates inside descriptionView recorded by its touch listener. smartSearch prefers
     * the release point and falls back to the press point, then to (0,0) when neither exists.
     */
    private Point lastDownTouchPoint;
    private Point lastUpTouchPoint;
    ImageView langIconView;
    LinearLayout footerLayout;
    View categoryLayout;
    TextView categoryTitleView;
    /**
     * True from onCreate until the end of the first onCreateView. It gates the history broadcast,
     * the footer slide-up and, negated, the whole-view slide-in.
     */
    boolean firstLoad;
    /**
     * Set by reload just before the detach and attach cycle. The rebuilt view then skips the
     * slide-in, and onMaximize and onMinimize rotate the resize icon with zero duration.
     */
    boolean reloading;
    /**
     * Movement method the text view had before LinkMovementMethod was installed. StyleCallback
     * puts it back while text is selected and restores link handling when selection ends.
     */
    MovementMethod defaultMovementMethod;
    StyleCallback selectionCallback;
    SpeechEngine speechEngine;
    /**
     * Rendered body with clickable spans; null means nothing has been rendered yet. onCreateView
     * starts a render only while it is null. reload, link navigation and word navigation set it
     * back to null.
     */
    SpannableString spannableDescription;
    /**
     * Set once the panel's entry animation has ended or the state was saved; restored from the
     * saved state in onCreate.
     */
    boolean animationFinished;
    SmartSearchListener smartSearchListener;
    /**
     * Built on the first open by showWindowOptions and reused after that. The toolbar settings
     * callbacks reset it to null so the next open rebuilds it from the new toolbar layout.
     */
    PopupMenu windowOptionsMenu = null;
    /**
     * Created on the first copy and reused afterwards. It unregisters itself after showing its
     * toast, so each copy registers it again before setting the clip.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = null;

    AppAdsLayout nativeAdLayout;
    ImageView appIconView;
    TextView appTitleView;

    /**
     * Creates the page with the entry id placed in its arguments, so the id survives recreation by
     * the fragment manager.
     */
    public static PageDescription newInstance(int id) {
        PageDescription fragment = new PageDescription();

        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Public no-argument constructor that the fragment framework needs to recreate the page; the
     * entry id comes only through the arguments bundle.
     */
    public PageDescription() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A detach and attach reload reuses this instance without running onCreate again, so these
        // flags are reset only for a new instance; reload sets reloading itself.
        firstLoad = true;
        reloading = false;
        // The helper is created once per instance and used for every query on this page, including
        // those run from background tasks.
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        animationFinished = false;

        // After a recreation the flag reads true, because onSaveInstanceState stores true whatever
        // its state was.
        if (savedInstanceState != null) {
            animationFinished = savedInstanceState.getBoolean(KEY_ANIM_FINISHED);
        }

        if (getArguments() != null) {
            itemId = getArguments().getInt(KEY_ID);

            // A history row is written only when history is enabled and the entry was not opened
            // from the history page, so browsing history does not add rows. The id returned by
            // updateHistory is narrowed to int. The creation time is stored in whole seconds, e.g.
            // 5,123 ms becomes 5.
            if (Configuration.getHistoryStatus(getContext()) && Configuration.getLastDescriptionSource(getContext()) != Configuration.HISTORY_PAGE_ID) {

                int historyId = (int) databaseHelper.updateHistory(itemId);
                historyItem = new HistoryItem();
                historyItem.historyId = historyId;
                historyItem.createdDate = (int) (System.currentTimeMillis() / 1000);
            }
        }


        // Fetches the shared engine for the configured first and second language codes with this
        // page as listener, then resets the static speech button state to STOP.
        if (Configuration.isTtsSupport(getActivity())) {
            speechEngine = SpeechEngine.getInstance(Configuration.getTtsFirstLang(getActivity()), Configuration.getTtsSecondLang(getActivity()), this);
            SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
        }


        // Stops any speech still running from a previously shown entry, so a newly opened entry
        // starts silent.
        if (speechEngine != null) {
            speechEngine.stop();

            Log.v("tts", "oncreate");
            stopTTSItems(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Forces the flag to true before saving, so a recreated page treats the entry animation as
        // already done.
        animationFinished = true;
        outState.putBoolean(KEY_ANIM_FINISHED, animationFinished);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The entry and its note are read on the main thread before inflating. A null entry leaves
        // the inflated layout without listeners, toolbar or text, apart from the two ad click
        // listeners set just below.
        dictItem = databaseHelper.getItem(itemId, true, true);
        noteItem = databaseHelper.getItemNote(itemId);

        View view = inflater.inflate(R.layout.page_description_v2, container, false);

        toolbarRecyclerView = (RecyclerView) view.findViewById(R.id.toolbar_item_recycler_view);
        hiddenButton = view.findViewById(R.id.hidden_button);
        closeButton = (ImageView) view.findViewById(R.id.item_description_close);
        resizeButton = (ImageView) view.findViewById(R.id.item_description_resize);
        optionsButton = (ImageView) view.findViewById(R.id.item_description_options);
        langIconView = (ImageView) view.findViewById(R.id.item_description_lang_icon);
        titleView = (TextView) view.findViewById(R.id.item_title);
        descriptionView = (JellyBeanSpanFixTextView) view.findViewById(R.id.item_description);
        additionalTitleView = (TextView) view.findViewById(R.id.item_additional_title);
        footerToolbar = (LinearLayout) view.findViewById(R.id.footer_toolbar);
        footerLayout = (LinearLayout) view.findViewById(R.id.footer_layout);
        categoryLayout = view.findViewById(R.id.dict_item_category_layout);
        categoryTitleView = (TextView) view.findViewById(R.id.dict_item_category_title);
        noteTopLayout = (LinearLayout) view.findViewById(R.id.item_note_top_layout);
        noteBottomLayout = (LinearLayout) view.findViewById(R.id.item_note_bottom_layout);
        noteTopText = (TextView) view.findViewById(R.id.item_note_top_text);
        noteBottomText = (TextView) view.findViewById(R.id.item_note_bottom_text);

        nativeAdLayout = (AppAdsLayout) view.findViewById(R.id.native_ad_layout);
        appIconView = (ImageView) view.findViewById(R.id.desc_app_icon);
        appTitleView = (TextView) view.findViewById(R.id.desc_app_title);
        appDescriptionView = (TextView) view.findViewById(R.id.desc_app_description);
        appAdsInfoIcon = (ImageView) view.findViewById(R.id.desc_app_ads_info);

        nativeAdLayout.setOnClickListener(this);
        appAdsInfoIcon.setOnClickListener(this);

        // The host activity is cast to ComponentBox. All navigation, panel sizing and broadcasts
        // to other fragments go through this reference.
        if (dictItem != null) {
            componentBox = (ComponentBox) getActivity();

            // The new history entry is announced to the host only on the first build, at position
            // -1, after the entry's fields have been copied into it. Rebuilds through reload leave
            // firstLoad false and do not add it again.
            if (historyItem != null) {
                if (firstLoad == true) {
                    historyItem.copyFrom(dictItem);
                    if (componentBox != null) {
                        componentBox.addHistoryItem(-1, historyItem);
                    }
                }
            }

            noteTopLayout.setOnLongClickListener(this);
            noteBottomLayout.setOnLongClickListener(this);

            // When the host allows ads, the ad store is refreshed and the promoted app fills the
            // native ad card. Picasso loads the icon and shows the grey Android drawable if
            // loading fails. With no promoted app, or with ads off, the card is hidden.
            if (componentBox.showAppAds()) {
                AppAds appAds = AppAds.getInstance(getContext());
                appAds.initializeAndUpdateEachRequest(10);

                AppItem appItem = appAds.getPromotedApp();
                if (appItem != null) {
                    nativeAdLayout.setAppItem(appItem);
                    appTitleView.setText(appItem.title);
                    appDescriptionView.setText(appItem.description);
                    Picasso.with(getContext())
                            .load(appItem.icon)
                            .error(R.drawable.ic_android_grey600_48dp)
                            .into(appIconView);
                    nativeAdLayout.setVisibility(View.VISIBLE);
                } else {
                    nativeAdLayout.setVisibility(View.GONE);
                }


            } else {
                nativeAdLayout.setVisibility(View.GONE);
            }

            // noteToolbarItem is still null at this point, so this call only sets the note
            // layouts; configureFooterToolBar calls updateNote again once the toolbar item is
            // resolved.
            updateNote();

            // The category row is shown and made clickable only in category mode for an entry that
            // has a category. Otherwise it stays gone, and onClick can never receive it.
            if ((Configuration.isCategoryModeEnabled(getActivity())) && dictItem != null && dictItem.categoryItem != null) {
                categoryLayout.setVisibility(View.VISIBLE);
                categoryLayout.setOnClickListener(this);

                categoryTitleView.setText(dictItem.categoryItem.title);

            } else {
                categoryLayout.setVisibility(View.GONE);
            }

            // The appearance comes from settings. setTextAppearance(int) exists from API 23 (M);
            // older releases need the overload that takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                descriptionView.setTextAppearance(Configuration.getTextAppearance(getActivity()));

            } else {
                descriptionView.setTextAppearance(getActivity(), Configuration.getTextAppearance(getActivity()));
            }

            // A stored size above zero overrides the appearance's size in pixels. increaseFontSize
            // and decreaseFontSize write this value.
            if (Configuration.getDescriptionTextSize(getActivity()) > 0) {
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Configuration.getDescriptionTextSize(getActivity()));
            }

            // With two languages the flag icon shows the entry's language; any lang value other
            // than 0 or 1 keeps the layout's default image.
            if (Configuration.isTwoLanguageSupport(getActivity())) {
                langIconView.setVisibility(View.VISIBLE);

                if (dictItem != null) {
                    // 0 is the first language, 1 the second one
                    if (dictItem.lang == 0) {
                        langIconView.setImageResource(R.drawable.ic_flag_1);
                    } else if (dictItem.lang == 1) {
                        langIconView.setImageResource(R.drawable.ic_flag_2);
                    }
                }
            }

            closeButton.setOnClickListener(this);
            resizeButton.setOnClickListener(this);
            optionsButton.setOnClickListener(this);

            // The toolbar is a horizontal, non-reversed list of buttons.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            toolbarRecyclerView.setLayoutManager(linearLayoutManager);

            // init returns the buttons the user placed on the toolbar. The adapter reports taps,
            // long taps and progress-bar taps back through the DescriptionToolbarAdapterListener
            // methods of this class.
            toolbarItems = DescriptionToolbarHelper.init(getActivity());
            toolbarAdapter = new DescriptionToolbarAdapter(getContext(), this, toolbarItems);

            toolbarRecyclerView.setAdapter(toolbarAdapter);

            // Static slots that the background render and the selection menu read; each new build
            // overwrites them with its own activity and text view.
            PageDescriptionHolder.activity = getActivity();
            PageDescriptionHolder.descriptionView = descriptionView;

            // Must run after toolbarItems and toolbarAdapter are set, because it resolves typed
            // items from the list and notifies the adapter.
            configureFooterToolBar();


            // Turns the resize icon to its maximized position when the host already shows the
            // panel maximized.
            if (componentBox.isDescriptionViewMaximized()) {
                onMaximize();
            }


            // The original movement method is saved before LinkMovementMethod replaces it, so that
            // links in the rendered text respond to taps.
            defaultMovementMethod = descriptionView.getMovementMethod();
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

            if (dictItem != null) {


                // The title may contain HTML markup, which is parsed with the app's own tag
                // handler.
                titleView.setText(Html.fromHtml(dictItem.title, null, new MyTagHandler()));

                // The title stays invisible until after layout so that its full line count can be
                // read before it is capped at two lines. A title needing more than two lines is
                // also shown in full in the additional title view when the resource flag allows
                // it. The null checks cover a page torn down before the posted runnable runs.
                titleView.setVisibility(View.INVISIBLE);
                titleView.post(new Runnable() {
                    @Override
                    public void run() {

                        if (titleView != null && additionalTitleView != null && getActivity() != null) {
                            int lineCount = titleView.getLineCount();
                            titleView.setVisibility(View.VISIBLE);
                            titleView.setMaxLines(2);

                            if (lineCount > 2 && getActivity().getResources().getBoolean(R.bool.settings_show_additional_title)) {
                                additionalTitleView.setVisibility(View.VISIBLE);
                                additionalTitleView.setText(Html.fromHtml(dictItem.title, null, new MyTagHandler()));
                            }

                        }
                    }
                });

                // Renders the body off the main thread: read or decompress, convert DSL markup,
                // parse HTML, attach clickable spans, then set the text on the UI thread. The task
                // cancels itself when the fragment has no activity.
                final AsyncTask<String, Integer, Void> task = new AsyncTask<String, Integer, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        if (getActivity() == null) {
                            cancel(true);
                        } else {

                            String rawDescription = "";
                            // The compressed form is read only when compression is enabled and the
                            // entry is neither edited nor added; those entries are taken as
                            // stored. A failed decompression is logged to Crashlytics and leaves
                            // an empty body.
                            if (getActivity().getResources().getBoolean(R.bool.compressor_support) && !dictItem.isEdited && !dictItem.isAdded) {

                                try {
                                    rawDescription = Helper.decompress(dictItem.body);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Crashlytics.logException(ex);
                                }
                            } else {
                                rawDescription = new String(dictItem.body);
                            }

                            // A blank body skips conversion. Any conversion error is swallowed,
                            // and the unconverted text is used.
                            try {
                                DslConverter dslConverter = new DslConverter(PageDescriptionHolder.activity);
                                if (!rawDescription.trim().isEmpty()) {
                                    rawDescription = dslConverter.convertBody(dictItem.title, rawDescription);
                                }
                            } catch (Exception ex) {
                            }

                            // The converted markup and its plain-text form are stored on the
                            // entry; share, copy and selection sharing read the plain description.
                            dictItem.rawDescription = rawDescription;

                            if (getActivity() != null) {
                                // The activity check is repeated because the page can lose its
                                // activity while the conversion runs.
                                Spanned spanned = Html.fromHtml(rawDescription, null, new MyTagHandler());

                                // clickify receives this page as its click listener, so taps on
                                // the generated spans arrive in onClickUrlSpan.
                                spannableDescription = Helper.clickify(descriptionView, spanned,
                                        PageDescription.this);
                                dictItem.description = spannableDescription.toString();


                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                descriptionView.setText(spannableDescription);
                                            } catch (Exception e) {
                                                Crashlytics.logException(e);
                                                e.printStackTrace();
                                            }
                                        }
                                    });


                                    if (animationFinished) {
                                    }
                                }
                            }
                        }

                        return null;
                    }
                };

                // A null spannable means nothing has been rendered yet, as on a first build or
                // after reload. Otherwise only the plain description is filled in when missing.
                // The thread-pool executor lets this task run beside other AsyncTasks instead of
                // queueing on the serial one.
                if (spannableDescription == null) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    if (dictItem.description == null || dictItem.description.isEmpty()) {
                        dictItem.description = spannableDescription.toString();
                    }
                }
            }


            // The slide-in from -400 px to 0 with a fade over 200 ms runs only when the view is
            // rebuilt after the first build and not through reload.
            if (firstLoad == false && reloading == false) {

                AnimatorSet animatorSet = new AnimatorSet();
                ObjectAnimator translateAnim = ObjectAnimator.ofFloat(view, "translationX", -400, 0);
                ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1.0f);
                animatorSet.play(translateAnim).with(alphaAnim);
                animatorSet.setDuration(200);
                animatorSet.start();
            }

            // Both flags are reset only after the animation decision, because that check reads
            // them.
            reloading = false;
            firstLoad = false;

            // Replaces the selection menu for the description with StyleCallback, which trims the
            // system items and adds the page's own actions.
            selectionCallback = new StyleCallback();
            descriptionView.setCustomSelectionActionModeCallback(selectionCallback);

            // Returns false so the text view still handles the touch for selection and link taps.
            // The listener only records the press and release points and, on release, asks the
            // host to resize the panel while action mode is on.
            descriptionView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {


                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        lastUpTouchPoint = new Point(x, y);


                        descriptionViewActionUpEvent();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        lastDownTouchPoint = new Point(x, y);
                    }
                    return false;
                }
            });


            // The engine may be shared with other pages, so its progress listener is pointed back
            // at this page on every build.
            if (speechEngine != null) {
                speechEngine.setProcessListener(this);
            }
        }

        return view;
    }

    @Override
    public void descriptionViewAnimationFinished() {

        Log.v(TAG, "descriptionViewAnimationFinished");

        animationFinished = true;
        // appends the description in chunks of 1000 characters, copying the spans of each chunk
        new AsyncTask<String, Integer, Void>() {

            // Every span of the rendered text with its range clamped into the text bounds,
            // captured once in the background before any piece is published.
            List<SpanHolder> spans;

            {
                spans = new ArrayList<>();
            }


            @Override
            protected Void doInBackground(String... params) {


                // Without a rendered text nothing is appended; the missing text is reported as a
                // tracked event instead.
                if (spannableDescription == null) {
                    Helper.trackEvent("Description", "Error", "descriptionSpannableString is null");
                } else {
                    for (Object span : spannableDescription.getSpans(0, spannableDescription.length(), Object.class)) {
                        int spanStart = spannableDescription.getSpanStart(span);
                        int spanEnd = spannableDescription.getSpanEnd(span);
                        int flags = spannableDescription.getSpanFlags(span);

                        if (spanStart < 0) {
                            spanStart = 0;
                        }

                        if (spanEnd > spannableDescription.length()) {
                            spanEnd = spannableDescription.length();
                        }

                        spans.add(new SpanHolder(spanStart, spanEnd, flags, span));
                    }


                    // Trace for a 2,500-character text: remain 2500 publishes (0,1000) and leaves
                    // 1500, then (1000,2000) leaves 500, then the partial piece (2000,2500) leaves
                    // 0. The third value published is always the piece size 1000. Cancellation is
                    // checked before each piece, and an empty text publishes nothing.
                    int chunkSize = 1000;

                    int remain = spannableDescription.length();

                    int j = 0;
                    while (remain > 0 && !isCancelled()) {
                        if (remain / chunkSize > 0) {
                            publishProgress(j * chunkSize, j * chunkSize + chunkSize, chunkSize);
                            j++;
                            remain -= chunkSize;

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else if (remain % chunkSize > 0) {
                            publishProgress(j * chunkSize, j * chunkSize + remain % chunkSize, chunkSize);
                            remain -= remain % chunkSize;
                        }
                    }
                }


                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);


                // i and j are the piece's start and end offsets in the full text; size is the
                // nominal piece length used for the fade-in check below.
                int i = values[0];
                int j = values[1];
                int size = values[2];

                if (getActivity() == null) {
                    cancel(true);
                } else {
                    // When the text is still null, the UI thread pauses 500 ms and then checks a
                    // second time before appending.
                    if (spannableDescription == null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (spannableDescription != null) {
                        // Each piece starts as plain text, and spans are added back only where
                        // they overlap the piece, shifted by i to piece-relative offsets. Example:
                        // a span 950–1050 against piece 1000–2000 gives sp 1000 and ep 1050, set
                        // at 0–50.
                        SpannableStringBuilder chunkSpannable = new SpannableStringBuilder(spannableDescription.subSequence(i, j).toString());
                        for (SpanHolder spanHolder : spans) {
                            int sp = Math.max(i, spanHolder.start);
                            int ep = Math.min(j, spanHolder.end);

                            if (ep > sp) {

                                // The span kind is read from toString up to '@', which for spans
                                // without their own toString is the class name followed by the
                                // hash.
                                String className = spanHolder.span.toString();

                                if (className.contains("@")) {
                                    className = className.substring(0, className.indexOf("@"));
                                }

                                // Known framework styles are recreated as new objects with
                                // exclusive bounds. A ClickableSpan is wrapped in a new span that
                                // forwards the click to the original. Any other span object is
                                // attached unchanged with flags 0. A failure while setting a span
                                // skips only that span.
                                switch (className) {
                                    case "android.text.style.StrikethroughSpan":
                                        try {
                                            chunkSpannable.setSpan(new StrikethroughSpan(), sp - i, ep - i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } catch (Exception ex) {

                                        }
                                        break;
                                    case "android.text.style.StyleSpan":
                                        try {
                                            chunkSpannable.setSpan(new StyleSpan(((StyleSpan) spanHolder.span).getStyle()), sp - i, ep - i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } catch (Exception ex) {

                                        }
                                        break;
                                    case "android.text.style.UnderlineSpan":
                                        try {
                                            chunkSpannable.setSpan(new UnderlineSpan(), sp - i, ep - i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } catch (Exception ex) {

                                        }
                                        break;
                                    case "android.text.style.ClickableSpan":
                                        final ClickableSpan clickableSpan = ((ClickableSpan) spanHolder.span);
                                        ClickableSpan clSp = new ClickableSpan() {
                                            @Override
                                            public void onClick(View widget) {
                                                clickableSpan.onClick(widget);
                                            }
                                        };

                                        try {
                                            chunkSpannable.setSpan(clSp, sp - i, ep - i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } catch (Exception ex) {

                                        }
                                        break;

                                    default:
                                        try {
                                            chunkSpannable.setSpan(spanHolder.span, sp - i, ep - i, 0);
                                        } catch (Exception ex) {

                                        }
                                        break;
                                }


                            }
                        }

                        try {
                            // Appending keeps the pieces already shown. A failing append is
                            // reported as a tracked event, and later pieces are still appended.
                            descriptionView.append(chunkSpannable);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Helper.trackEvent("Description", "Error", "Spanned");
                        }

                        // i == 0 with j < size holds only for a text shorter than one full piece,
                        // published in one go. That case gets a 250 ms fade-in with a 2 px upward
                        // move, while longer texts appear piece by piece without it.
                        if (i == 0 && j < size) {
                            descriptionView.setAlpha(0);

                            AnimatorSet set = new AnimatorSet();
                            ObjectAnimator translateY = ObjectAnimator.ofFloat(descriptionView, "translationY", 2f, 0f);
                            ObjectAnimator alpha = ObjectAnimator.ofFloat(descriptionView, "alpha", 0f, 1f);

                            set.play(alpha).with(translateY);
                            set.setDuration(250);
                            set.start();
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


    @Override
    public void onClick(View view) {
        // Dispatches by view id. A tap on the ad card issues its request and closes the card. The
        // category row can only be tapped when category mode showed it.
        if (view.getId() == optionsButton.getId()) {
            showWindowOptions();
        } else if (view.getId() == resizeButton.getId()) {
            resizeWindow();
        } else if (view.getId() == closeButton.getId()) {
            closeWindow();
        } else if (view.getId() == nativeAdLayout.getId()) {
            nativeAdLayout.request();
            nativeAdLayout.close();
        } else if (view.getId() == appAdsInfoIcon.getId()) {
            showAppAdsInfo();
        } else if (view.getId() == categoryLayout.getId()) {
            showCategoryItems();
        }
    }

    /**
     * Re-resolves the typed toolbar items and brings favorite, speech, note and bookmark states in
     * line with the current entry before showing the footer. It runs on each build and after the
     * toolbar settings change, since the set of buttons may differ.
     */
    private void configureFooterToolBar() {
        if (Configuration.isTtsSupport(getActivity())) {
            if (dictItem != null) {
                String firstLangCode = Configuration.getTtsFirstLang(getActivity());
                String secondLangCode = Configuration.getTtsSecondLang(getActivity());

                speechEngine = SpeechEngine.getInstance(firstLangCode, secondLangCode, this);
                SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
            }
        }


        // toolbar item ids: 1 favorite, 2 bookmark, 3 note, 5 title speech, 7 description speech
        favoriteToolbarItem = (DescriptionToolbarFavoriteItem) findToolbarItem(DescriptionToolbarHelper.ID_FAVORITE, DescriptionToolbarFavoriteItem.class.getName());
        bookmarkToolbarItem = (DescriptionToolbarBookmarkItem) findToolbarItem(DescriptionToolbarHelper.ID_BOOKMARK, DescriptionToolbarBookmarkItem.class.getName());
        noteToolbarItem = (DescriptionToolbarNoteItem) findToolbarItem(DescriptionToolbarHelper.ID_NOTE, DescriptionToolbarNoteItem.class.getName());
        ttsTitleToolbarItem = (DescriptionToolbarTTSItem) findToolbarItem(DescriptionToolbarHelper.ID_TTS_TITLE, DescriptionToolbarTTSItem.class.getName());
        ttsDescriptionToolbarItem = (DescriptionToolbarTTSItem) findToolbarItem(DescriptionToolbarHelper.ID_TTS_DESCRIPTION, DescriptionToolbarTTSItem.class.getName());


        // favorite is an int flag on the entry, where 1 means the entry is a favorite.
        if (favoriteToolbarItem != null) {
            favoriteToolbarItem.setState(dictItem.favorite == 1);
            toolbarAdapter.notifyDataSetChanged();
        }

        // Both speech buttons show as idle unless the engine is still speaking.
        if (speechEngine != null) {
            if (ttsTitleToolbarItem != null && (speechEngine.isSpeaking() == false)) {
                ttsTitleToolbarItem.setRunning(false);
            }

            if (ttsDescriptionToolbarItem != null && (speechEngine.isSpeaking() == false)) {
                ttsDescriptionToolbarItem.setRunning(false);
            }
        }


        updateNote();
        updateToolBarBookmark();

        // On the first build the footer slides up 200 px over 600 ms after a 100 ms delay.
        // Visibility is switched on at animation start, so the bar does not sit in its final place
        // during the delay.
        if (firstLoad) {
            ObjectAnimator translateY = ObjectAnimator.ofFloat(footerToolbar, "translationY", 200, 0);
            translateY.setStartDelay(100);
            translateY.setDuration(600);
            translateY.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    footerToolbar.setVisibility(View.VISIBLE);
                }
            });
            translateY.start();
        } else {
            footerToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the position of an item equal to a probe built from the id, then returns the item only
     * when it is an instance of the named class. A missing id, a different type or an unknown
     * class name all give null. Example: ID_NOTE with DescriptionToolbarNoteItem gives null when
     * the note button is not on the toolbar.
     */
    private DescriptionToolbarItem findToolbarItem(int id, String className) {
        DescriptionToolbarItem item = null;

        if (toolbarItems != null) {

            int idx = toolbarItems.indexOf(new DescriptionToolbarItem(id));

            if (idx >= 0) {
                try {
                    Class<?> clazz = Class.forName(className);

                    if (clazz.isInstance(toolbarItems.get(idx))) {
                        item = toolbarItems.get(idx);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }


            }
        }

        return item;
    }

    @Override
    public void onToolbarItemClick(DescriptionToolbarItem item, View view) {
        if (item.showTooltip() && !item.isTooltipShowed(getActivity()) && view != null) {
            showTooltip(view, item.getTooltipTextId());
            item.setTooltipShowed(getActivity());
        } else {
            if (item.id == DescriptionToolbarHelper.ID_FAVORITE) {
                addFavorite();
            } else if (item.id == DescriptionToolbarHelper.ID_BOOKMARK) {
                showBookmarkDialog();
            } else if (item.id == DescriptionToolbarHelper.ID_SHARE) {
                sharebutton();
            } else if (item.id == DescriptionToolbarHelper.ID_NOTE) {
                showNoteDialog();
            } else if (item.id == DescriptionToolbarHelper.ID_RANDOM) {
                random();
            } else if (item.id == DescriptionToolbarHelper.ID_NEXT) {
                next();
            } else if (item.id == DescriptionToolbarHelper.ID_PREVIOUS) {
                previous();
            } else if (item.id == DescriptionToolbarHelper.ID_TEXT_SIZE_INCREASE) {
                increaseFontSize();
            } else if (item.id == DescriptionToolbarHelper.ID_TEXT_SIZE_DECREASE) {
                decreaseFontSize();
            } else if (item.id == DescriptionToolbarHelper.ID_TTS_TITLE) {
                listenTitle();
            } else if (item.id == DescriptionToolbarHelper.ID_TTS_DESCRIPTION) {
                listenDescription();
            } else if (item.id == DescriptionToolbarHelper.ID_EDIT) {
                edit();
            } else if (item.id == DescriptionToolbarHelper.ID_SETTING) {
                toolbarSettings();
            } else if (item.id == DescriptionToolbarHelper.ID_HISTORY) {
                history();
            } else if (item.id == DescriptionToolbarHelper.ID_CLIPBOARD) {
                copying();
            }
        }
    }

    @Override
    public void onToolbarItemProgressBarClick(DescriptionToolbarItem item) {
        if (item.id == DescriptionToolbarHelper.ID_TTS_TITLE) {
            listenTitle();
        } else if (item.id == DescriptionToolbarHelper.ID_TTS_DESCRIPTION) {
            listenDescription();
        }
    }

    /**
     * Long clicks on ID_PREVIOUS, ID_NEXT and ID_RANDOM open the word generator settings for
     * previous, next and random. A long click on ID_CLIPBOARD opens the copy type chooser.
     */
    @Override
    public void onToolbarItemLongClick(DescriptionToolbarItem item) {
        // Long taps can arrive after the page lost its context; the dialogs below need it.
        if (getContext() == null) {
            return;
        }

        if (item.id == DescriptionToolbarHelper.ID_PREVIOUS) {
            showPreviousWordGeneratorManager();
        } else if (item.id == DescriptionToolbarHelper.ID_NEXT) {
            showNextWordGeneratorManager();
        } else if (item.id == DescriptionToolbarHelper.ID_RANDOM) {
            showRandomWordGeneratorManager();

        } else if (item.id == DescriptionToolbarHelper.ID_CLIPBOARD) {
            copyingManager();
        }
    }

    /**
     * Shows a tooltip above the tapped button with an arrow and an overlay, at most 500 px wide,
     * closed by a touch anywhere that the tooltip consumes.
     */
    private void showTooltip(View view, int resId) {
        if (getActivity() != null) {
            Tooltip.Builder builder = new Tooltip.Builder(101);
            builder.anchor(view, Tooltip.Gravity.TOP)
                    .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0)
                    .text(getResources(), resId)
                    .maxWidth(500)
                    .withArrow(true)
                    .withOverlay(true)
                    .withStyleId(R.style.ToolTipLayoutCustomStyle);

            Tooltip.make(getActivity(), builder.build())
                    .show();
        }
    }

    /**
     * Opens the settings dialog for how the previous word is picked, keyed by the current entry
     * id. Nothing is shown while the activity is finishing, and a failing show is only logged.
     */
    private void showPreviousWordGeneratorManager() {
        WordGeneratorManager dialog = WordGeneratorManager.newInstance(dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Same flow as showPreviousWordGeneratorManager, for how the next word is picked.
     */
    private void showNextWordGeneratorManager() {
        WordGeneratorManager dialog = WordGeneratorManager.newInstance(dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_NEXT);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Same flow as showPreviousWordGeneratorManager, for how a random word is picked.
     */
    private void showRandomWordGeneratorManager() {
        WordGeneratorManager dialog = WordGeneratorManager.newInstance(dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Marks the title speech button running and the description one idle, then speaks the title in
     * the entry's own language: lang 0 maps to FIRST_LANG. The running button's item view becomes
     * the anchor for the language popup in listen.
     */
    private void listenTitle() {
        View view = null;
        if (toolbarAdapter != null) {
            if (ttsTitleToolbarItem != null) {
                ttsTitleToolbarItem.setRunning(true);
                int idx = toolbarItems.indexOf(ttsTitleToolbarItem);
                if (idx > -1) {
                    toolbarAdapter.notifyItemChanged(idx);
                    view = toolbarRecyclerView.findViewHolderForAdapterPosition(idx).itemView;
                }
            }

            if (ttsDescriptionToolbarItem != null) {
                ttsDescriptionToolbarItem.setRunning(false);
                int idx = toolbarItems.indexOf(ttsDescriptionToolbarItem);
                if (idx > -1) {
                    toolbarAdapter.notifyItemChanged(idx);
                }
            }
        }


        listen(dictItem.title, dictItem.lang == 0 ? SpeechEngine.Lang.FIRST_LANG : SpeechEngine.Lang.SECOND_LANG, view);

        Helper.trackEvent("TTS", "start", "title");
    }

    /**
     * Mirror of listenTitle for the body with the language swapped: an entry whose title is in the
     * first language (lang 0) has its description spoken in SECOND_LANG.
     */
    private void listenDescription() {
        View view = null;
        if (toolbarAdapter != null) {
            if (ttsTitleToolbarItem != null) {
                ttsTitleToolbarItem.setRunning(false);
                int idx = toolbarItems.indexOf(ttsTitleToolbarItem);
                if (idx > -1) {
                    toolbarAdapter.notifyItemChanged(idx);
                }
            }

            if (ttsDescriptionToolbarItem != null) {
                ttsDescriptionToolbarItem.setRunning(true);
                int idx = toolbarItems.indexOf(ttsDescriptionToolbarItem);
                if (idx > -1) {
                    toolbarAdapter.notifyItemChanged(idx);
                    view = toolbarRecyclerView.findViewHolderForAdapterPosition(idx).itemView;
                }
            }
        }


        listen(descriptionView.getText().toString(), dictItem.lang == 0 ? SpeechEngine.Lang.SECOND_LANG : SpeechEngine.Lang.FIRST_LANG, view);

        Helper.trackEvent("TTS", "start", "description");
    }


    /**
     * Resets both speech buttons to idle and refreshes their rows. The code argument is written
     * only to the log, so the caller can be told apart.
     */
    private void stopTTSItems(int code) {
        Log.v("tts", "stop tts item: " + code);
        if (toolbarAdapter != null) {
            if (ttsTitleToolbarItem != null) {
                ttsTitleToolbarItem.setRunning(false);
                int idx = toolbarItems.indexOf(ttsTitleToolbarItem);
                if (idx > -1) {
                    toolbarAdapter.notifyItemChanged(idx);
                }
            }

            if (ttsDescriptionToolbarItem != null) {
                ttsDescriptionToolbarItem.setRunning(false);
                int idx = toolbarItems.indexOf(ttsDescriptionToolbarItem);
                if (idx > -1) {
                    toolbarAdapter.notifyItemChanged(idx);
                }
            }
        }
    }

    /**
     * Checked in order: if speech is running it is stopped, acting as a toggle. With no selection
     * the given text is spoken in the given language. A selection in a single-language setup is
     * spoken in FIRST_LANG. Without an anchor view the whole text is spoken in FIRST_LANG.
     * Otherwise a popup asks which language to use.
     */
    private void listen(String text, SpeechEngine.Lang lang, View view) {
        if (speechEngine != null && speechEngine.isSpeaking()) {
            Helper.trackEvent("TTS", "stop", "");
            speechEngine.stop();
            stopTTSItems(2);
        } else if (descriptionView.getSelectionStart() == descriptionView.getSelectionEnd()) {
            startTts(null, lang, text);
        } else if (Configuration.isMonolingual(getActivity())) {
            // Selection offsets come from the text view and index into its current text;
            // getSelectionStart is taken as the lower bound.
            String selection = descriptionView.getText().toString().substring(descriptionView.getSelectionStart(), descriptionView.getSelectionEnd());
            startTts(null, SpeechEngine.Lang.FIRST_LANG, selection);
        } else if (view == null) {
            startTts(null, SpeechEngine.Lang.FIRST_LANG, text);
        } else {
            // The popup menu is forced to show icons. The selection is read when an item is
            // clicked, not when the popup opens, so it reflects the selection at that moment.
            final PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            popupMenu.getMenuInflater().inflate(R.menu.speech_recognize_menu, popupMenu.getMenu());


            Helper.setForceShowIcon(popupMenu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String descriptionText = descriptionView.getText().toString().substring(descriptionView.getSelectionStart(), descriptionView.getSelectionEnd());
                    if (item.getItemId() == R.id.sr_lang_1) {
                        Helper.trackEvent("TTS", "start", "description lang1");

                        startTts(null, SpeechEngine.Lang.FIRST_LANG, descriptionText);

                        popupMenu.dismiss();
                    } else {
                        Helper.trackEvent("TTS", "start", "description lang2");

                        startTts(null, SpeechEngine.Lang.SECOND_LANG, descriptionText);

                        popupMenu.dismiss();
                    }

                    return false;
                }
            });

            popupMenu.show();
        }
    }

    /**
     * Explains the promoted-app card; confirming the dialog also closes the card.
     */
    private void showAppAdsInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.app_ads_info_message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (nativeAdLayout != null) {
                    nativeAdLayout.close();
                }
            }
        });

        builder.show();
    }

    private void addFavorite() {
        // Without a favorite toolbar item the flag is toggled in the database and broadcast. With
        // one, the item applies the change and the callbacks below update dictItem and the other
        // fragments.
        if (favoriteToolbarItem == null) {
            if (dictItem != null) {
                // The stored flag is toggled in the database. The result FAV_UPDATE means the
                // entry is now a favorite and anything else means it was removed; the other
                // fragments are told which one.
                dictItem.favorite = databaseHelper.updateFavorite(dictItem.id, false) == DatabaseHelper.FAV_UPDATE ? 1 : 0;
                if (dictItem.favorite == 1) {
                    if (componentBox != null) {
                        componentBox.addFavorite(getFragmentId(), dictItem);
                    }
                } else {
                    if (componentBox != null) {
                        componentBox.deleteFavorite(getFragmentId(), dictItem.id);
                    }
                }
            }
        } else {
            // The current state is passed so that the item can switch to the opposite one. Its
            // listener then copies the result into dictItem, refreshes the toolbar and broadcasts
            // it.
            favoriteToolbarItem.updateState(dictItem.favorite != 1 ? false : true, dictItem.id, getContext(), new DescriptionToolbarFavoriteItem.Listener() {
                @Override
                public void onAdded() {
                    if (dictItem != null) {
                        dictItem.favorite = 1;
                    }

                    if (toolbarAdapter != null) {
                        toolbarAdapter.notifyDataSetChanged();
                    }

                    if (componentBox != null) {
                        componentBox.addFavorite(getFragmentId(), dictItem);
                    }
                }

                @Override
                public void onRemoved() {
                    if (dictItem != null) {
                        dictItem.favorite = 0;
                    }

                    if (toolbarAdapter != null) {
                        toolbarAdapter.notifyDataSetChanged();
                    }

                    if (componentBox != null) {
                        componentBox.deleteFavorite(getFragmentId(), dictItem.id);
                    }
                }
            });
        }
    }

    /**
     * Updates the note button and shows the note text above or below the description, or hides
     * both places. It is called on each build and after every note change or clear.
     */
    public void updateNote() {
        if (noteToolbarItem != null) {
            noteToolbarItem.setState(noteItem != null, getContext());
        }

        if (toolbarAdapter != null) {
            toolbarAdapter.notifyDataSetChanged();
        }

        // The note appears only while the notes page is enabled in settings; otherwise both places
        // are hidden and emptied even when a note exists.
        if (Configuration.getPageVisibility(getContext(), Configuration.NOTE_PAGE_ID) && noteItem != null) {
            // position 0 shows the note above the description
            if (noteItem.getPosition() == 0) {
                noteTopLayout.setVisibility(View.VISIBLE);
                noteBottomLayout.setVisibility(View.GONE);
                noteTopText.setText(noteItem.getNote());
            } else {
                noteTopLayout.setVisibility(View.GONE);
                noteBottomLayout.setVisibility(View.VISIBLE);
                noteBottomText.setText(noteItem.getNote());
            }

        } else {
            noteTopLayout.setVisibility(View.GONE);
            noteBottomLayout.setVisibility(View.GONE);
            noteTopText.setText("");
            noteBottomText.setText("");
        }
    }

    /**
     * Opens the history dialog for this entry, with the same finishing check and logging as the
     * other dialogs.
     */
    public void history() {
        HistoryManager dialog = HistoryManager.newInstance(dictItem.id);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "history_manager");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    @Override
    public void noteAdded(NoteItem noteItem) {
        // The new note is linked to the current entry before being broadcast, so the broadcast
        // note carries this entry.
        this.noteItem = noteItem;
        this.noteItem.dictItem = dictItem;
        updateNote();

        if (componentBox != null) {
            componentBox.noteAdded(getFragmentId(), this.noteItem);
        }

        Helper.trackEvent("Note", "Added", "");
    }


    @Override
    public void noteUpdated(NoteItem noteItem) {
        // Same sequence as noteAdded: store the note, link it to the entry, refresh, then
        // broadcast.
        this.noteItem = noteItem;
        this.noteItem.dictItem = dictItem;
        updateNote();

        if (componentBox != null) {
            componentBox.noteUpdated(getFragmentId(), this.noteItem);
        }

        Helper.trackEvent("Note", "Updated", "");
    }

    @Override
    public void noteRemoved(NoteItem noteItem) {
        // The broadcast is sent while the note is still set; it is cleared only afterwards.
        if (componentBox != null) {
            componentBox.noteDeleted(getFragmentId(), this.noteItem);
        }

        this.noteItem = null;
        updateNote();

        Helper.trackEvent("Note", "Removed", "");
    }

    @Override
    public void noteDeleted(int fragmentId, NoteItem noteDeleted) {
        // Another fragment's deletion clears the shown note whenever the deleted note is non-null;
        // the entry it belonged to is not compared.
        if (getFragmentId() != fragmentId && noteDeleted != null) {
            noteItem = null;
            updateNote();
        }
    }

    @Override
    public void itemEdited(DictItem edited) {
        // The page is rebuilt from the database before the other fragments are told; restored and
        // updated entries follow the same order.
        reload();

        if (componentBox != null) {
            componentBox.itemDescriptionEdited(getFragmentId(), edited);
        }
    }

    @Override
    public void itemRestored(DictItem dictItem) {
        reload();

        if (componentBox != null) {
            componentBox.itemDescriptionRestored(getFragmentId(), dictItem);
        }
    }

    @Override
    public void itemDeleted(int deletedItemId) {
        // Only forwarded here; this page closes when the host echoes the deletion back through
        // itemDeleted(int, int).
        if (componentBox != null) {
            componentBox.itemDeleted(getFragmentId(), deletedItemId);
        }
    }

    @Override
    public void itemUpdated(DictItem dictItem) {
        reload();

        if (componentBox != null) {
            componentBox.itemDescriptionUpdated(getFragmentId(), dictItem);
        }
    }

    /**
     * Empties the text and the cached spannable, then detaches and reattaches the fragment.
     * onCreateView then reloads the entry and note and starts a fresh render because
     * spannableDescription is null. reloading suppresses the slide-in during that rebuild.
     */
    private void reload() {
        descriptionView.setText("");

        spannableDescription = null;

        reloading = true;

        getFragmentManager()
                .beginTransaction()
                .detach(PageDescription.this)
                .attach(PageDescription.this)
                .commit();
    }

    @Override
    public void itemDescriptionEdited(int fragmentId, DictItem dictItem) {
        // Edits made elsewhere rebuild this page whatever entry they concern, as long as the event
        // carries a non-null entry; the restored and updated handlers below work the same way.
        if (getFragmentId() != fragmentId && dictItem != null) {
            reload();
        }
    }

    @Override
    public void itemDescriptionRestored(int fragmentId, DictItem dictItem) {
        if (getFragmentId() != fragmentId && dictItem != null) {
            reload();
        }
    }

    @Override
    public void itemDescriptionUpdated(int fragmentId, DictItem dictItem) {
        if (getFragmentId() != fragmentId && dictItem != null) {
            reload();
        }
    }

    /**
     * The panel closes when the word it shows is deleted.
     */
    @Override
    public void itemDeleted(int fragmentId, int itemId) {
        if (dictItem != null && dictItem.id == itemId && componentBox != null) {
            componentBox.forceHideDescriptionView(null);
        }
    }

    /**
     * Builds the overflow menu on first use from the buttons that are enabled but not on the
     * toolbar, and reuses it until the toolbar settings change.
     */
    private void showWindowOptions() {
        if (windowOptionsMenu == null) {
            windowOptionsMenu = new PopupMenu(getContext(), optionsButton, Gravity.CENTER);

            windowOptionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The customize item opens the toolbar settings. Every other item id is a
                    // toolbar item id, sent on to onToolbarItemClick through a probe item with a
                    // null view.
                    if (item.getItemId() == R.id.action_description_toolbar_customize) {
                        toolbarSettings();
                    } else {
                        onToolbarItemClick(new DescriptionToolbarItem(item.getItemId()), null);
                    }
                    return false;
                }
            });

            windowOptionsMenu.getMenuInflater().inflate(R.menu.description_options_popupmenu_v2, windowOptionsMenu.getMenu());

            List<DescriptionToolbarItem> menuItems = DescriptionToolbarHelper.getAll(getActivity());

            DescriptionToolbarHelper.sort(menuItems);
            // keeps only enabled items that are not on the toolbar, without the settings item
            for (int i = 0; i < menuItems.size(); i++) {
                DescriptionToolbarItem item = menuItems.get(i);
                if (!item.isEnabled() || item.isActive() || item.id == DescriptionToolbarHelper.ID_SETTING) {
                    menuItems.remove(i);
                    // Stepping back after a removal keeps the next item from being skipped;
                    // removing index 2 shifts the old index 3 into slot 2.
                    i--;
                }
            }

            for (int i = 0; i < menuItems.size(); i++) {
                // Each menu entry uses the toolbar item's id as its menu id and its sorted
                // position as its order, so a click maps straight back to the toolbar action.
                windowOptionsMenu.getMenu().add(1, menuItems.get(i).id, i, menuItems.get(i).titleResourceId).setIcon(menuItems.get(i).imageResourceId);
            }

            Helper.setForceShowIcon(windowOptionsMenu);
        }

        windowOptionsMenu.show();
    }

    /**
     * Grows the text by one pixel from its current pixel size and stores the result, which
     * onCreateView applies to later pages. Example: 42 px becomes 43 px.
     */
    private void increaseFontSize() {
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionView.getTextSize() + 1);

        Configuration.updateDescriptionTextSize(getActivity(), descriptionView.getTextSize());
    }

    /**
     * Shrinks the text by one pixel and stores it, the reverse of increaseFontSize: 43 px becomes
     * 42 px.
     */
    private void decreaseFontSize() {
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionView.getTextSize() - 1);

        Configuration.updateDescriptionTextSize(getActivity(), descriptionView.getTextSize());
    }

    /**
     * Opens the note editor for this entry with this page as listener, so noteAdded, noteUpdated
     * or noteRemoved report back. The open is tracked even when the dialog was not shown.
     */
    private void showNoteDialog() {
        NoteManager dialog = NoteManager.newInstance(dictItem.id);
        dialog.setListener(this);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "note_manager");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }

        Helper.trackEvent("Note", "showed", "");
    }

    /**
     * Opens the editor for this entry in UPDATE mode with this page as its listener, which reaches
     * the itemEdited, itemRestored, itemDeleted and itemUpdated handlers.
     */
    private void edit() {
        EditManager dialog = EditManager.newInstance(dictItem.id, null, -1, EditManager.ACTION_TYPE.UPDATE);
        dialog.setListener(this);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "show_edit_manager");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Save and restore both reload the toolbar layout from settings into the shared list, scroll
     * to its start, re-resolve the typed items and drop the cached options menu. A null layout
     * leaves the toolbar unchanged, and cancel does nothing.
     */
    private void toolbarSettings() {
        DescriptionToolbarManager dialog = DescriptionToolbarManager.newInstance();
        dialog.setListener(new DescriptionToolbarManager.Listener() {
            @Override
            public void onSaved() {
                List<DescriptionToolbarItem> items = DescriptionToolbarHelper.init(getActivity());
                if (items != null) {
                    toolbarItems.clear();
                    toolbarItems.addAll(items);
                    toolbarAdapter.notifyDataSetChanged();
                    toolbarRecyclerView.scrollToPosition(0);
                    configureFooterToolBar();
                    windowOptionsMenu = null;
                }
            }

            @Override
            public void onRestored() {
                List<DescriptionToolbarItem> items = DescriptionToolbarHelper.init(getActivity());
                if (items != null) {
                    toolbarItems.clear();
                    toolbarItems.addAll(items);
                    toolbarAdapter.notifyDataSetChanged();
                    toolbarRecyclerView.scrollToPosition(0);
                    configureFooterToolBar();
                    windowOptionsMenu = null;
                }
            }

            @Override
            public void onCanceled() {

            }
        });


        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "description_toolbar_manager");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }

        Helper.trackEvent("ToolbarManager", "showed", "");
    }

    /**
     * With a selection, the selected range of the plain description is shared, using the text
     * view's offsets. Otherwise the whole description is shared, headed by the title when the
     * setting asks for it and also by the category title in category mode:
     * "title\ncategory\n\nbody".
     */
    private void sharebutton() {
        if (descriptionView.getSelectionStart() != descriptionView.getSelectionEnd()) {
            Helper.share(dictItem.description, descriptionView.getSelectionStart(), descriptionView.getSelectionEnd(), getActivity());

            Helper.trackEvent("Sharing", "text", "selection");
        } else {
            String text = "";
            if (Configuration.isCategoryModeEnabled(getActivity())) {
                if (dictItem.categoryItem != null) {
                    text = dictItem.description;
                    if (Configuration.includeTitleOnShareData(getActivity())) {
                        text = dictItem.title + "\n" + dictItem.categoryItem.title + "\n\n" + text;
                    }
                } else {
                    text = dictItem.description;
                    if (Configuration.includeTitleOnShareData(getActivity())) {
                        text = dictItem.title + "\n\n" + text;
                    }
                }
            } else {
                text = dictItem.description;
                if (Configuration.includeTitleOnShareData(getActivity())) {
                    text = dictItem.title + "\n\n" + text;
                }
            }

            Helper.share(text, -1, -1, getActivity());

            Helper.trackEvent("Sharing", "text", "full");
        }
    }

    /**
     * Asks the host to hide the panel; all closing of this page goes through the host.
     */
    private void closeWindow() {
        if (componentBox != null) {
            componentBox.hideDescriptionView(null);
        }
    }

    /**
     * Refuses a language that settings do not support or the engine cannot use, with a snackbar
     * naming it, and resets the buttons. Otherwise it toggles: an idle engine speaks the text
     * unless it is blank, and a speaking engine is stopped.
     */
    private void startTts(View parentView, SpeechEngine.Lang lang, String speechText) {
        if (lang == SpeechEngine.Lang.FIRST_LANG) {
            if (!Configuration.isTtsSupportFirstLang(getActivity())
                    || !speechEngine.isFirstLangAvailable(getContext())) {
                String langDes = getActivity().getResources().getString(R.string.first_lang_desc);
                String error = getActivity().getResources().getString(R.string.activity_tts_not_supported_for_language, langDes);
                Helper.showSnackMessage(footerLayout, error, null);
                stopTTSItems(3);
                return;
            }
        } else if (lang == SpeechEngine.Lang.SECOND_LANG) {
            if (!Configuration.isTtsSupportSecondLang(getActivity())
                    || !speechEngine.isSecondLangAvailable(getContext())) {
                String langDes = getActivity().getResources().getString(R.string.second_lang_desc);
                String error = getActivity().getResources().getString(R.string.activity_tts_not_supported_for_language, langDes);
                Helper.showSnackMessage(footerLayout, error, null);
                stopTTSItems(4);
                return;
            }
        }

        if (!speechEngine.isSpeaking()) {
            if (!speechText.trim().isEmpty()) {

                speechEngine.speak(lang, speechText, getActivity());
            }
        } else {
            Helper.trackEvent("TTS", "stop", "");
            if (speechEngine != null) {
                speechEngine.stop();
            }

            stopTTSItems(5);
        }
    }

    /**
     * Opens the bookmark dialog in ADD_ITEM mode for just this entry's id.
     */
    private void showBookmarkDialog() {
        BookmarkManager dialog = BookmarkManager.newInstance(new int[]{dictItem.id}, BookmarkManager.ACTION_TYPE.ADD_ITEM);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }

        Helper.trackEvent("Bookmark", "ShowDialog", "from description");
    }


    /**
     * Flips the panel between maximized and minimized through the host and turns the resize icon
     * to match.
     */
    private void resizeWindow() {
        if (componentBox != null) {
            if (componentBox.isDescriptionViewMaximized()) {
                componentBox.descriptionViewMinimize();
                onMinimize();
            } else {
                componentBox.descriptionViewMaximize();
                onMaximize();
            }
        }
    }


    @Override
    public int getFragmentId() {
        return Configuration.DESCRIPTION_PAGE_ID;
    }

    @Override
    public void addFavorite(int fragmentId, DictItem dictItem) {
        // Applies a favorite added elsewhere only when it concerns the entry shown here.
        if (getFragmentId() != fragmentId && this.dictItem != null && this.dictItem.id == dictItem.id) {
            this.dictItem.favorite = 1;

            if (favoriteToolbarItem != null) {
                favoriteToolbarItem.setState(true);
            }

            if (toolbarAdapter != null) {
                toolbarAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void deleteFavorite(int fragmentId, int dictionaryId) {
        // Applies a favorite removed elsewhere only when it concerns the entry shown here.
        if (getFragmentId() != fragmentId && this.dictItem != null && this.dictItem.id == dictionaryId) {
            this.dictItem.favorite = 0;

            if (favoriteToolbarItem != null) {
                favoriteToolbarItem.setState(false);
            }

            if (toolbarAdapter != null) {
                toolbarAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void updateViews() {
        // Refresh hook: ends any running selection, then brings the toolbar states and note in
        // line with the entry.
        if (selectionCallback != null) {
            selectionCallback.finish();
        }

        if (dictItem != null && favoriteToolbarItem != null && toolbarAdapter != null) {
            favoriteToolbarItem.setState(dictItem.favorite == 1 ? true : false);
            toolbarAdapter.notifyDataSetChanged();

            updateToolBarBookmark();

            updateNote();

            if (descriptionView != null) {
                // The text appearance is reapplied only while the stored size is negative. The
                // current colors are captured before and set again after, so changing the
                // appearance does not change the text color.
                ColorStateList colorStateList = descriptionView.getTextColors();

                if (Configuration.getDescriptionTextSize(getActivity()) < 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        descriptionView.setTextAppearance(Configuration.getTextAppearance(getActivity()));

                    } else {
                        descriptionView.setTextAppearance(getActivity(), Configuration.getTextAppearance(getActivity()));
                    }
                }

                descriptionView.setTextColor(colorStateList);
            }
        }
    }

    /**
     * The button shows the number of bookmarks and the color of the first one. addBookmarkItem
     * inserts at index 0, so the bookmark added most recently sets the color.
     */
    public void updateToolBarBookmark() {
        if (bookmarkToolbarItem != null && dictItem != null && toolbarAdapter != null) {
            // The clear events leave a null list: the word then has no bookmark.
            if (dictItem.bookmarkList == null || dictItem.bookmarkList.size() == 0) {
                bookmarkToolbarItem.setState(false);
            } else {
                bookmarkToolbarItem.setState(dictItem.bookmarkList.size(), dictItem.bookmarkList.get(0).color);
            }

            toolbarAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void addBookmarkItem(int fragmentId, BookmarkItem bookmarkItem) {
        // A bookmark added elsewhere for this entry is inserted at the front of the list, creating
        // the list when it is null.
        if (getFragmentId() != fragmentId && dictItem != null && bookmarkItem.item.id == dictItem.id) {
            if (dictItem.bookmarkList == null) {
                dictItem.bookmarkList = new ArrayList<>();
            }
            dictItem.bookmarkList.add(0, bookmarkItem.bookmark);

            updateToolBarBookmark();
        }
    }


    @Override
    public void deleteBookmarkItem(int fragmentId, int bookmarkId, int dictId) {
        if (getFragmentId() != fragmentId && dictItem != null && dictItem.id == dictId) {
            // The bookmark is found with a probe built from its id; a bookmark not in the list
            // leaves everything unchanged.
            if (dictItem.bookmarkList != null && dictItem.bookmarkList.contains(new Bookmark(bookmarkId))) {
                int idx = dictItem.bookmarkList.indexOf(new Bookmark(bookmarkId));
                dictItem.bookmarkList.remove(idx);

                updateToolBarBookmark();
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;
        if (nextAnim == R.anim.fragment_enter_from_right) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }


        return animation;
    }

    /**
     * Links without an http or https scheme are treated as word titles and looked up. A match
     * opens that word in a new description page, and a miss does nothing. Web links are opened
     * externally.
     */
    @Override
    public void onClickUrlSpan(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            DictItem dictItem = databaseHelper.getItem(url, false, false);
            if (dictItem != null) {
                spannableDescription = null;

                if (componentBox != null) {
                    componentBox.showDescriptionTransitionFragment(dictItem.id);
                }

            }
        } else {
            Helper.openLink(getActivity(), url);
        }
    }

    /**
     * Reverse of the slide-in: fades out while moving 400 px to the right over 200 ms. The
     * caller's listener learns when it ends, for example so the fragment can then be removed.
     */
    public void removeFragmentWithAnimation(Animator.AnimatorListener listener) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(getView(), "alpha", 1.0f, 0f);
        animatorSet.setDuration(200);
        animatorSet.addListener(listener);

        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(getView(), "translationX", 0, 400);

        animatorSet.play(alphaAnim).with(translateAnim);

        animatorSet.start();

    }

    @Override
    public void clearBookmarkItems(int fragmentId) {
        // Clearing from another fragment drops the entry's whole bookmark list and leaves it null;
        // clearBookmarks below does the same.
        if (fragmentId != getFragmentId()) {
            if (dictItem != null) {
                if (dictItem.bookmarkList != null) {
                    dictItem.bookmarkList.clear();
                    dictItem.bookmarkList = null;
                }
                updateToolBarBookmark();
            }
        }
    }

    @Override
    public void clearBookmarks(int fragmentId) {
        if (fragmentId != getFragmentId() && dictItem != null) {
            if (dictItem.bookmarkList != null) {
                dictItem.bookmarkList.clear();
                dictItem.bookmarkList = null;
            }
            updateToolBarBookmark();
        }
    }

    @Override
    public void clearFavorites(int fragmentId) {
        // Clears the favorite flag without checking the entry id, since the broadcast means every
        // favorite was removed.
        if (fragmentId != getFragmentId()) {
            if (dictItem != null) {
                dictItem.favorite = 0;
            }

            if (favoriteToolbarItem != null) {
                favoriteToolbarItem.setState(false);
            }

            if (toolbarAdapter != null) {
                toolbarAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void clearNotes(int fragmentId) {
        // Drops the shown note without checking its entry and hides both note places.
        if (fragmentId != getFragmentId()) {
            if (noteItem != null) {
                noteItem = null;
            }
            updateNote();
        }
    }

    @Override
    public void clearBookmarkItems(int fragmentId, int bookmarkId) {
        // Removes one bookmark by id from this entry's list when another fragment clears it; an
        // unknown id changes nothing.
        if (getFragmentId() != fragmentId && dictItem != null) {
            if (dictItem.bookmarkList != null && dictItem.bookmarkList.contains(new Bookmark(bookmarkId))) {
                int idx = dictItem.bookmarkList.indexOf(new Bookmark(bookmarkId));
                dictItem.bookmarkList.remove(idx);

                updateToolBarBookmark();
            }
        }
    }

    @Override
    public void removeBookmark(int fragmentId, int bookmarkId) {
        // A deleted bookmark is dropped from the entry's list if present, which can change the
        // count and color on the button.
        if (getFragmentId() != fragmentId && dictItem != null && dictItem.bookmarkList != null) {
            int idx = dictItem.bookmarkList.indexOf(new Bookmark(bookmarkId));

            if (idx > -1) {
                dictItem.bookmarkList.remove(idx);
                updateToolBarBookmark();
            }
        }
    }

    @Override
    public void updateBookmark(int fragmentId, Bookmark bookmark) {
        // The bookmark is found with indexOf on the given bookmark. Its color, title and date are
        // copied into the list's own instance rather than replacing that instance.
        if (getFragmentId() != fragmentId && dictItem != null && dictItem.bookmarkList != null) {
            int idx = dictItem.bookmarkList.indexOf(bookmark);
            if (idx > -1) {
                dictItem.bookmarkList.get(idx).color = bookmark.color;
                dictItem.bookmarkList.get(idx).title = bookmark.title;
                dictItem.bookmarkList.get(idx).createDate = bookmark.createDate;

                updateToolBarBookmark();
            }
        }
    }

    @Override
    public boolean checkTtsRunning() {
        if (speechEngine != null && speechEngine.isSpeaking()) {
            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        Log.v("description", "onDestroy");
        Log.v("tts", "ondestroy");


        if (speechEngine != null) {
            speechEngine.stop();
            stopTTSItems(6);
        }

        super.onDestroy();
    }


    /**
     * Lets the host resize the panel after a touch, but only while selection action mode is on.
     */
    private void descriptionViewActionUpEvent() {
        if (componentBox != null && componentBox.isEnabledActionMode()) {
            componentBox.descriptionViewUpdateSize();
        }
    }

    @Override
    public void onError(String utteranceId) {
        onCompleted(utteranceId);
    }

    @Override
    public void onError(String utteranceId, final int code) {
        Log.v("tts", "tts : onError: " + utteranceId + " : " + code);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopTTSItems(7);
                }
            });
        }
    }

    @Override
    public void onCompleted(String utteranceId) {
        Log.v("tts", "tts : onCompleted: " + utteranceId + " : " + (getActivity() != null));

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopTTSItems(8);
                }
            });
        }
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onSpeakingStart(String utteranceId) {
    }

    @Override
    public void mainActivityStoped() {
    }

    @Override
    public void mainActivityDestroyed() {
        if (speechEngine != null) {
            speechEngine.stop();

            speechEngine.shutdown();

            stopTTSItems(10);
        }
        super.mainActivityDestroyed();
    }

    @Override
    public void onInit(final int status, String lang) {
        Log.v("tts", "tts : onInit: " + lang + " : " + status);

        if (status == TextToSpeech.LANG_NOT_SUPPORTED) {

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTTSItems(11);
                    }
                });
            }

            // A page closed before the engine answered has nothing to show it on.
            if (getActivity() == null) return;

            String langDes = "";
            // Compares the reported language with the language part of the configured second code,
            // e.g. "de-DE" gives "de". A match names the second language in the message, anything
            // else the first.
            if (lang.equals(Configuration.getTtsSecondLang(getActivity()).split("-")[0])) {
                langDes = getActivity().getResources().getString(R.string.second_lang_desc);
            } else {
                langDes = getActivity().getResources().getString(R.string.first_lang_desc);
            }

            String error = getActivity().getResources().getString(R.string.activity_tts_not_supported_for_language, langDes);
            Helper.showSnackMessage(footerLayout, error, null);

        } else if (status == TextToSpeech.LANG_MISSING_DATA) {

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTTSItems(12);
                    }
                });
            }

            // Opens the system voice data installer; a failure to start it, such as no activity
            // handling the action, is ignored.
            try {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            } catch (Exception ex) {

            }

        } else if (status == TextToSpeech.LANG_MISSING_DATA) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTTSItems(13);
                    }
                });
            }

        }
    }

    @Override
    public void onAvailable(boolean available, String defaultLang) {

    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == noteTopLayout.getId()) {
            showNoteDialog();
        } else if (view.getId() == noteBottomLayout.getId()) {
            showNoteDialog();
        }

        return false;
    }

    @SuppressLint("StaticFieldLeak")
    public void random() {
        new GetItemsAsysn() {

            int wordId;

            @Override
            protected String doInBackground(String... strings) {
                wordId = WordGenerator.get(getContext(), dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM);

                return null;
            }

            @Override
            protected void onPostExecute(String text) {
                if (wordId < 1) {
                    if (getContext() != null)
                        Toast.makeText(getContext(), R.string.toolbar_random_not_result, Toast.LENGTH_LONG).show();
                } else {
                    // Navigation happens only when this page's description has been rendered.
                    // Clearing the field first means another result arriving on this page finds it
                    // null and is dropped.
                    if (spannableDescription != null) {
                        spannableDescription = null;
                        if (componentBox != null) {
                            componentBox.showDescriptionTransitionFragment(wordId);
                        }

                    }

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    @SuppressLint("StaticFieldLeak")
    private void next() {
        new GetItemsAsysn() {

            int wordId;

            @Override
            protected String doInBackground(String... strings) {
                wordId = WordGenerator.get(getContext(), dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_NEXT);

                return null;
            }

            @Override
            protected void onPostExecute(String text) {
                if (wordId < 1) {
                    if (getContext() != null)
                        Toast.makeText(getContext(), R.string.toolbar_next_not_result, Toast.LENGTH_LONG).show();
                } else {
                    if (spannableDescription != null) {
                        spannableDescription = null;
                        if (componentBox != null) {
                            componentBox.showDescriptionTransitionFragment(wordId);
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Copies according to the stored type: the title only, the description only, or both as
     * "title\nbody". In category mode the category title leads the description part:
     * "title\ncategory\n\nbody" when both are chosen.
     */
    private void copying() {
        if (getContext() != null && dictItem != null) {

            int copyingType = Configuration.getDescriptionToolbarCopyingType(getContext());

            String text = "";

            if (copyingType == Configuration.DESCRIPTION_TOOLBAR_COPYING_TYPE_TITLE) {
                text = dictItem.title;
            } else {
                if (Configuration.isCategoryModeEnabled(getActivity())) {
                    if (dictItem.categoryItem != null) {
                        text += dictItem.categoryItem.title + "\n\n";
                    }
                }

                text += dictItem.description;

                if (copyingType == Configuration.DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH) {
                    text = dictItem.title + "\n" + text;
                }
            }


            try {
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {

                    // The toast shows only once the system reports the clip change, and the
                    // listener then unregisters itself.
                    if (clipChangedListener == null) {
                        clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                            @Override
                            public void onPrimaryClipChanged() {
                                if (getContext() != null) {
                                    Toast.makeText(getContext(), R.string.copying_message, Toast.LENGTH_SHORT).show();
                                    clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
                                }
                            }
                        };
                    }

                    ClipData clip = ClipData.newPlainText("text", text);
                    // The listener is registered before the clip is set, so this very copy
                    // triggers it. Any exception from the clipboard is swallowed.
                    clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
                    clipboardManager.setPrimaryClip(clip);


                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Lets the user pick the copy type. The list starts at the stored type, and the tapped row
     * index is stored as the new type.
     */
    private void copyingManager() {
        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.search_in_clipboard);
            builder.setSingleChoiceItems(R.array.description_toolbar_clipboard_types, Configuration.getDescriptionToolbarCopyingType(getContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Configuration.setDescriptionToolbarCopyingType(which, getActivity());
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {

                    }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void previous() {
        new GetItemsAsysn() {

            int wordId;

            @Override
            protected String doInBackground(String... strings) {
                wordId = WordGenerator.get(getContext(), dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS);

                return null;
            }

            @Override
            protected void onPostExecute(String text) {
                if (wordId < 1) {
                    if (getContext() != null)
                        Toast.makeText(getContext(), R.string.toolbar_previous_not_result, Toast.LENGTH_LONG).show();
                } else {
                    if (spannableDescription != null) {
                        spannableDescription = null;
                        if (componentBox != null) {
                            componentBox.showDescriptionTransitionFragment(wordId, MainActivity.ANIMATION_TYPE.ENTER_FROM_LEFT);
                        }

                    }

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


    /**
     * Opens the list of the entry's category through the host and then closes this panel.
     */
    public void showCategoryItems() {
        if (dictItem != null && dictItem.categoryItem != null) {
            if (componentBox != null) {
                componentBox.showCategoryItems(dictItem.categoryItem);
                closeWindow();
            }
        }
    }

    /**
     * Turns the resize icon from 180 to 360 degrees over 500 ms, or instantly while reloading.
     */
    public void onMinimize() {
        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(resizeButton, "rotation", 180f, 360f);
        rotateAnim.setDuration(reloading ? 0 : 500);
        rotateAnim.start();
    }

    /**
     * Turns the resize icon from 0 to 180 degrees over 500 ms, or instantly while reloading.
     */
    public void onMaximize() {
        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(resizeButton, "rotation", 0f, 180f);
        rotateAnim.setDuration(reloading ? 0 : 500);
        rotateAnim.start();
    }

    /**
     * Searches for the first word of the selected text. An exact title opens that entry directly;
     * otherwise candidates appear in a popup at the touch point, or the search retries with
     * shorter prefixes.
     */
    public void smartSearch(final String text, final MenuItem item) {
        int[] l = new int[2];
        int[] dl = new int[2];

        // Window positions of the page root and the text view; their difference turns a touch
        // point inside the text view into a position inside the page.
        getView().getLocationInWindow(l);
        descriptionView.getLocationInWindow(dl);

        Point p = new Point(0, 0);
        if (lastUpTouchPoint != null) {
            p = lastUpTouchPoint;
        } else if (lastDownTouchPoint != null) {
            p = lastDownTouchPoint;
        }


        // anchors the hidden button at the last touch point so the result popup opens there
        hiddenButton.setTranslationX(p.x + (dl[0] - l[0]));
        hiddenButton.setTranslationY(p.y + (dl[1] - l[1]));

        // Hyphens become spaces, non-letters are cleared by the helper, and only the first word is
        // kept. Example: "well-known term" becomes "well known term" and then "well".
        String txt = text.trim().replace("-", " ").trim();
        txt = Helper.clearNonAlpa(txt, getActivity()).trim();

        if (!txt.isEmpty()) {
            if (txt.indexOf(" ") > 0) {
                txt = txt.substring(0, txt.indexOf(" "));
            }

            final String searchingText = txt;

            // Trace for "walking": removePosition 0 checks the exact title and searches "walking".
            // With no hits, 7 - 7 + 1 = 1 searches "walkin", then 7 - 6 + 1 = 2 searches "walki",
            // and so on.
            smartSearchListener = new SmartSearchListener() {
                @Override
                public void onResult(List<DictItem> items, String smartSearchText, DictItem exactItem) {
                    // The length check comes before the candidate check, so a shortened prefix at
                    // or below SMART_SEARCH_MIN_SEARCH_WORD_LENGHT ends in the toast whatever it
                    // matched.
                    if (exactItem != null) {
                        if (componentBox != null) {
                            componentBox.showDescriptionTransitionFragment(exactItem.id);
                        }
                    } else if (smartSearchText.length() <= Configuration.SMART_SEARCH_MIN_SEARCH_WORD_LENGHT && smartSearchText.length() != searchingText.length()) {
                        if (getContext() != null)
                            Toast.makeText(getContext(), R.string.no_result_for_search, Toast.LENGTH_SHORT).show();
                    } else if (items.size() > 0) {
                        // Each candidate becomes a menu item whose id is the entry id, so a tap
                        // opens that entry directly.
                        final PopupMenu popupMenu = new PopupMenu(getActivity(), hiddenButton);

                        for (int i = 0; i < items.size(); i++) {
                            DictItem dictItem = items.get(i);
                            popupMenu.getMenu().add(Menu.FIRST, dictItem.id, i, dictItem.title);
                        }

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem popMenuItem) {
                                if (componentBox != null) {
                                    componentBox.showDescriptionTransitionFragment(popMenuItem.getItemId());
                                }

                                return true;
                            }
                        });
                        popupMenu.show();
                    } else {
                        // retries with one more character cut from the end
                        int removePosition = searchingText.length() - smartSearchText.length() + 1;
                        getSmartSearch(searchingText, removePosition, smartSearchListener);
                    }
                }
            };

            getSmartSearch(txt, 0, smartSearchListener);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void getSmartSearch(final String text, final int removePosition, final SmartSearchListener listener) {

        new AsyncTask<String, Integer, Void>() {
            List<DictItem> items;
            String searchingStringAfterRemove;
            DictItem exactItem;

            @Override
            protected Void doInBackground(String... strings) {
                searchingStringAfterRemove = text.substring(0, text.length() - removePosition);

                if (!isCancelled()) {
                    if (removePosition == 0) {
                        exactItem = databaseHelper.getItem(text, false, false);
                    }

                    if (exactItem == null) {
                        items = databaseHelper.getSmartSearchItems(Helper.clearSearhText(searchingStringAfterRemove, getActivity()));
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (!isCancelled()) {
                    // Results reach the listener on the main thread unless the task was cancelled.
                    listener.onResult(items, searchingStringAfterRemove, exactItem);

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Callback for one smart search round: the candidates, the prefix actually searched and any
     * exact title match.
     */
    interface SmartSearchListener {
        public void onResult(List<DictItem> items, String smartSearchText, DictItem exactItem);
    }

    /**
     * Selection menu for the description. It keeps only select-all and copy from the system items,
     * adds the page's own actions, and switches link handling off during selection and back on
     * afterwards.
     */
    private class StyleCallback implements ActionMode.Callback {
        ActionMode actionMode;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The mode is kept so that updateViews can end the selection through finish.
            this.actionMode = mode;
            Log.v("description", "setEnableActionMode");
            if (componentBox != null) {
                componentBox.setEnableActionMode(true);
            }

            // Only select-all and copy survive from the system items; every other item is removed.
            List<Integer> allowedItems = new ArrayList<>();
            allowedItems.add(android.R.id.selectAll);
            allowedItems.add(android.R.id.copy);

            List<Integer> actionItemIds = new ArrayList<>();

            // Ids are collected first so that removing items does not shift the indices being
            // walked.
            for (int i = 0; i < menu.size(); i++) {
                actionItemIds.add(menu.getItem(i).getItemId());
            }

            for (int i = 0; i < actionItemIds.size(); i++) {
                if (!allowedItems.contains(actionItemIds.get(i))) {
                    menu.removeItem(actionItemIds.get(i));
                }
            }

            // The default movement method replaces link handling during selection, and
            // onDestroyActionMode restores LinkMovementMethod.
            descriptionView.setMovementMethod(defaultMovementMethod);
            mode.getMenuInflater().inflate(R.menu.textview_selection_mode_two_language_v2, menu);

            // Without speech support both speech entries go. Otherwise a single-language setup
            // keeps the plain entry, and a two-language setup keeps the entry with the language
            // submenu.
            if (!Configuration.isTtsSupport(getActivity())) {
                menu.removeItem(R.id.textview_selection_tts);
                menu.removeItem(R.id.textview_selection_tts_two_language);

            } else {
                if (Configuration.isMonolingual(getActivity())) {
                    menu.removeItem(R.id.textview_selection_tts_two_language);
                } else {
                    menu.removeItem(R.id.textview_selection_tts);
                }
            }

            if (!Configuration.isSupportAddWord(getContext())) {
                menu.removeItem(R.id.textview_selection_add);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed on prepare.
            return false;
        }

        public void finish() {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            boolean res = true;

            final int start = descriptionView.getSelectionStart();
            final int end = descriptionView.getSelectionEnd();


            int id = item.getItemId();


            Log.v("description", "id: " + item.getItemId() + "; title:" + item.getTitle() + "; groupId: " + item.getGroupId());

            if (id == R.id.textview_selection_add) {
                // Adds the selected text as a new word, but only when the holder's text view has
                // text and the selection is non-empty and inside it. A new entry opens in the
                // panel. An existing one raises an alert, which offers its editor when editing is
                // supported.
                if (PageDescriptionHolder.descriptionView != null &&
                        PageDescriptionHolder.descriptionView.getText().length() > 0 &&
                        (end > start) &&
                        PageDescriptionHolder.descriptionView.getText().length() >= end) {


                    EditManager dialog = EditManager.newInstance(-1, PageDescriptionHolder.descriptionView.getText().toString().substring(start, end), -1, EditManager.ACTION_TYPE.ADD);
                    dialog.setListener(new EditManager.AddDialogListener() {
                        @Override
                        public void itemAdded(DictItem dictItem) {

                            if (componentBox != null) {
                                componentBox.showDescription(dictItem.id, getFragmentId());
                            }
                        }

                        @Override
                        public void itemRemoved() {

                        }

                        @Override
                        public void itemExists(final DictItem existingDictItem) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.edit_dialog_alert_dialog_word_exists_message);


                            if (Configuration.isSupportEditWord(getContext())) {
                                builder.setPositiveButton(R.string.edit_dialog_alert_dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {


                                        // The add dialog is looked up by its tag and dismissed
                                        // before the editor for the existing entry opens.
                                        Fragment fragmentByTag = getFragmentManager().findFragmentByTag("show_add_manager");
                                        if (fragmentByTag != null) {
                                            ((DialogFragment) fragmentByTag).dismiss();
                                        }

                                        EditManager editManager = EditManager.newInstance(existingDictItem.id, null, -1, EditManager.ACTION_TYPE.UPDATE);
                                        editManager.setListener(PageDescription.this);

                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            try {
                                                editManager.show(getFragmentManager(), "edit_dialog");
                                            } catch (Exception ex) {
                                                Crashlytics.logException(ex);
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton(android.R.string.no, null);
                            } else {
                                builder.setPositiveButton(android.R.string.ok, null);

                            }

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                    dialog.show(getFragmentManager(), "show_add_manager");

                    Helper.trackEvent("Description", "add", "");
                }
            } else if (id == R.id.textview_selection_share) {
                // Shares the selected range of the plain description, then ends the selection.
                Helper.share(dictItem.description, start, end, getActivity());
                mode.finish();
            } else if (id == R.id.textview_selection_search) {
                // Search runs on the selected text only when the holder is filled and the
                // selection is non-empty and inside the text.
                if (PageDescriptionHolder.activity != null && PageDescriptionHolder.descriptionView != null && PageDescriptionHolder.descriptionView.getText().length() > 0) {
                    if ((end > start) && PageDescriptionHolder.descriptionView.getText().length() >= end) {
                        smartSearch(PageDescriptionHolder.descriptionView.getText().toString().substring(start, end), item);
                        Helper.trackEvent("Description", "search", "");
                    }

                }
            } else if (id == R.id.textview_selection_tts) {
                Helper.trackEvent("TTS", "start", "toolbar");

                String selection = descriptionView.getText().toString().substring(start, end);
                startTts(null, SpeechEngine.Lang.FIRST_LANG, selection);

            } else if (id == R.id.textview_selection_tts_lang_1) {
                Helper.trackEvent("TTS", "start", "toolbar lang 1");

                String selection = descriptionView.getText().toString().substring(start, end);
                startTts(null, SpeechEngine.Lang.FIRST_LANG, selection);

            } else if (id == R.id.textview_selection_tts_lang_2) {
                Helper.trackEvent("TTS", "start", "toolbar lang 2");

                String selection = descriptionView.getText().toString().substring(start, end);
                startTts(null, SpeechEngine.Lang.SECOND_LANG, selection);

            } else {
                // false lets the text view handle the kept system items, select-all and copy,
                // itself.
                res = false;
            }

            return res;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

            if (componentBox != null) {
                componentBox.setEnableActionMode(false);
                componentBox.descriptionViewUpdateSize();
            }
        }
    }

    /**
     * Static slots written in onCreateView and read by the render task and the selection menu. The
     * most recently built page overwrites them.
     */
    private static class PageDescriptionHolder {
        public static TextView descriptionView;
        public static Activity activity;

    }


}
