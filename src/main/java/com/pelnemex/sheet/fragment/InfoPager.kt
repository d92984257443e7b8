/*
 * Shows the details of one project on an info tab and starts work tracking for it. Once the view
 * exists, it copies the project's name, status, expected hours, start date, projected finish date,
 * address and notes into text views, and hides the complete button when the status is "Completed".
 * The add-task button opens the StopWatch screen and passes it the whole project as Gson JSON
 * under the "projectData" extra.
 */
package com.pelnemex.sheet.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.pelnemex.sheet.MyWork.StopWatch
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employeeScreens.Detail_Task_Pagr
import com.pelnemex.sheet.newModel.client.ProjectModel

import org.json.JSONException

class InfoPager(var projectModel: ProjectModel? = null): Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.info_tab_emp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Recreated by the system (after a rotation) without its project, it shows the host screen's.
        if (projectModel == null) projectModel = (activity as? Detail_Task_Pagr)?.projectModel

        var name_text=getView()?.findViewById<TextView>(R.id.name)
        // If a project or a field is null, toString shows the literal text "null".
        name_text?.text= projectModel?.name.toString()

        var status=getView()?.findViewById<TextView>(R.id.status)
        status?.text= projectModel?.status.toString()

        var ehours=getView()?.findViewById<TextView>(R.id.ehours)
        ehours?.text= projectModel?.expectedHours.toString()

        var startdate=getView()?.findViewById<TextView>(R.id.startdate)
        startdate?.text= projectModel?.startDate.toString()

        var enddate=getView()?.findViewById<TextView>(R.id.enddate)
        enddate?.text= projectModel?.projectedFinishDate.toString()

        var locations_text=getView()?.findViewById<TextView>(R.id.locations)
        locations_text?.text= projectModel?.address.toString()

        var notes_text=getView()?.findViewById<TextView>(R.id.notes)
        // Notes is set without toString, so a null value shows empty text instead of "null".
        notes_text?.text= projectModel?.notes

        // The comparison is exact and case-sensitive, so any other spelling keeps the button
        // visible.
        if(projectModel?.status.toString()=="Completed")
        {
            var completeButton=getView()?.findViewById<Button>(R.id.completetask)
            completeButton?.visibility=View.GONE
        }

        var addtask=getView()?.findViewById<Button>(R.id.addtask)
        addtask?.setOnClickListener {

            try {

                // The receiving screen gets the project as a JSON string, not as the object
                // itself.
                startActivity(
                    Intent(context, StopWatch::class.java)
                        .putExtra("projectData", Gson().toJson(projectModel))
                )
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        var completetask=getView()?.findViewById<Button>(R.id.completetask)
        completetask?.setOnClickListener {

        }




    }
}
