/*
 * Shows a list of emergency contacts as rows of name and post, and passes the tapped contact to
 * the callback given at construction. The adapter holds the caller's list itself, so after
 * changing that list the caller must call notifyDataSetChanged, as SearchIceActivity does.
 */
package adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.rongcloud.rce.R
import model.ContactIce

/** People of the emergency directory with their posts; a click hands the person on. */
class EmployeeIceAdapter(private val items: List<ContactIce>, private val onItemClick: (ContactIce) -> Unit) :
        RecyclerView.Adapter<EmployeeIceAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_name_ice)
        val post: TextView = view.findViewById(R.id.tv_detail_ice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ice, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = items[position]
        holder.name.text = contact.name
        holder.post.text = contact.position
        // The listener is set again on every bind, so a recycled row calls back with the contact
        // now at its position, not an earlier one.
        holder.itemView.setOnClickListener { onItemClick(contact) }
    }

    override fun getItemCount() = items.size
}
