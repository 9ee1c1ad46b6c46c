/*
 * Wraps an ActionSheetDialog in a fluent builder: every setter forwards to the dialog and returns
 * this, so calls chain and end with show(). Text and color resource ids are resolved through the
 * stored context at the moment each setter runs, so that context must still be usable then.
 */
package com.vn.solnotro.vtools.Utility.Kotlin

import android.content.Context

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

import com.evvilio.msdialog.ActionSheetDialog
import com.evvilio.msdialog.OnSheetItemClickListener
import com.evvilio.msdialog.SheetItem

class AsDialogCustom(private val context: Context)
{
    /**
     * Created once per wrapper, so all items and settings accumulate on this single dialog
     * instance.
     */
    private val dialog = ActionSheetDialog(context)

    fun addSheetItem(id: String, name: String, @ColorRes colorInRes: Int): AsDialogCustom
    {
        // The color resource is turned into a color int here; Context.getColor needs API 23 or
        // later.
        val sheetItem = SheetItem(name, context.getColor(colorInRes))
        sheetItem.setId(id)
        dialog
            .addSheetItem(sheetItem)

        return this
    }
    /**
     * Same as the String overload, but resolves the label from a string resource first.
     */
    fun addSheetItem(id: String, @StringRes nameInRes: Int, @ColorRes colorInRes: Int): AsDialogCustom
    {
        val name = context.getString(nameInRes)
        val color = context.getColor(colorInRes)
        val sheetItem = SheetItem(name, color)
        sheetItem.setId(id)
        dialog
            .addSheetItem(sheetItem)
        return this
    }
    fun setCancelText(@StringRes cancelTextInRes: Int, @ColorRes colorInRes: Int): AsDialogCustom
    {
        dialog
            .setCancelText(context.getString(cancelTextInRes), context.getColor(colorInRes))
        return this
    }
    fun setCancelable(cancelable: Boolean): AsDialogCustom
    {
        dialog
            .setCancelable(cancelable)
        return this
    }
    fun setCanceledOnTouchOutside(canceled: Boolean): AsDialogCustom
    {
        dialog
            .setCanceledOnTouchOutside(canceled)
        return this
    }
    fun setListener(listener: OnSheetItemClickListener): AsDialogCustom
    {
        dialog
            .setItemClickListener(listener)
        return this
    }
    fun setTitle(title: String, @ColorRes colorInRes: Int): AsDialogCustom
    {
        // This overload passes 16f and true explicitly, while the resource-id overload below calls
        // the two-argument form.
        dialog
            .setTitle(title, context.getColor(colorInRes), 16f, true)
        return this
    }
    fun setTitle(@StringRes titleInRes: Int, @ColorRes colorInRes: Int): AsDialogCustom
    {
        dialog
            .setTitle(context.getString(titleInRes), context.getColor(colorInRes))
        return this
    }



    //Hiện Dialog
    fun show()
    {
        dialog
            .show()
    }
}
