/*
 * Progress overlay built on KProgressHUD with a custom inflated layout: a circular progress bar, a
 * percent label, title, subtitle and detail lines, a stop icon and a dismiss icon. Everything
 * except the bar starts hidden, and each text setter shows its own element when it is first given
 * text, so callers reveal only the parts they use. The overlay is created non-cancellable.
 * setCancelable here only shows or hides the dismiss icon, whose click goes to the listener passed
 * to setDismissListener.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;

public class DialogProgressView extends KProgressHUD {
  private final CircularProgressBar   cpbBar;
  private final AppCompatTextView     txtPercent;
  private final AppCompatTextView     txtTitle;
  private final AppCompatTextView     txtSubtitle;
  private final AppCompatTextView     txtDetail;
  private final AppCompatImageView    imgStopping;
  private final AppCompatImageView    imgDismiss;

  public DialogProgressView(Context context) {
    super(context);
    @SuppressLint("InflateParams") View customView =
        View.inflate(context, R.layout.item_view_progress, null);
    cpbBar = customView.findViewById(R.id.cpbBar);
    // Starts as an endless spinner. After setCpbIndeterminateMode(false) the bar shows determinate
    // progress on a 0 to 100 scale, so setCpbProgress(50) fills half the ring.
    cpbBar.setIndeterminateMode(true);
    cpbBar.setProgressMax(100);
    txtPercent = customView.findViewById(R.id.txtPercent);
    txtPercent.setVisibility(View.GONE);
    txtTitle = customView.findViewById(R.id.txtTitle);
    txtTitle.setVisibility(View.GONE);
    txtSubtitle = customView.findViewById(R.id.txtSubtitle);
    txtSubtitle.setVisibility(View.GONE);
    txtDetail = customView.findViewById(R.id.txtDetail);
    txtDetail.setVisibility(View.GONE);
    IcDrawableCustom icDrawableCustom = new IcDrawableCustom(context);
    imgStopping = customView.findViewById(R.id.imgStopping);
    imgStopping.setImageDrawable(icDrawableCustom.IcActionBar(
        CommunityMaterial.Icon3.cmd_stop, R.color.white));
    imgStopping.setVisibility(View.GONE);
    imgDismiss = customView.findViewById(R.id.imgDismiss);
    imgDismiss.setImageDrawable(icDrawableCustom.IcActionBar(
        GoogleMaterial.Icon.gmd_close, R.color.yellow_500));
    imgDismiss.setVisibility(View.GONE);
    GeoUtility geoUtility = new GeoUtility();
    // The condensed regular typeface is applied to the whole layout first, then the percent label
    // is switched to the light variant.
    geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(customView);
    geoUtility.getFontsUtil().applyTypefaceRobotoCondensedLight(txtPercent);
    setCustomView(customView);
    setSize(256,256);
    setCornerRadius(10);
    setDimAmount(0.5f);
    // Back presses and outside touches do not close the HUD; closing is left to the caller, for
    // example through the dismiss icon's listener.
    setCancellable(false);
  }

  /**
   * Does not change whether the HUD can be cancelled; it only toggles the dismiss icon.
   */
  public void setCancelable(boolean isCancelable) {
    if (isCancelable) {
      imgDismiss.setVisibility(View.VISIBLE);
    } else {
      imgDismiss.setVisibility(View.GONE);
    }
  }

  public void setCpbIndeterminateMode(boolean indeterminateMode) {
    // Switching to indeterminate hides the percent label. Switching back does not show it again;
    // that waits for setPercentText.
    if (cpbBar.getIndeterminateMode() != indeterminateMode) {
      cpbBar.setIndeterminateMode(indeterminateMode);
    }
    if (indeterminateMode) {
      txtPercent.setVisibility(View.GONE);
    }
  }

  public void setCpbProgress(int progress) {
    cpbBar.setProgress(progress);
  }

  public void setDetailText(String text) {
    txtDetail.setText(text);
    if (txtDetail.getVisibility() != View.VISIBLE) {
      txtDetail.setVisibility(View.VISIBLE);
    }
  }

  public void setDismissListener(View.OnClickListener onClickListener) {
    imgDismiss.setOnClickListener(onClickListener);
  }

  /**
   * Hides the detail line again; the next setDetailText call shows it.
   */
  public void setHideDetailText() {
    if (txtDetail.getVisibility() != View.GONE) {
      txtDetail.setVisibility(View.GONE);
    }
  }

  public void setPercentText(String text) {
    txtPercent.setText(text);
    if (txtPercent.getVisibility() != View.VISIBLE) {
      txtPercent.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Puts the overlay into a stopping state: hides the dismiss icon, percent, subtitle and detail,
   * returns the bar to a spinner and shows the stop icon. The title stays as it was.
   */
  public void setStoppingTask() {
    imgDismiss.setVisibility(View.GONE);
    txtPercent.setVisibility(View.GONE);
    txtSubtitle.setVisibility(View.GONE);
    txtDetail.setVisibility(View.GONE);
    cpbBar.setIndeterminateMode(true);
    imgStopping.setVisibility(View.VISIBLE);
  }

  public void setSubtitleText(String text) {
    txtSubtitle.setText(text);
    if (txtSubtitle.getVisibility() != View.VISIBLE) {
      txtSubtitle.setVisibility(View.VISIBLE);
    }
  }

  public void setTitleText(String text) {
      txtTitle.setText(text);
      if (txtTitle.getVisibility() != View.VISIBLE) {
        txtTitle.setVisibility(View.VISIBLE);
      }
  }
}
