/*
 * Wraps the layout_background layout, whose FrameLayout root holds one required FrameLayout with
 * ID overlap. Inflation goes through bind, which looks that child up and either returns the holder
 * or throws naming the missing field.
 */
package com.skydoves.needs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.skydoves.needs.R;

public final class LayoutBackgroundBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout overlap;

  private LayoutBackgroundBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout overlap) {
    this.rootView = rootView;
    this.overlap = overlap;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBackgroundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBackgroundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout root, not the parent; attaching, if
    // asked, happens next.
    View root = inflater.inflate(R.layout.layout_background, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBackgroundBinding bind(@NonNull View rootView) {
    // Holds the field name of the view being looked up, reported if it is missing.
    String missingId;
    // Only one lookup exists, so a failure always reports overlap.
    missingId: {
      missingId = "overlap";
      FrameLayout overlap = (FrameLayout) rootView.findViewById(R.id.overlap);
      if (overlap == null) {
        break missingId;
      }

      // Casting the argument requires bind to be given a FrameLayout root.
      return new LayoutBackgroundBinding((FrameLayout) rootView, overlap);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
