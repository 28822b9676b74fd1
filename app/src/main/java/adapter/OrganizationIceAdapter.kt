/*
 * Lists departments by name in the same item_ice row layout that the contact list uses, and passes
 * the tapped department to the callback given at construction.
 */
package adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.rongcloud.rce.R
import model.Department

/** The departments of one level of the emergency directory; a click hands the department on. */
class OrganizationIceAdapter(private val items: List<Department>, private val onItemClick: (Department) -> Unit) :
        RecyclerView.Adapter<OrganizationIceAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Only the name view is looked up and filled; the row's detail view is not bound by this
         * adapter.
         */
        val name: TextView = view.findViewById(R.id.tv_name_ice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ice, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val department = items[position]
        holder.name.text = department.name
        // Setting the listener on each bind keeps a recycled row tied to its current department.
        holder.itemView.setOnClickListener { onItemClick(department) }
    }

    override fun getItemCount() = items.size
}
