/*
 * Tutorial screen that inflates its layout, applies the Roboto Condensed regular typeface from the
 * root view, and gives the white back arrow a tooltip and a click that just finishes the activity.
 */
package com.vn.solnotro.vtools;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.TooltipCompat;

import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;

public class Activity_Tutorial extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // The GeoUtility instance is created only for this font call and is not kept.
        new GeoUtility().getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

        // Controls
        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(view -> finish());
        imgBack.setImageDrawable(new IcDrawableCustom(this).IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));
    }
}
