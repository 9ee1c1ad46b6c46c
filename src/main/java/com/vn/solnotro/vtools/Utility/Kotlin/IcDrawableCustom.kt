package com.vn.solnotro.vtools.Utility.Kotlin

import android.content.Context

import androidx.annotation.ColorRes

import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.utils.actionBar
import com.mikepenz.iconics.utils.colorRes
import com.mikepenz.iconics.utils.sizeDp
import com.vn.solnotro.vtools.R

/**
 * Every drawable built by this instance uses the context passed here. Each call creates a new
 * drawable and none is cached.
 */
class IcDrawableCustom(private val context: Context) {

    /**
     * @param context See in class
     * @param icon See in Builder
     * @return a [IconicsDrawable] object
     */
    private fun IcBuilder(context: Context, icon: IIcon) =
            IconicsDrawable(context, icon)

    /**
     * @param icon See in [IcBuilder]
     * @param colorInRes See in Builder
     * @return a [IconicsDrawable] object
     */
    fun IcActionBar(
            icon: IIcon,
            @ColorRes colorInRes: Int
    ): IconicsDrawable {
        // The colour is applied inside apply before actionBar(), and actionBar() returns the same
        // drawable with the library's action-bar sizing.
        return IcBuilder(this.context, icon).apply {
            colorRes = colorInRes
        }.actionBar()
    }

    /**
     * @param icon See in [IcActionBar]
     * @return a [IconicsDrawable] object
     */
    fun IcActionBarBlue(icon: IIcon) =
            IcActionBar(icon, R.color.accent)
    /**
     * @param icon See in [IcActionBar]
     * @return a [IconicsDrawable] object
     */
    fun IcActionBarWhite(icon: IIcon) =
            IcActionBar(icon, R.color.icons)

    /**
     * @param icon See in [IcBuilder]
     * @param colorInRes See in Builder
     * @param sizeInDp Icon size in dp
     * @return a [IconicsDrawable] object
     */
    fun IcSizeDp(
            icon: IIcon,
            @ColorRes colorInRes: Int,
            sizeInDp: Int
    ): IconicsDrawable {
        // There is no actionBar() here, so only sizeInDp sets the size.
        return IcBuilder(this.context, icon).apply {
            colorRes = colorInRes
            sizeDp = sizeInDp
        }
    }

    /**
     * @param icon See in [IcActionBar]
     * @param sizeInDp See in [IcSizeDp]
     * @return a [IconicsDrawable] object
     */
    fun IcSizeDpBlue(
            icon: IIcon,
            sizeInDp: Int
    ) = IcSizeDp(icon, R.color.accent, sizeInDp)

    /**
     * @param icon See in [IcActionBar]
     * @param sizeInDp See in [IcSizeDp]
     * @return a [IconicsDrawable] object
     */
    fun IcSizeDpWhite(
            icon: IIcon,
            sizeInDp: Int
    ) = IcSizeDp(icon, R.color.icons, sizeInDp)
}
