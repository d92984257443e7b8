/*
 * Shows a list of ClientModel entries in a RecyclerView, with one main_row per client that
 * displays the client's name. onCreateViewHolder inflates each row and onBindViewHolder fills in
 * the name and attaches a click listener. A tap goes to nextOpen, which converts that client to
 * JSON with Gson and starts ProjectActivity with it as the "client_data" extra. Exceptions from
 * the click path are caught and shown as a short Toast instead of crashing.
 */
package com.pelnemex.sheet.employee.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.ProjectActivity
import com.pelnemex.sheet.newModel.client.ClientModel

class ClientsAdapter(var context: Context, var clientModels: List<ClientModel>) :
    RecyclerView.Adapter<ClientsAdapter.ClientsAdapterViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClientsAdapterViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.main_row, parent, false)
        return ClientsAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: ClientsAdapterViewHolder, position: Int) {
        val model = clientModels[position]
        holder.name.text = model.name
        // The listener captures the model for this position at bind time, so a recycled row gets a
        // new listener for its new client each time it is rebound.
        holder.layoutdata.setOnClickListener(View.OnClickListener {
            try {
                nextOpen(model)
            } catch (e: Exception) {
                Toast.makeText(context, "error on click: "+e.message, Toast.LENGTH_SHORT).show()
            }

        })
    }

    override fun getItemCount(): Int {
        return clientModels.size
    }

    inner class ClientsAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView
        var location: TextView? = null
        var layoutdata: RelativeLayout
        var date: TextView

        init {
            name = itemView.findViewById(R.id.name)
            layoutdata = itemView.findViewById(R.id.layoutdata)
            date = itemView.findViewById(R.id.date)
        }
    }

    private fun nextOpen(clientModel: ClientModel) {
        try {
            val i = Intent(context, ProjectActivity::class.java)
            // The whole client object travels as one JSON string, so the receiving activity has to
            // parse it back into a compatible model.
            i.putExtra("client_data", Gson().toJson(clientModel))
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // throws, and the catch below turns that into a Toast.
            context.startActivity(i)
        } catch (e: Exception) {
            Toast.makeText(context, "nextOpen: "+e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
