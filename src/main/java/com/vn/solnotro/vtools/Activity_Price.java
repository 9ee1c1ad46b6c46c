/*
 * Shows a static screen with a back button and three buttons. One opens the about screen, and the
 * other two open store listings for two package ids through ACTION_VIEW intents.
 */
package com.vn.solnotro.vtools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.TooltipCompat;

import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;

public class Activity_Price extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price);

        // GeoUtility is used here only for fonts: the regular typeface goes on the whole root view
        // and the bold typeface on each button.
        GeoUtility mFrequently = new GeoUtility();
        mFrequently.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

        AppCompatImageView imgViewBack = findViewById(R.id.imgBack);
        imgViewBack.setOnClickListener(v -> finish());
        IcDrawableCustom drawableCustom = new IcDrawableCustom(this);
        imgViewBack.setImageDrawable(drawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgViewBack, getString(R.string.tooltip_back));

        AppCompatButton imgViewSendFeedBack = findViewById(R.id.btnSupportInfo);
        imgViewSendFeedBack.setOnClickListener(v -> {
            Intent showPrice = new Intent(this, Activity_About.class);
            startActivity(showPrice);
        });
        mFrequently.getFontsUtil().applyTypefaceRobotoCondensedBold(imgViewSendFeedBack);

        AppCompatButton btnPro = findViewById(R.id.btnDownloadFullVersion);
        btnPro.setOnClickListener(v -> {
            // ACTION_VIEW with a web address lets the system choose a store app or a browser;
            // startActivity throws ActivityNotFoundException if no installed app can handle it.
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vn.solnotro.vtools.pro"));
            startActivity(browser);
        });
        mFrequently.getFontsUtil().applyTypefaceRobotoCondensedBold(btnPro);

        AppCompatButton btnVersionVn = findViewById(R.id.btnDownloadVnVersion);
        btnVersionVn.setOnClickListener(v -> {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vn.solnotro.vtools"));
            startActivity(browser);
        });
        mFrequently.getFontsUtil().applyTypefaceRobotoCondensedBold(btnVersionVn);
    }
}
