/*
 * Lists projects from a JSONArray, showing each object's name and status strings in a row. Tapping
 * a row saves that project's JSON through AppHelper.setProjectData and then opens Detail_Task_Pagr
 * with the same JSON as the data extra.
 */
package com.pelnemex.sheet.employee.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnemex.sheet.Classes.AppHelper
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employeeScreens.Detail_Task_Pagr
import org.json.JSONArray
import org.json.JSONException

class ProjectListAdapter(var context: Context, var userList: JSONArray?) : RecyclerView.Adapter<ProjectListAdapter.EmployeeViewHolder>() {


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): EmployeeViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.main_p_row, viewGroup, false)
        return EmployeeViewHolder(itemView)
    }


    /**
     * Any exception while reading the object, such as a missing name or status key, is caught with
     * nothing done, so the row keeps whatever text it had.
     */
    override fun onBindViewHolder(vh: EmployeeViewHolder, pos: Int) {
        try {
            vh.name.text = userList!!.getJSONObject(pos).getString("name")
            vh.status.text = userList!!.getJSONObject(pos).getString("status")
            // The listener reads userList at click time, so it uses the object held at pos when
            // tapped.
            vh.layoutdata.setOnClickListener {
                try {
                    // The project is saved before the activity starts; a JSONException in either
                    // step is logged and does not stop the other.
                    AppHelper.setProjectData(context,userList!!.getJSONObject(pos).toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                try {
                    context.startActivity(Intent(context, Detail_Task_Pagr::class.java).putExtra("data",userList!!.getJSONObject(pos).toString()))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
        }
    }


    override fun getItemCount(): Int {
        // A null array shows no rows.
        return userList?.length() ?: 0
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getItemViewType(i: Int): Int {
        return i
    }

    inner class EmployeeViewHolder // init the item view's
    internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView
        var status: TextView
        var layoutdata: RelativeLayout

        init {
            // The status string is shown in the view whose id is date.
            status = itemView.findViewById(R.id.date)
            name = itemView.findViewById(R.id.name)
            layoutdata=itemView.findViewById(R.id.layoutdata)
        }
    }

}
