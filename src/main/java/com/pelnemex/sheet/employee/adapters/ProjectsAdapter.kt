/*
 * Shows a list of ProjectModel rows in a RecyclerView, each with status, name and start date, and
 * opens Detail_Task_Pagr for a tapped project. onCreateViewHolder inflates main_row, the holder
 * looks up its four views once, and onBindViewHolder fills them from clientModels at the given
 * position. The click handler passes the whole model as a Gson JSON string under the
 * "project_data" extra.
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
import com.pelnemex.sheet.employeeScreens.Detail_Task_Pagr
import com.pelnemex.sheet.newModel.client.ProjectModel

class ProjectsAdapter(
    var context: Context,
    var clientModels: List<ProjectModel>
) :
    RecyclerView.Adapter<ProjectsAdapter.ProjectAdapterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectAdapterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.main_row, parent, false)
        return ProjectAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProjectAdapterViewHolder, position: Int) {
        val model = clientModels[position]
        // Both views are made visible on every bind, so a recycled row shows the status and date
        // whatever state they were left in.
        holder.add.visibility = View.VISIBLE; holder.date.visibility = View.VISIBLE
        holder.add.text = model.status
        holder.name.text = model.name
        holder.date.text = model.startDate

        holder.layoutdata.setOnClickListener {
            try {
                val i = Intent(context, Detail_Task_Pagr::class.java)
                i.putExtra("project_data", Gson().toJson(model))
                context.startActivity(i)
            } catch (e: Exception) {
                Toast.makeText(context, "error on click: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

    }

    override fun getItemCount(): Int {
        return clientModels.size
    }

    inner class ProjectAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.name)
        var layoutdata: RelativeLayout = itemView.findViewById(R.id.layoutdata)
        var date: TextView = itemView.findViewById(R.id.date)
        var add: TextView = itemView.findViewById(R.id.add)
    }
}
