/*
 * Builds preconfigured Alerter banners for an Activity without showing them. A private base
 * builder applies shared title and text styles, Roboto Condensed typefaces from FontsUtil, a
 * duration of 3000 and swipe-to-dismiss. Private overloads add a title and message, and the public
 * overloads add a background color and optionally replace the duration. Callers get the Alerter
 * back and must call show on it themselves.
 */
package com.vn.solnotro.vtools.Utility.Kotlin

import android.app.Activity

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

import com.tapadoo.alerter.Alerter
import com.vn.solnotro.vtools.R
import com.vn.solnotro.vtools.Utility.Extent.FontsUtil
import com.vn.solnotro.vtools.Utility.GeoUtility

class AtNotifyCustom(private val activity: Activity)
{
    /**
     * Fetched once when this object is built and reused by every banner it creates.
     */
    private val font: FontsUtil = GeoUtility().getFontsUtil()
    //Hàm khởi tạo
    private fun AtBuilder(): Alerter
    {
        return Alerter.create(activity)
            .setTitleAppearance(R.style.AlertTextAppearance_Title)
            .setTitleTypeface(font.getTypefaceRobotoCondensedBold(activity))
            .setTextAppearance(R.style.AlertTextAppearance_Text)
            .setTextTypeface(font.getTypefaceRobotoCondensedRegular(activity))
            .setButtonTypeface(font.getTypefaceRobotoCondensedBold(activity))
            .setDuration(3000)
            .enableSwipeToDismiss()

    }
    //Hàm khởi tạo
    private fun AtBuilder(title: String, msg: String): Alerter
    {
        return this
            .AtBuilder()
            .setTitle(title)
            .setText(msg)
    }
    //Hàm khởi tạo
    private fun AtBuilder(@StringRes titleRes: Int, @StringRes msgRes: Int): Alerter
    {
        // Uses Alerter's resource-id setters, so titleRes and msgRes must be string resources.
        return this
            .AtBuilder()
            .setTitle(titleRes)
            .setText(msgRes)
    }
    //Hàm khởi tạo
    fun AtBuilder(title: String, msg: String, @ColorRes backgroundColorRes: Int): Alerter
    {
        return this
            .AtBuilder(title,msg)
            .setBackgroundColorRes(backgroundColorRes)
    }
    //Hàm khởi tạo
    fun AtBuilder(title: String, msg: String, @ColorRes backgroundColorRes: Int, durationTime: Long): Alerter
    {
        // Example: ("Saved", "Done", colorRes, 5000L) yields a banner with the shared styles, that
        // background, and a duration of 5000 instead of 3000.
        return this
            .AtBuilder(title,msg)
            .setBackgroundColorRes(backgroundColorRes)
            .setDuration(durationTime)
    }
    fun AtBuilder(@StringRes titleRes: Int, @StringRes msgRes: Int, @ColorRes backgroundColorRes: Int): Alerter
    {
        return this
            .AtBuilder(titleRes, msgRes)
            .setBackgroundColorRes(backgroundColorRes)
    }
    fun AtBuilder(@StringRes titleRes: Int, @StringRes msgRes: Int, @ColorRes backgroundColorRes: Int, durationTime: Long): Alerter
    {
        return this
            .AtBuilder(titleRes, msgRes)
            .setBackgroundColorRes(backgroundColorRes)
            .setDuration(durationTime)
    }

}
