package com.bravevo.withme.base

import android.content.Context
import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of BaseMultiTypeAdapter. Subclasses need a public (View) constructor, since the adapter
 * creates them by reflection.
 */
open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val context: Context = itemView.context

    /**
     * The row's root view.
     */
    val convertView: View = itemView

    fun <T : View> getView(@IdRes id: Int): T {
        return itemView.findViewById(id)
    }
}
