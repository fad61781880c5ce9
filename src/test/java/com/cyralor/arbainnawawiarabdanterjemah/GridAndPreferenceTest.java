/*
 * Checks that ColumnGridLayoutManager keeps the span count it was built with until the main looper
 * runs the pending layout. After that layout it sets the count from how the grid's width compares
 * with the portrait screen width, and in landscape it keeps the count. It also checks that
 * CustomCheckboxPreference.onBindViewHolder rebinds a row made by getView with a new title, a
 * checked state and a title that may wrap. Each grid test calls attachGrid, which replaces the
 * activity's content with a new RecyclerView.
 */
package com.cyralor.arbainnawawiarabdanterjemah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GridAndPreferenceTest {
  /**
   * JUnit creates a new instance for each test, so each test gets a fresh activity, and each
   * attachGrid call replaces that activity's content view.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /** A two-column grid in a view of that width, attached to the activity's window but not laid out. */
  private ColumnGridLayoutManager attachGrid(int width) {
    RecyclerView view = new RecyclerView(activity);
    ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
    view.setLayoutManager(layoutManager);
    FrameLayout root = new FrameLayout(activity);
    root.addView(view, new FrameLayout.LayoutParams(width, 100));
    activity.setContentView(root);
    return layoutManager;
  }

  @Test
  public void gridWiderThanThePortraitScreenGetsMoreColumnsOnceLaidOut() {
    int screenWidth = DeviceUtils.getScreenWidth(activity);
    ColumnGridLayoutManager layoutManager = attachGrid(2 * screenWidth);
    // No layout has run yet, so the count is still the 2 passed to the constructor.
    assertEquals(2, layoutManager.getSpanCount());

    // Idling the main looper runs the queued layout, and the span count changes only after that.
    shadowOf(Looper.getMainLooper()).idle();
    // A column of half the screen: twice the screen's width takes four.
    assertEquals(4, layoutManager.getSpanCount());

    // Attached again, it keeps them: the column width it aims at is still half the screen.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // The content frame's first child is the FrameLayout set by attachGrid, and that FrameLayout's
    // first child is the RecyclerView.
    View grid = root.getChildAt(0);
    root.removeView(grid);
    // Removing the view and adding it back detaches and reattaches it at the same width, which
    // queues a new layout.
    root.addView(grid);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4, layoutManager.getSpanCount());
  }

  @Test
  public void gridNarrowerThanThePortraitScreenGetsFewerColumnsOnceLaidOut() {
    ColumnGridLayoutManager layoutManager = attachGrid(DeviceUtils.getScreenWidth(activity) / 2);
    shadowOf(Looper.getMainLooper()).idle();
    // Half the screen width holds one column of half the screen, so the count drops from 2 to 1.
    assertEquals(1, layoutManager.getSpanCount());
  }

  @Test
  @Config(qualifiers = "land")
  public void gridInLandscapeKeepsItsColumns() {
    // In portrait, four screen widths would give 4 / 0.5 = 8 columns, but the land qualifier keeps
    // the constructor's 2.
    ColumnGridLayoutManager layoutManager = attachGrid(4 * DeviceUtils.getScreenWidth(activity));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, layoutManager.getSpanCount());
  }

  @Test
  public void checkboxPreferenceBindsItsRowWithAWrappingTitle() {
    CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
    preference.setTitle("Putar otomatis");
    // With no view to reuse, getView builds a new row, and its title is still held to one line.
    View row = preference.getView(null, new FrameLayout(activity));
    TextView title = row.findViewById(android.R.id.title);
    assertTrue(title.isSingleLine());

    preference.setTitle("Unduh audio sebelum diputar, lalu simpan di perangkat");
    preference.setChecked(true);
    // Binding the same row through a holder must write the new title and checked state into the
    // views found above, and it also lets the longer title wrap.
    preference.onBindViewHolder(new PreferenceViewHolder(row));

    assertEquals("Unduh audio sebelum diputar, lalu simpan di perangkat", title.getText().toString());
    assertFalse(title.isSingleLine());
    assertTrue(((CheckBox) row.findViewById(android.R.id.checkbox)).isChecked());
  }
}
