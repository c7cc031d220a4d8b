/*
 * A checkbox preference that works like the support library's CheckBoxPreference, except that each
 * time its row is bound, the title text may wrap over several lines instead of being held to one.
 */
package com.brivoro.ArashBrokenAngelMP3Offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * Each constructor passes its arguments unchanged to the matching superclass constructor.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Binds views in a PreferenceViewHolder to their associated members.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds the row first, so the title already holds its text before the line
        // setting changes.
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Layouts without a view carrying the platform title id are left as they are.
        if (title != null) {
            title.setSingleLine(false);
        }
    }

}
