// Stand-in for Needs (com.skydoves.needs), not the original library: a full-screen popup with a
// dimmed backdrop (layout_background) and a card (layout_body) that lists the NeedsItems and calls
// the confirm listener. It closes itself when its lifecycle owner is destroyed.
package com.skydoves.needs

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.skydoves.needs.databinding.ItemNeedsBinding
import com.skydoves.needs.databinding.LayoutBackgroundBinding
import com.skydoves.needs.databinding.LayoutBodyBinding

class Needs(context: Context, private val builder: Builder) {
    private val body = LayoutBodyBinding.inflate(LayoutInflater.from(context))
    private val popup: PopupWindow
    private var onConfirmListener: OnConfirmListener? = null

    init {
        val density = context.resources.displayMetrics.density
        val background = LayoutBackgroundBinding.inflate(LayoutInflater.from(context))
        background.root.alpha = builder.backgroundAlpha
        val root = FrameLayout(context)
        root.addView(background.root)
        val margin = (24 * density).toInt()
        root.addView(body.root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply { setMargins(margin, margin, margin, margin) })

        if (builder.titleIcon != 0) body.titleIcon.setImageResource(builder.titleIcon) else body.titleIcon.visibility = View.GONE
        body.title.text = builder.title
        body.description.text = builder.description
        body.recyclerView.layoutManager = LinearLayoutManager(context)
        body.recyclerView.adapter = ItemAdapter(builder.items)
        if (builder.listHeight > 0) body.recyclerView.layoutParams.height = (builder.listHeight * density).toInt()
        body.confirm.text = builder.confirm
        builder.confirmTextForm?.let { body.confirm.applyTextForm(it) }
        builder.confirmBackgroundColor?.let { body.confirmWrapper.setBackgroundColor(it) }
        body.confirmWrapper.visibility = if (builder.confirmVisible) View.VISIBLE else View.GONE
        body.confirmWrapper.setOnClickListener { onConfirmListener?.onConfirm() }

        popup = PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        builder.lifecycleOwner?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) dismiss()
        })
    }

    fun setOnConfirmListener(listener: OnConfirmListener) {
        onConfirmListener = listener
    }

    fun show(parent: View) {
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0)
        if (builder.needsAnimation == NeedsAnimation.ELASTIC) {
            body.root.scaleX = 0f
            body.root.scaleY = 0f
            body.root.animate().scaleX(1f).scaleY(1f).setInterpolator(OvershootInterpolator()).setDuration(400).start()
        }
    }

    fun dismiss() {
        popup.dismiss()
    }

    class Builder(private val context: Context) {
        internal var titleIcon = 0
        internal var title: CharSequence = ""
        internal var description: CharSequence = ""
        internal var confirm: CharSequence = ""
        internal var confirmVisible = true
        internal var confirmTextForm: TextForm? = null
        internal var confirmBackgroundColor: Int? = null
        internal var backgroundAlpha = 0.6f
        internal var needsAnimation: NeedsAnimation? = null
        internal var lifecycleOwner: LifecycleOwner? = null
        internal var listHeight = 0
        internal val items = ArrayList<NeedsItem>()

        fun setTitleIconResource(resource: Int) = apply { titleIcon = resource }
        fun setTitle(value: String) = apply { title = value }
        fun setDescription(value: String) = apply { description = value }
        fun setConfirm(value: String) = apply { confirm = value }
        fun setConfirmVisible(value: Boolean) = apply { confirmVisible = value }
        fun setConfirmTextForm(value: TextForm) = apply { confirmTextForm = value }
        fun setConfirmBackgroundColor(value: Int) = apply { confirmBackgroundColor = value }
        fun setBackgroundAlpha(value: Float) = apply { backgroundAlpha = value }
        fun setNeedsAnimation(value: NeedsAnimation) = apply { needsAnimation = value }
        fun setLifecycleOwner(value: LifecycleOwner) = apply { lifecycleOwner = value }
        /** Height of the item list in dp. */
        fun setListHeight(value: Int) = apply { listHeight = value }
        fun addNeedsItem(item: NeedsItem) = apply { items.add(item) }
        fun build() = Needs(context, this)
    }

    private class ItemAdapter(private val items: List<NeedsItem>) : RecyclerView.Adapter<ItemAdapter.Holder>() {
        class Holder(val binding: ItemNeedsBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                Holder(ItemNeedsBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.binding.itemNeedsImage.setImageDrawable(item.icon)
            holder.binding.itemNeedsTitle.text = item.title
            holder.binding.itemNeedsRequire.text = item.require
            holder.binding.itemNeedsDescription.text = item.description
        }

        override fun getItemCount() = items.size
    }
}
