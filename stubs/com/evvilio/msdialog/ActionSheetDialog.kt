// Stand-in for the msdialog library (com.evvilio.msdialog), not the original library: a dialog at
// the bottom of the screen with an optional title, the sheet items (shown by the in-tree
// ActionSheetAdapter) and a cancel row. A tap on an item closes it and tells the listener.
package com.evvilio.msdialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.evvilio.msdialog.adapter.ActionSheetAdapter

class ActionSheetDialog(private val context: Context) {
    private val items = ArrayList<SheetItem>()
    private var title: String? = null
    private var titleColor = Color.GRAY
    private var titleSize = 14f
    private var titleBold = false
    private var cancelText: String? = null
    private var cancelColor = Color.GRAY
    private var cancelable = true
    private var canceledOnTouchOutside = true
    private var listener: OnSheetItemClickListener? = null

    fun addSheetItem(item: SheetItem) = apply { items.add(item) }

    fun setTitle(title: String, color: Int, size: Float = 14f, bold: Boolean = false) = apply {
        this.title = title
        titleColor = color
        titleSize = size
        titleBold = bold
    }

    fun setCancelText(text: String, color: Int) = apply {
        cancelText = text
        cancelColor = color
    }

    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

    fun setCanceledOnTouchOutside(canceled: Boolean) = apply { canceledOnTouchOutside = canceled }

    fun setItemClickListener(listener: OnSheetItemClickListener) = apply { this.listener = listener }

    fun show() {
        val dialog = Dialog(context)
        val pad = (context.resources.displayMetrics.density * 12).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        title?.let {
            root.addView(row(it, titleColor, R.drawable.sel_action_sheet_top, pad).apply {
                textSize = titleSize
                if (titleBold) setTypeface(typeface, Typeface.BOLD)
            })
        }
        val adapter = ActionSheetAdapter(context)
        adapter.setDatas(items)
        adapter.showTitle(title != null)
        root.addView(ListView(context).apply {
            this.adapter = adapter
            divider = ColorDrawable(0x1F000000)
            dividerHeight = 1
            setOnItemClickListener { _, _, position, _ ->
                dialog.dismiss()
                listener?.onItemClick(items[position], position)
            }
        })
        cancelText?.let {
            val cancel = row(it, cancelColor, R.drawable.sel_action_sheet_single, pad)
            cancel.setOnClickListener { dialog.cancel() }
            root.addView(cancel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = pad })
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
    }

    private fun row(text: String, color: Int, background: Int, pad: Int) = TextView(context).apply {
        this.text = text
        setTextColor(color)
        textSize = 16f
        gravity = Gravity.CENTER
        setPadding(pad, pad, pad, pad)
        setBackgroundResource(background)
    }
}
