/*
 * A checkbox preference whose title may wrap onto several lines instead of staying on one. The
 * constructors only pass their arguments to CheckBoxPreference, and onBindViewHolder changes the
 * title view after the normal binding.
 */
package com.cyralor.arbainnawawiarabdanterjemah;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Binds the created View to the data for this Preference and lets the title wrap over several
   * lines.
   */
  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    // The change comes after super, so it applies to the title view as the superclass binding left
    // it.
    super.onBindViewHolder(holder);
    TextView title = (TextView) holder.findViewById(android.R.id.title);
    // A layout without the android.R.id.title view gives null, and the change is then skipped.
    if (title != null) {
      title.setSingleLine(false);
    }
  }
}
