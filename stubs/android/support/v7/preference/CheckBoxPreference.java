/*
 * Stand-in for CheckBoxPreference of the support preference library (com.android.support:preference-v7),
 * which no registry here serves. It hands the work on to the framework's android.preference.CheckBoxPreference
 * and binds a PreferenceViewHolder's row through the framework's onBindView.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

  public CheckBoxPreference(Context context) {
    super(context);
  }

  public CheckBoxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CheckBoxPreference(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public void onBindViewHolder(PreferenceViewHolder holder) {
    onBindView(holder.itemView);
  }
}
