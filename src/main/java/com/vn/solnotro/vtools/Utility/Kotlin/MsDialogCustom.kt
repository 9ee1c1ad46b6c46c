package com.vn.solnotro.vtools.Utility.Kotlin

import android.content.Context
import android.view.View

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.github.javiersantos.materialstyleddialogs.enums.Duration
import com.vn.solnotro.vtools.R

class MsDialogCustom {
    /**
     * @param context See in class
     * @return a [MaterialStyledDialog.Builder] object
     */
    private fun MsBuilder(context: Context) =
            MaterialStyledDialog.Builder(context)
                    .setIcon(R.drawable.logo_round)
                    .setHeaderColor(R.color.accent)
                    .withDialogAnimation(true, Duration.FAST)
                    .withDivider(true)
                    .withDarkerOverlay(true)

    /**
     * @param context See in [MsBuilder]
     * @param title Title of Dialog
     * @param description Description of Dialog
     * @return a [MaterialStyledDialog.Builder] object
     */
    private fun MsBuilder(
            context: Context,
            title: String,
            description: String
    ) = MsBuilder(context)
            .setTitle(title)
            .setDescription(description)

    /**
     * Build a [MaterialStyledDialog.Builder]
     * @param context See in [MsBuilder]
     * @param title See in [MsBuilder]
     * @param description See in [MsBuilder]
     * @param headerColor Header color of Dialog
     * @param headerIcon Header icon of Dialog
     * @param cancelable Whether the Dialog can be cancelled
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            title: String,
            description: String,
            @ColorRes headerColor: Int,
            @DrawableRes headerIcon: Int,
            cancelable: Boolean
    ) = MsBuilder(context, title, description)
            .setHeaderColor(headerColor)
            .setIcon(headerIcon)
            .setCancelable(cancelable)

    /**
     * @param context See in [MsBuilder]
     * @param title See in [MsBuilder]
     * @param description See in [MsBuilder]
     * @param headerColor See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            title: String,
            description: String,
            @ColorRes headerColor: Int
    ) = MsBuilder(context, title, description)
            .setHeaderColor(headerColor)

    /**
     * @param context See in [MsBuilder]
     * @param title See in [MsBuilder]
     * @param description See in [MsBuilder]
     * @param headerColor See in [MsBuilder]
     * @param cancelable See in [MsBuilder]
     * @param autoDismiss See in [MsBuilder]
     * @param customView See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            title: String,
            description: String,
            @ColorRes headerColor: Int,
            cancelable: Boolean,
            autoDismiss: Boolean,
            customView: View
    ) = MsBuilder(context, title, description)
            .setHeaderColor(headerColor)
            .setCancelable(cancelable)
            .autoDismiss(autoDismiss)
            .setCustomView(customView)

    /**
     * @param context See in [MsBuilder]
     * @param titleRes See in [MsBuilder]
     * @param descriptionRes See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    private fun MsBuilder(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes descriptionRes: Int
    ) = MsBuilder(context)
            .setTitle(titleRes)
            .setDescription(descriptionRes)

    /**
     * @param context See in [MsBuilder]
     * @param titleRes See in [MsBuilder]
     * @param descriptionRes See in [MsBuilder]
     * @param cancelable See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes descriptionRes: Int,
            cancelable: Boolean
    ) = MsBuilder(context, titleRes, descriptionRes)
            .setCancelable(cancelable)

    /**
     * @param context See in [MsBuilder]
     * @param titleRes See in [MsBuilder]
     * @param descriptionRes See in [MsBuilder]
     * @param headerColor See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes descriptionRes: Int,
            @ColorRes headerColor: Int
    ) =
            MsBuilder(context, titleRes, descriptionRes)
                    .setHeaderColor(headerColor)

    /**
     * @param context See in [MsBuilder]
     * @param titleRes See in [MsBuilder]
     * @param descriptionRes See in [MsBuilder]
     * @param headerColor See in [MsBuilder]
     * @param autoDismiss See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes descriptionRes: Int,
            @ColorRes headerColor: Int,
            autoDismiss: Boolean
    ) = MsBuilder(context, titleRes, descriptionRes, headerColor)
            .autoDismiss(autoDismiss)

    /**
     * @param context See in [MsBuilder]
     * @param titleRes See in [MsBuilder]
     * @param descriptionRes See in [MsBuilder]
     * @param headerColor See in [MsBuilder]
     * @param cancelable See in [MsBuilder]
     * @param customView See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes descriptionRes: Int,
            @ColorRes headerColor: Int,
            cancelable: Boolean,
            customView: View
    ) = MsBuilder(context, titleRes, descriptionRes, headerColor)
            .setCancelable(cancelable)
            .setCustomView(customView)

    /**
     * @param context See in [MsBuilder]
     * @param titleRes See in [MsBuilder]
     * @param descriptionRes See in [MsBuilder]
     * @param headerColor See in [MsBuilder]
     * @param cancelable See in [MsBuilder]
     * @param autoDismiss See in [MsBuilder]
     * @param customView See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes descriptionRes: Int,
            @ColorRes headerColor: Int,
            cancelable: Boolean,
            autoDismiss: Boolean,
            customView: View
    ) = MsBuilder(context, titleRes, descriptionRes, headerColor)
            .setCancelable(cancelable)
            .autoDismiss(autoDismiss)
            .setCustomView(customView)

    /**
     * @param context See in [MsBuilder]
     * @param headerColor See in [MsBuilder]
     * @param cancelable See in [MsBuilder]
     * @param autoDismiss See in [MsBuilder]
     * @param customView See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            @ColorRes headerColor: Int,
            cancelable: Boolean,
            autoDismiss: Boolean,
            customView: View
    ) = MsBuilder(context)
            .setHeaderColor(headerColor)
            .setCancelable(cancelable)
            .autoDismiss(autoDismiss)
            .setCustomView(customView)

    /**
     * @param context See in [MsBuilder]
     * @param titleRes See in [MsBuilder]
     * @param descriptionRes See in [MsBuilder]
     * @param headerColor See in [MsBuilder]
     * @param headerIcon See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes descriptionRes: Int,
            @ColorRes headerColor: Int,
            @DrawableRes headerIcon: Int
    ) = MsBuilder(context, titleRes, descriptionRes)
            .setHeaderColor(headerColor)
            .setIcon(headerIcon)

    /**
     * @param context See in [MsBuilder]
     * @param titleRes See in [MsBuilder]
     * @param descriptionRes See in [MsBuilder]
     * @param headerColor See in [MsBuilder]
     * @param headerIcon See in [MsBuilder]
     * @param cancelable See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes descriptionRes: Int,
            @ColorRes headerColor: Int,
            @DrawableRes headerIcon: Int,
            cancelable: Boolean
    ) = MsBuilder(
            context,
            titleRes,
            descriptionRes,
            headerColor,
            headerIcon)
            .setCancelable(cancelable)

    
    /**
     * @param context See in [MsBuilder]
     * @param descriptionRes See in [MsBuilder]
     * @param headerColor See in [MsBuilder]
     * @param customView See in [MsBuilder]
     * @return a [MaterialStyledDialog.Builder] object
     */
    fun MsBuilder(
            context: Context,
            @StringRes descriptionRes: Int,
            @ColorRes headerColor: Int,
            customView: View
    ) = MsBuilder(context)
            .setDescription(descriptionRes)
            .setHeaderColor(headerColor)
            .setCustomView(customView)
}
