package com.bravolor.mainmodel.appads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bravolor.mainmodel.helper.Helper;

/**
 * The promoted app on the description page: icon, title, description and an info icon. A tap
 * (request) counts the click for the app's token and opens the app; close hides the layout.
 * The page layout declares it with those views as its children.
 */
public class AppAdsLayout extends LinearLayout {

    private AppItem appItem;

    public AppAdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppItem(AppItem appItem) {
        this.appItem = appItem;
    }

    /**
     * Counts the click and opens the app: an app entry (empty url) is launched when installed and
     * shown in the store otherwise; any other url is opened as given.
     */
    public void request() {
        Context context = getContext();
        AppAds.updateClickEvent(appItem.token(), context);

        if (appItem.url.isEmpty()) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appItem.packageId);
            if (launchIntent != null) {
                Helper.trackEvent("AppAds", "Launch", appItem.packageId);
                context.startActivity(launchIntent);
            } else {
                Helper.trackEvent("AppAds", "Open", appItem.packageId);
                Helper.openStorePage(context, appItem.packageId);
            }
        } else {
            Helper.trackEvent("AppAds", "Open", "Link: " + appItem.url);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appItem.url)));
        }
    }

    public void close() {
        setVisibility(View.GONE);
    }
}
