/*
 * On click, opens a dialog listing the theme swatches, each row painted in its own colour with a
 * tick on the one currently stored, and persists the tapped colour. Nothing is kept between
 * clicks: the list and the current colour are read fresh each time.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravolor.model.R;

/**
 * The theme colour entry of the settings: a list of the R.array.primarycolors swatches. The chosen
 * colour is stored as an int under its key (Configuration.KEY_PRIMARY_COLOR), the form that
 * Configuration and SettingActivity.fixColorPicker read.
 */
public class PrimaryColorPreference extends Preference {

    public PrimaryColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        final String[] colors = getContext().getResources().getStringArray(R.array.primarycolors);
        // With nothing stored, the default is the swatch at the index held in the
        // defaultcolorindex string, e.g. "2" selects colors[2]; every entry must be a colour
        // string that Color.parseColor accepts.
        final int current = getPersistedInt(Color.parseColor(colors[Integer.parseInt(getContext().getString(R.string.defaultcolorindex))]));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, colors) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                int color = Color.parseColor(colors[position]);
                view.setBackgroundColor(color);
                view.setTextColor(Color.WHITE);
                // Rows are matched by parsed colour value, so the tick follows the stored int
                // rather than a list position.
                view.setText(color == current ? "\u2713" : "");
                return view;
            }
        };

        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the int is stored; the dialog closes on the tap, and the next click
                        // shows the tick on the new colour.
                        persistInt(Color.parseColor(colors[which]));
                    }
                })
                .show();
    }
}
