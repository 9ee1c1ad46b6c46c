/*
 * Turns a list of SheetItem objects into action-sheet rows for an AdapterView, reusing inflated
 * rows through a holder kept in each view's tag. Each row shows the item's name in its colour, a
 * mark when it is selected, and a background picked from its position and whether a title is
 * shown. setSelectedIndex and showTitle change shared state, then redraw every row.
 */
package com.evvilio.msdialog.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.evvilio.msdialog.R
import com.evvilio.msdialog.SheetItem
import com.evvilio.msdialog.databinding.ItemSheetBinding

class ActionSheetAdapter(mContext: Context) : AbsAdapter<SheetItem>(mContext) {


    /**
     * Read by every bind: with a title above the list, no row gets the top background. Set it
     * through showTitle so rows are redrawn.
     */
    var isShowTitle = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: MyHolder

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder is saved in the tag. Recycled rows take their holder back from that tag.
        if (convertView==null) {

            val binding = DataBindingUtil.inflate<ItemSheetBinding>(
                LayoutInflater.from(mContext), R.layout.item_sheet,
                parent, false
            )

            view = binding.root
            holder = MyHolder(binding)
            view.tag = holder

        } else {

            view = convertView
            holder = view.tag as MyHolder
        }

        val item = getItem(position)

        holder.bind(item,position)

        return view!!
    }

    inner class MyHolder(val binding: ItemSheetBinding) {


        fun bind(item: SheetItem, index: Int) {

            binding.tvName.text = item.showName
            binding.tvName.setTextColor(item.showColor)

            binding.ivMark.visibility = if (item.isSelected) View.VISIBLE else View.GONE


            // For three items without a title this gives top, middle, bottom; with a title it
            // gives middle, middle, bottom. A single item gets bottom with a title and single
            // without one.
            val resRoot =
                //如果只有一项
                if (count == 1)
                    if (isShowTitle) {
                        R.drawable.sel_action_sheet_bottom
                    } else {
                        R.drawable.sel_action_sheet_single
                    }
                //两项或两项以上
                else
                //如果有标题
                    if (isShowTitle) {
                        if (index < count - 1) {
                            R.drawable.sel_action_sheet_middle
                        } else {
                            R.drawable.sel_action_sheet_bottom
                        }
                    }
                    //如果无标题
                    else {
                        when (index) {
                            0 -> R.drawable.sel_action_sheet_top
                            else -> if (index < count - 1) {
                                R.drawable.sel_action_sheet_middle
                            } else {
                                R.drawable.sel_action_sheet_bottom
                            }
                        }
                    }
            binding.root.setBackgroundResource(resRoot)
        }
    }

    fun setSelectedIndex(index: Int) {

        // Only the item at index is marked; an index outside the list clears every mark.
        for ((i, o) in mDatas.withIndex())
            o.isSelected = i == index

        notifyDataSetChanged()
    }

    fun showTitle(showTitle: Boolean) {
        this.isShowTitle = showTitle
        notifyDataSetChanged()
    }
}
