/*
 * A RecyclerView that reports zero top fading edge strength, so when fading edges are enabled only
 * the bottom edge fades while the list scrolls.
 */
package com.fenvelio.westickers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class BottomFadingRecyclerView extends RecyclerView {

  public BottomFadingRecyclerView(Context context) {
    super(context);
  }

  public BottomFadingRecyclerView(Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public BottomFadingRecyclerView(Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }


  /**
   * Returning zero suppresses the top fade whatever the scroll position.
   */
  @Override
  protected float getTopFadingEdgeStrength() {
    return 0;
  }

}
