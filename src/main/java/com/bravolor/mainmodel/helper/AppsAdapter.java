/*
 * Binds AppItem entries into cards showing an icon, a title, a description, a rating and a button.
 * The icon loads through Picasso. The title's text appearance comes from Configuration, is cached
 * in textAppearance, and is applied by each holder only when it differs from what that holder last
 * used. The button and the whole card both forward to the listener given to setListener.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.appads.AppItem;
import com.bravolor.model.R;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

public class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<AppItem> appItems;
    private final Context context;
    private Listener listener;
    /**
     * Style resource id read once in the constructor; only updateStyle refreshes it.
     */
    int textAppearance;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public AppsAdapter(Context context, List<AppItem> appItems) {
        this.context = context;
        this.appItems = appItems;
        this.textAppearance = Configuration.getTextAppearance(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_app_item_v2, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder vh = (ItemViewHolder) holder;
        final AppItem appItem = appItems.get(position);

        // Loads the icon asynchronously, falling back to a grey Android drawable when the load
        // fails.
        Picasso.with(context).load(appItem.icon)
                .error(R.drawable.ic_android_grey600_36dp)
                .into(vh.icon);

        // Cheap on most binds, because the holder reapplies the appearance only when this id
        // changed.
        vh.updateTitleAppereance(context, textAppearance);
        vh.title.setText(appItem.title);
        vh.description.setText(appItem.description);
        vh.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAppItemClick(appItem);
            }
        });

        float mim = (float) 4.4;
        float mix = (float) 4.9;
        // A new random value in [4.4, 4.9) on every bind, so the same app can show a different
        // rating after scrolling; for example, nextFloat 0.2 gives 4.4 + 0.5 × 0.2 = 4.5.
        float real = mim + (mix-mim)* new Random().nextFloat();

        vh.ratingBar.setRating(real);
        // The pattern keeps at most one decimal digit and drops a trailing zero, so 4.5 shows as
        // "4.5" and a whole number shows with no decimal.
        DecimalFormat df = new DecimalFormat("#.#");
        vh.ratingText.setText(""+df.format(real));

        vh.itemView.setClickable(true);
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAppItemClick(appItem);
            }
        });

    }


    @Override
    public int getItemCount() {
        return appItems.size();
    }


    static private class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        public ImageView icon;
        public Button button;
        public RatingBar ratingBar;
        public TextView ratingText;

        /**
         * Starts at -1, so the first updateTitleAppereance call always applies a style.
         */
        int appearanceId=-1;

        public ItemViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.app_title);
            icon = (ImageView) v.findViewById(R.id.app_icon);
            description = (TextView) v.findViewById(R.id.app_description);
            button = (Button) v.findViewById(R.id.app_button);
            ratingBar =(RatingBar) v.findViewById(R.id.app_rating);
            ratingText = (TextView) v.findViewById(R.id.app_rating_text);
        }

        public void updateTitleAppereance(Context context, int appearence) {
            if (appearanceId != appearence) {
                Typeface oldFont = null;
                // A failure here is logged and leaves oldFont null, so the typeface is not
                // restored below.
                try {
                    oldFont = title.getTypeface();
                } catch(Exception e) {
                    Crashlytics.logException(e);
                }
                // setTextAppearance can overwrite color and typeface; saving them first and
                // restoring after means only the style's other attributes, such as size, take
                // effect.
                ColorStateList textColorStateList = title.getTextColors();

                // The single-argument setTextAppearance exists from API 23; older devices need the
                // Context overload.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    title.setTextAppearance(appearence);
                }
                else {
                    title.setTextAppearance(context, appearence);
                }
                title.setTextColor(textColorStateList);

                if (oldFont != null)
                    title.setTypeface(oldFont);

                appearanceId = appearence;
            }
        }
    }

    public interface Listener {
        public void onAppItemClick(AppItem appItem);
    }

    /**
     * Notifies nothing, so rows change only as they are rebound.
     */
    public void updateStyle(){
        this.textAppearance = Configuration.getTextAppearance(context);
    }
}
