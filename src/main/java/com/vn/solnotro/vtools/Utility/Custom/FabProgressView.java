/*
 * Frame that wraps an inflated layout holding a floating action button and a circular progress
 * bar, and forwards a few calls to each of them. Every method checks its child for null, so if the
 * layout lacks those ids the setters do nothing and both queries return false.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.clans.fab.FloatingActionButton;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.vn.solnotro.vtools.R;

public class FabProgressView extends FrameLayout {
  private FloatingActionButton mFab;
  private CircularProgressBar mProgressBar;

  public FabProgressView(@NonNull Context context) {
    super(context);
    init();
  }

  public FabProgressView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    @SuppressLint("InflateParams")
    View fabProgress = inflate(getContext(), R.layout.item_fab_progress, null);
    mFab = fabProgress.findViewById(R.id.fabCustom);
    mProgressBar = fabProgress.findViewById(R.id.cpbCustom);
    addView(fabProgress);
  }

  public boolean isEnabledFab() {
    if (mFab != null) {
      return mFab.isEnabled();
    }
    return false;
  }

  public boolean isProgressShownFab() {
    return mProgressBar != null && mProgressBar.getVisibility() == VISIBLE;
  }

  public void setEnabledFab(boolean enabled) {
    if (mFab != null) {
      mFab.setEnabled(enabled);
    }
  }

  public void setImageDrawableFab(Drawable drawable) {
    if (mFab != null) {
      mFab.setImageDrawable(drawable);
    }
  }

  public void setIndeterminateFab(boolean visible) {
    if (mProgressBar != null) {
      if (visible) {
        mProgressBar.setVisibility(VISIBLE);
      } else {
        // INVISIBLE rather than GONE keeps the bar's space in the layout while it is hidden.
        mProgressBar.setVisibility(INVISIBLE);
      }
    }
  }

  public void setOnClickListenerFab(OnClickListener listener) {
    if (mFab != null) {
      // The button takes the container's id, so a shared listener that switches on the clicked
      // view's id sees the id given to this view.
      mFab.setId(getId());
      mFab.setOnClickListener(listener);
    }
  }
}
