package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.bravolor.mainmodel.others.MyTagHandler;
import com.bravolor.model.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers for search text, SQL search clauses, text display and common actions.
 */
public class Helper {

    private static final String TAG = "helper";

    public interface ClickSpanListener {
        void onClickUrlSpan(String url);
    }

    /**
     * ******************************************
     * ************ Text and search *************
     * ******************************************
     */

    /**
     * Replaces every character that R.array.replacer_maps maps ("a:b" turns a into b).
     */
    public static String clearTextWithReplaceMap(String text, Context context) {
        Map<Character, Character> replacerMaps = Configuration.getReplacerMaps(context);
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Character replacement = replacerMaps.get(c);
            builder.append(replacement != null ? replacement : c);
        }
        return builder.toString();
    }

    /**
     * The search form of a title, as stored in ii_col_text_1 and iu_s_title: lower case in the
     * dictionary's locale, accents removed when R.bool.normalize_text is set, and only letters,
     * digits, spaces and the characters of R.string.special_character kept (a character of
     * R.string.special_character_begining is kept as the first character too). Runs of spaces
     * become one space and the ends are trimmed. E.g. "Hello,  World!" gives "hello world".
     */
    public static String generateSearchTitle(Context context, String title) {
        String text = title.toLowerCase(Configuration.getLocale(context));

        if (Configuration.isNormalizeText(context)) {
            text = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        }

        String special = Configuration.getSpecialCharacter(context);
        String specialBegining = Configuration.getSpecialCharacterBegining(context);

        text = text.trim();
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c) || special.indexOf(c) > -1
                    || (builder.length() == 0 && specialBegining.indexOf(c) > -1)) {
                builder.append(c);
            } else if (Character.isWhitespace(c)) {
                if (builder.length() > 0 && builder.charAt(builder.length() - 1) != ' ') {
                    builder.append(' ');
                }
            }
        }
        return builder.toString().trim();
    }

    /**
     * Brings typed search text into the form of generateSearchTitle, after the replace map.
     * Text made only of other characters gives "".
     */
    public static String clearSearhText(String text, Context context) {
        return generateSearchTitle(context, clearTextWithReplaceMap(text, context));
    }

    /**
     * Keeps only letters and whitespace, e.g. "it's (2)" gives "its ".
     */
    public static String clearNonAlpa(String text, Activity activity) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c) || Character.isWhitespace(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Fills the %s of "... LIKE %s" with a quoted pattern for the search filter mode: titles that
     * start with the text (the default) or end with it.
     */
    public static String getQuery(Context context, String sql, String text) {
        return String.format(sql, quote(likePattern(context, text.replace("'", "''"))));
    }

    /**
     * As getQuery, with %, _ and \ in the text matched literally (ESCAPE '\').
     */
    public static String getQuery_v2(Context context, String sql, String text) {
        String escaped = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
        return String.format(sql, quote(likePattern(context, escaped)) + " ESCAPE '\\'");
    }

    /**
     * Fills the %s of "... MATCH %s" with a full-text expression in which every word of the text
     * is a prefix, e.g. "big ca" gives 'big* ca*' (both words, in any order).
     */
    public static String getQueryFts3(Context context, String sql, String text) {
        StringBuilder builder = new StringBuilder();
        for (String word : ftsWords(text)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(word).append('*');
        }
        return String.format(sql, quote(builder.toString()));
    }

    /**
     * As getQueryFts3, but the words must follow each other in the title, the last one as a
     * prefix: "big ca" gives '"big ca*"'.
     */
    public static String getQueryFts3_v2(Context context, String sql, String text) {
        StringBuilder builder = new StringBuilder();
        for (String word : ftsWords(text)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(word);
        }
        return String.format(sql, quote("\"" + builder.toString() + "*\""));
    }

    private static String likePattern(Context context, String text) {
        if (Configuration.getFilterMode(context) == Configuration.FILTER_MATCH_CRITERIA_ENDSWITH_FLAG) {
            return "%" + text;
        }
        return text + "%";
    }

    /**
     * Words of the text with every character that is not a letter or digit taken as a separator,
     * so no full-text operator or quote reaches the expression.
     */
    private static List<String> ftsWords(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static String quote(String text) {
        return "'" + text + "'";
    }

    /**
     * Gunzips a compressed body into UTF-8 text.
     */
    public static String decompress(byte[] data) throws IOException {
        GZIPInputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
            }
        } finally {
            inputStream.close();
        }
        return outputStream.toString("UTF-8");
    }

    /**
     * Order of the words in a bookmark: Configuration.SORT_BY_DATE_DESC (0) and SORT_BY_DATE_ASC
     * (1) by the date the word was bookmarked, SORT_BY_NAME_DESC (2) and SORT_BY_NAME_ASC (3) by
     * title.
     */
    public static Comparator<? super DictItem> getComparator(final int orderType) {
        return new Comparator<DictItem>() {
            @Override
            public int compare(DictItem item0, DictItem item1) {
                if (orderType == Configuration.SORT_BY_DATE_ASC) {
                    return compareInt(item0.bookmarkDate, item1.bookmarkDate);
                } else if (orderType == Configuration.SORT_BY_NAME_DESC) {
                    return item1.title.compareToIgnoreCase(item0.title);
                } else if (orderType == Configuration.SORT_BY_NAME_ASC) {
                    return item0.title.compareToIgnoreCase(item1.title);
                }
                return compareInt(item1.bookmarkDate, item0.bookmarkDate);
            }
        };
    }

    private static int compareInt(int a, int b) {
        return (a < b) ? -1 : ((a == b) ? 0 : 1);
    }

    /**
     * ******************************************
     * ******************* UI *******************
     * ******************************************
     */

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String text) {
        return Html.fromHtml(text, null, new MyTagHandler());
    }

    /**
     * Copies the text and replaces each URLSpan with a span that hands its URL to the listener.
     * The view is not touched, so this may run off the main thread.
     */
    public static SpannableString clickify(TextView textView, Spanned spanned, final ClickSpanListener listener) {
        SpannableString spannableString = new SpannableString(spanned);

        for (final URLSpan urlSpan : spannableString.getSpans(0, spannableString.length(), URLSpan.class)) {
            int start = spannableString.getSpanStart(urlSpan);
            int end = spannableString.getSpanEnd(urlSpan);
            int flags = spannableString.getSpanFlags(urlSpan);
            spannableString.removeSpan(urlSpan);

            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onClickUrlSpan(urlSpan.getURL());
                }
            }, start, end, flags);
        }

        return spannableString;
    }

    /**
     * Looks up PopupMenu's private mPopup field by reflection and calls setForceShowIcon(true) on
     * it. Any failure is caught, and the menu then shows without icons.
     */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A long snackbar with a close action; the listener, when given, runs on close.
     */
    public static void showSnackMessage(View view, int resId, View.OnClickListener closeListener) {
        showSnackMessage(view, view.getResources().getString(resId), closeListener);
    }

    public static void showSnackMessage(View view, String message, final View.OnClickListener closeListener) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (closeListener != null) {
                            closeListener.onClick(v);
                        }
                    }
                }).show();
    }

    /**
     * Asks for confirmation and runs the listener on yes. skip runs it at once without asking; so
     * does a disabled confirmation setting unless forceShow is set. title 0 means no title.
     */
    public static void promptConfirmationDialog(int message, int title, Context context, boolean forceShow,
                                                boolean skip, DialogInterface.OnClickListener listener) {
        if (skip || (!forceShow && !Configuration.isDisplayConfirmationDialogEnabled(context))) {
            listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public static int getColorFromAttr(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * ******************************************
     * **************** Actions *****************
     * ******************************************
     */

    /**
     * Shares the text from start to end, or all of it when start is -1; with
     * R.bool.include_app_name_on_share the app's name and store link are added.
     */
    public static void share(String text, int start, int end, Activity activity) {
        if (start > -1 && end > start && end <= text.length()) {
            text = text.substring(start, end);
        }

        if (Configuration.includeAppLinkOnShareData(activity)) {
            text += "\n\n" + activity.getString(R.string.app_name) + "\n"
                    + "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.toolbar_share)));
    }

    public static void openLink(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the mail app with a message about the app; source names where it was started.
     */
    public static void contact(Activity activity, String source) {
        sendMail(activity, activity.getString(R.string.app_name) + " (" + source + ")");
    }

    public static void submitIdea(Context context) {
        sendMail(context, context.getString(R.string.app_name) + ": " + context.getString(R.string.helper_submit_idea_subject));
    }

    private static void sendMail(Context context, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.v(TAG, "no mail app: " + e.getMessage());
        }
    }

    /**
     * Opens the app's store page.
     */
    public static void rateApp(Activity activity) {
        openStorePage(activity, activity.getPackageName());
    }

    /**
     * Opens a package's store page, in the market app when there is one.
     */
    public static void openStorePage(Context context, String packageId) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean externalStorageAvialable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Analytics event; written to the log.
     */
    public static void trackEvent(String category, String action, String label) {
        Log.v("analytics", category + " / " + action + " / " + label);
    }

    public static void trackEvent(String category, String action, String label, int value) {
        Log.v("analytics", category + " / " + action + " / " + label + " / " + value);
    }
}
