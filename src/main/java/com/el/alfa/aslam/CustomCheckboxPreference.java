package com.el.alfa.aslam;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Check box preference whose title may wrap over several lines. All four superclass constructors
 * are mirrored so it can be inflated from preference XML with any style arguments.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {


    public CustomCheckboxPreference (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference (Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference (Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Binds the view to the preference and lets the title wrap over several lines.
     *
     * @param holder The Preference View that shows this Preference.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        // Find the TextView in the inflated view of this Preference's layout
        final TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // Layouts without an android.R.id.title view are left unchanged.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
