/*
 * Binds the four child views of the item_needs layout to typed fields so callers can reach them
 * without repeated lookups. Either inflate method creates the layout and hands its root to bind.
 * Bind finds each child by ID and fails on the first one absent; otherwise it builds the immutable
 * holder through the private constructor. getRoot then returns the LinearLayout root.
 */
package com.skydoves.needs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.skydoves.needs.R;

public final class ItemNeedsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView itemNeedsDescription;

  @NonNull
  public final AppCompatImageView itemNeedsImage;

  @NonNull
  public final AppCompatTextView itemNeedsRequire;

  @NonNull
  public final AppCompatTextView itemNeedsTitle;

  /**
   * Only bind calls this, after every lookup has succeeded, so each field is non-null and never
   * reassigned.
   */
  private ItemNeedsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView itemNeedsDescription, @NonNull AppCompatImageView itemNeedsImage,
      @NonNull AppCompatTextView itemNeedsRequire, @NonNull AppCompatTextView itemNeedsTitle) {
    this.rootView = rootView;
    this.itemNeedsDescription = itemNeedsDescription;
    this.itemNeedsImage = itemNeedsImage;
    this.itemNeedsRequire = itemNeedsRequire;
    this.itemNeedsTitle = itemNeedsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNeedsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view stays detached and the root's layout_ attributes from the XML have
    // no container to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNeedsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, because inflate with attach true returns the parent
    // rather than the inflated view; the root is added by hand below so bind still receives the
    // layout's own root.
    View root = inflater.inflate(R.layout.item_needs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNeedsBinding bind(@NonNull View rootView) {
    // Holds the field name of the view being looked up, reported if it is missing.
    String missingId;
    // Each failed lookup breaks out of this labeled block to the throw below, so missingId names
    // the first absent view, e.g. itemNeedsImage when the description is found but the image is
    // not.
    missingId: {
      missingId = "itemNeedsDescription";
      AppCompatTextView itemNeedsDescription =
          (AppCompatTextView) rootView.findViewById(R.id.item_needs_description);
      if (itemNeedsDescription == null) {
        break missingId;
      }

      missingId = "itemNeedsImage";
      AppCompatImageView itemNeedsImage =
          (AppCompatImageView) rootView.findViewById(R.id.item_needs_image);
      if (itemNeedsImage == null) {
        break missingId;
      }

      missingId = "itemNeedsRequire";
      AppCompatTextView itemNeedsRequire =
          (AppCompatTextView) rootView.findViewById(R.id.item_needs_require);
      if (itemNeedsRequire == null) {
        break missingId;
      }

      missingId = "itemNeedsTitle";
      AppCompatTextView itemNeedsTitle =
          (AppCompatTextView) rootView.findViewById(R.id.item_needs_title);
      if (itemNeedsTitle == null) {
        break missingId;
      }

      // The cast requires the view passed to bind to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemNeedsBinding((LinearLayout) rootView, itemNeedsDescription, itemNeedsImage,
          itemNeedsRequire, itemNeedsTitle);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
