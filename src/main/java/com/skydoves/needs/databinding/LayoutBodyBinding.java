/*
 * Holds typed references to the nine child views of the layout_body layout, whose root is a
 * NestedScrollView. They include a title and icon, a description, a RecyclerView, two dividers,
 * and a confirm text inside its wrapper. Both inflate methods inflate the layout unattached and
 * pass its root to bind, which looks up every child by ID in a fixed order and stops at the first
 * one missing. On success the private constructor stores the views in final fields, and getRoot
 * returns the scroll view root.
 */
package com.skydoves.needs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.skydoves.needs.R;

public final class LayoutBodyBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AppCompatTextView confirm;

  @NonNull
  public final LinearLayout confirmWrapper;

  @NonNull
  public final AppCompatTextView description;

  @NonNull
  public final FrameLayout dividerBottom;

  @NonNull
  public final FrameLayout dividerTop;

  /**
   * Found by ID from the root; since findViewById also tests the view it is called on, this is the
   * same object as the root when the root itself carries that ID.
   */
  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final AppCompatImageView titleIcon;

  private LayoutBodyBinding(@NonNull NestedScrollView rootView,
      @NonNull AppCompatTextView confirm, @NonNull LinearLayout confirmWrapper,
      @NonNull AppCompatTextView description, @NonNull FrameLayout dividerBottom,
      @NonNull FrameLayout dividerTop, @NonNull NestedScrollView nestedScrollView,
      @NonNull RecyclerView recyclerView, @NonNull AppCompatTextView title,
      @NonNull AppCompatImageView titleIcon) {
    this.rootView = rootView;
    this.confirm = confirm;
    this.confirmWrapper = confirmWrapper;
    this.description = description;
    this.dividerBottom = dividerBottom;
    this.dividerTop = dividerTop;
    this.nestedScrollView = nestedScrollView;
    this.recyclerView = recyclerView;
    this.title = title;
    this.titleIcon = titleIcon;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBodyBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the view detached and its root layout_ attributes unresolved against
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBodyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the inflated scroll view instead of the parent, which
    // bind needs; attaching is done separately just after.
    View root = inflater.inflate(R.layout.layout_body, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBodyBinding bind(@NonNull View rootView) {
    // Holds the field name of the view being looked up, reported if it is missing.
    String missingId;
    // Lookups run in field-name order, and any null breaks to the throw below, so when both
    // dividers are missing only dividerBottom is reported.
    missingId: {
      missingId = "confirm";
      AppCompatTextView confirm = (AppCompatTextView) rootView.findViewById(R.id.confirm);
      if (confirm == null) {
        break missingId;
      }

      missingId = "confirmWrapper";
      LinearLayout confirmWrapper = (LinearLayout) rootView.findViewById(R.id.confirm_wrapper);
      if (confirmWrapper == null) {
        break missingId;
      }

      missingId = "description";
      AppCompatTextView description = (AppCompatTextView) rootView.findViewById(R.id.description);
      if (description == null) {
        break missingId;
      }

      missingId = "dividerBottom";
      FrameLayout dividerBottom = (FrameLayout) rootView.findViewById(R.id.divider_bottom);
      if (dividerBottom == null) {
        break missingId;
      }

      missingId = "dividerTop";
      FrameLayout dividerTop = (FrameLayout) rootView.findViewById(R.id.divider_top);
      if (dividerTop == null) {
        break missingId;
      }

      missingId = "nestedScrollView";
      NestedScrollView nestedScrollView =
          (NestedScrollView) rootView.findViewById(R.id.nestedScrollView);
      if (nestedScrollView == null) {
        break missingId;
      }

      missingId = "recyclerView";
      RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
      if (recyclerView == null) {
        break missingId;
      }

      missingId = "title";
      AppCompatTextView title = (AppCompatTextView) rootView.findViewById(R.id.title);
      if (title == null) {
        break missingId;
      }

      missingId = "titleIcon";
      AppCompatImageView titleIcon = (AppCompatImageView) rootView.findViewById(R.id.title_icon);
      if (titleIcon == null) {
        break missingId;
      }

      // The root must be a NestedScrollView or this cast throws ClassCastException; nothing is
      // built until all nine views are found.
      return new LayoutBodyBinding((NestedScrollView) rootView, confirm, confirmWrapper,
          description, dividerBottom, dividerTop, nestedScrollView, recyclerView, title, titleIcon);
    }
    // String.concat gives, for example, Missing required view with ID: titleIcon, so the message
    // carries the Java field name rather than the XML ID title_icon.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
