package com.cyralor.arbainnawawiarabdanterjemah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Custom {@link GridLayoutManager} that attempts to automatically adjust the number of columns of
 * displayed items in order to maintain a consistent item width; you can think of this as similar
 * to an "auto-fill" grid layout in CSS.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Candidate span counts run from 1 up to the requested count plus 8.
   */
  private static final int COLUMN_SPAN_ADJUSTMENT_RANGE = 9;

  protected int columnCount;
  protected WeakReference<RecyclerView>
      recyclerViewRef =
          new WeakReference<>(null);

  public ColumnGridLayoutManager(Context context, int columnCount) {
    super(context, columnCount);
  }

  /**
   * Returns spanCount unchanged when detached, not yet laid out, or in landscape. spanCount must
   * be positive, since it divides the screen width. Example: screen 1080, spanCount 3, view width
   * 1000. The target is 360, and the deltas are 640, 140, 27, then 110. The search stops at the
   * rise and returns 3.
   */
  protected final int computeSpanCount(int spanCount) {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return spanCount;
    }

    // Not yet laid out.
    if (recyclerView.getWidth() == 0) {
      // Recomputes once the first layout gives the view a width.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      return spanCount;
    }

    Context context = recyclerView.getContext();
    if (DeviceUtils.isPortrait(context)) {
      // Pick the span count whose column width is closest to the target column width.
      int width = recyclerView.getWidth();
      int targetGridColumnWidth = DeviceUtils.getScreenWidth(context) / spanCount;
      int smallestColumnWidthDelta = Integer.MAX_VALUE;
      int previousColumnWidthDelta = Integer.MAX_VALUE;
      int computedSpanCount = spanCount;
      for (int i = 1 - spanCount; i < COLUMN_SPAN_ADJUSTMENT_RANGE; i++) {
        int newSpanCount = spanCount + i;
        int currentColumnWidthDelta = Math.abs(width / newSpanCount - targetGridColumnWidth);
        if (currentColumnWidthDelta < smallestColumnWidthDelta) {
          computedSpanCount = newSpanCount;
          smallestColumnWidthDelta = currentColumnWidthDelta;
        } else if (currentColumnWidthDelta > previousColumnWidthDelta) {
          return computedSpanCount;
        }
        previousColumnWidthDelta = currentColumnWidthDelta;
      }
      return computedSpanCount;
    }
    recyclerView.getWidth();
    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    // Weak so the layout manager does not keep a detached view alive.
    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    // Calls super so columnCount keeps the requested count, and every recompute starts from it
    // rather than from an earlier result.
    super.setSpanCount(computeSpanCount(columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // Records the requested count that computeSpanCount adapts from.
    columnCount = spanCount;
  }

  /**
   * Listens for completion of view layout process and then adjusts column span count to
   * accommodate the width of the view.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;
    public SpanCountUpdater(RecyclerView view) {
      recyclerView = view;
    }

    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // removeGlobalOnLayoutListener is the name used before API 16. The listener removes itself
        // so it runs only once.
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // Calls super so the computed value does not overwrite columnCount.
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
    }
  }
}
