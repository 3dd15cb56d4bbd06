package com.bravolor.mainmodel.appads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;
import com.squareup.picasso.Picasso;

/**
 * The promoted app on the description page: icon, title, description and an info icon. A tap
 * (request) counts the click for the app's token and opens the app; close hides the layout.
 * Declared in a page layout with or without children; without any it inflates its own.
 */
public class AppAdsLayout extends LinearLayout {

    private AppItem appItem;

    public AppAdsLayout(Context context) {
        super(context);
    }

    public AppAdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppAdsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() == 0) {
            LayoutInflater.from(getContext()).inflate(R.layout.app_ads_layout_content, this, true);
        }
    }

    public void setAppItem(AppItem appItem) {
        this.appItem = appItem;

        ImageView iconView = (ImageView) findViewById(R.id.desc_app_icon);
        TextView titleView = (TextView) findViewById(R.id.desc_app_title);
        TextView descriptionView = (TextView) findViewById(R.id.desc_app_description);

        titleView.setText(appItem.title);
        descriptionView.setText(appItem.description);
        Picasso.with(getContext())
                .load(appItem.icon)
                .error(R.drawable.ic_android_grey600_48dp)
                .into(iconView);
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
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appItem.packageId)));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appItem.packageId)));
                }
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
