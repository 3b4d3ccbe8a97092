package com.bravevo.withme.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import java.lang.reflect.InvocationTargetException

/**
 * Adapter whose view types are registered with a layout and a holder class; the holder is created
 * by reflection from its (View) constructor. An optional header takes position 0, so the item of
 * position p is items[p - headerCount]. Binding is left to [itemBinder].
 */
open class BaseMultiTypeAdapter<T> : RecyclerView.Adapter<BaseViewHolder>() {

    interface ItemBinder<T> {
        fun bind(viewHolder: BaseViewHolder, position: Int, data: T)
    }

    private class ViewTypeInfo(
        @LayoutRes val layoutId: Int,
        val holderClass: Class<out BaseViewHolder>
    )

    /**
     * The list itself is kept (not copied), so changes made by the owner show after a notify call.
     */
    var items: MutableList<T> = mutableListOf()

    var itemBinder: ItemBinder<T>? = null

    /**
     * What the binder gets as data for the header row, which has no item of its own. While it is
     * null the header is shown but not bound.
     */
    var headerItem: T? = null

    private val viewTypes = HashMap<Int, ViewTypeInfo>()

    private var headViewType: Int? = null

    private val headerCount: Int
        get() = if (headViewType == null) 0 else 1

    fun register(viewType: Int, @LayoutRes layoutId: Int, holderClass: Class<out BaseViewHolder>) {
        viewTypes[viewType] = ViewTypeInfo(layoutId, holderClass)
    }

    /**
     * Registers the one header, shown at position 0.
     */
    fun addHeadViewType(viewType: Int, @LayoutRes layoutId: Int, holderClass: Class<out BaseViewHolder>) {
        register(viewType, layoutId, holderClass)
        headViewType = viewType
    }

    override fun getItemCount(): Int = headerCount + items.size

    override fun getItemViewType(position: Int): Int {
        val headType = headViewType
        return if (headType != null && position < headerCount) headType else super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val info = viewTypes[viewType]
            ?: throw IllegalStateException("no layout registered for view type $viewType")
        val view = LayoutInflater.from(parent.context).inflate(info.layoutId, parent, false)
        val holderConstructor = info.holderClass.getDeclaredConstructor(View::class.java)
        holderConstructor.isAccessible = true
        try {
            return holderConstructor.newInstance(view)
        } catch (e: InvocationTargetException) {
            // Report the holder's own failure rather than the reflection wrapper.
            throw e.targetException
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val binder = itemBinder ?: return
        if (position < headerCount) {
            headerItem?.let { binder.bind(holder, position, it) }
        } else {
            binder.bind(holder, position, items[position - headerCount])
        }
    }
}
