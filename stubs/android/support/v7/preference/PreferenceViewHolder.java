/*
 * Stand-in for PreferenceViewHolder of the support preference library (com.android.support:preference-v7),
 * which no registry here serves: a RecyclerView.ViewHolder over a preference's row.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

  public PreferenceViewHolder(View itemView) {
    super(itemView);
  }

  public View findViewById(int id) {
    return itemView.findViewById(id);
  }
}
