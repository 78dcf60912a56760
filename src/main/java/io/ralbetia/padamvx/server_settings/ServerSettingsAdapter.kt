package io.ralbetia.padamvx.server_settings

import android.content.Context
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.models.frontend.server.PCustomServer
import io.ralbetia.models.frontend.server.PServer
import io.ralbetia.utils.remove
import io.ralbetia.utils.setBoldText
import io.ralbetia.utils.show

class ServerSettingsAdapter(
    private val context: Context,
    private val delegate: ServerActionsDelegate,
    servers: List<PServer>
) : RecyclerView.Adapter<ServerSettingsAdapter.Holder>(), Filterable {

    class Holder(row: LinearLayout, val name: TextView, val url: TextView, val delete: ImageButton) : RecyclerView.ViewHolder(row)

    private var servers: List<PServer> = servers
    private var shown: List<PServer> = servers
    private var query = ""

    private fun matching(text: String) = servers.filter { it.name.contains(text, true) || it.url.contains(text, true) }

    private fun display(list: List<PServer>) {
        shown = list
        notifyDataSetChanged()
    }

    fun updateServerList(servers: List<PServer>) {
        this.servers = servers
        display(matching(query))
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(text: CharSequence?) = FilterResults().apply { values = matching(text?.toString().orEmpty()) }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(text: CharSequence?, results: FilterResults) {
            query = text?.toString().orEmpty()
            display(results.values as List<PServer>)
        }
    }

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val name = TextView(context).apply { setBoldText() }
        val url = TextView(context)
        val delete = ImageButton(context).apply { setImageResource(android.R.drawable.ic_menu_delete) }
        val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(name); addView(url) }
        val row = LinearLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setPadding(32, 24, 32, 24)
            addView(texts, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(delete)
        }
        return Holder(row, name, url, delete)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val server = shown[position]
        holder.name.text = server.name
        holder.url.text = server.url
        holder.itemView.setOnClickListener { delegate.onClickSwitchOnServer(server) }
        if (server is PCustomServer) {
            holder.delete.show()
            holder.delete.setOnClickListener { delegate.onClickDeleteServer(server) }
        } else holder.delete.remove()
    }
}
