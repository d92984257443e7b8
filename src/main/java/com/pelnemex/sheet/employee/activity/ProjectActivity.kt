/*
 * Lists the projects of one client that is passed in as JSON. onCreate decodes the "client_data"
 * extra into clientModel, shows its name and requests that client's projects. The reply is copied
 * into projectList, with clientModel attached to each entry, and BindData hands the list to
 * ProjectsAdapter. The request is made only from onCreate.
 */
package com.pelnemex.sheet.employee.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.adapters.ProjectsAdapter
import com.pelnemex.sheet.newModel.client.ClientModel
import com.pelnemex.sheet.newModel.client.ProjectModel
import com.pelnemex.sheet.newModel.getEmployee.GetProjectModel
import org.json.JSONObject
import java.util.HashMap

class ProjectActivity : AppCompatActivity() {

    var clientModel: ClientModel? = null
    private var projectList: ArrayList<ProjectModel> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project)
        // Gson returns null for a missing extra, so clientModel can be null; the title then reads
        // "null", and the request below sends clientId as the text "null".
        if (intent != null) {
            val clientStr =
                intent.getStringExtra("client_data")
            val clientlistType =
                object : TypeToken<ClientModel>() {}.type
            clientModel = Gson().fromJson<ClientModel?>(clientStr, clientlistType)
            findViewById<TextView>(R.id.tvEmployeeName)?.text =
                clientModel?.name.toString()
        }
        findViewById<ImageView>(R.id.ic_back).setOnClickListener {
            onBackPressed()
        }
        getProjectsAPICall()
    }

    /**
     * Posts {"clientId": ...} with the stored auth token as Authorization; the loader shown here
     * is closed in both callbacks.
     */
    fun getProjectsAPICall() {
        var client = RestClient(this)
        Loader.shared?.showCustomDialog(this, "")
        var jsonObject = JSONObject()
        jsonObject.put("clientId", clientModel?.id.toString())
        val requestHeaders: HashMap<String, String> = HashMap()
        requestHeaders["Content-Type"] = "application/json"
        requestHeaders["Authorization"] = Controller.CurrentUser.getAuthToken(this).toString()
        client.post("projects/get",
            requestHeaders,
            jsonObject.toString(),
            RestCallback(this,
                GetProjectModel::class.java,
                object : OnResponseListener<GetProjectModel> {
                    // The loader closes before binding. Each returned project is rebuilt as a
                    // ProjectModel that also holds clientModel. projectList is never cleared here,
                    // so entries are added to whatever it already holds.
                    override fun onSuccess(getProjectResponse: GetProjectModel) {
                        Loader.shared?.cancelCustomDialog()
                        if (getProjectResponse.projects.isNotEmpty()) {
                            for (index in getProjectResponse.projects.indices) {
                                val projects = getProjectResponse.projects[index]
                                projectList.add(
                                    ProjectModel(projects.id,
                                        projects.name,
                                        projects.startDate,
                                        projects.projectedFinishDate,
                                        projects.address,
                                        projects.expectedHours,
                                        projects.notes,
                                        projects.status,
                                        clientModel))
                            }
                        }
                        // BindData runs even when the reply is empty and attaches an adapter over
                        // an empty list.
                        BindData()
                    }

                    // A 401 opens LoginActivity over this screen; every error closes the loader,
                    // and BindData is not called, so the RecyclerView gets no adapter.
                    override fun onError(throwable: Throwable, statusCode: Int) {
                        if (statusCode == 401) {
                            val intent = Intent(this@ProjectActivity, LoginActivity::class.java)
                            startActivity(intent)
                        }
                        Loader.shared?.cancelCustomDialog()
                    }
                })
        )
    }
    /**
     * Each call creates a new vertical layout manager and adapter over projectList, removing the
     * old child views before the new adapter is attached.
     */
    private fun BindData(){
        findViewById<RecyclerView>(R.id.rvProjectList)?.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = ProjectsAdapter(this, projectList)
        findViewById<RecyclerView>(R.id.rvProjectList)?.removeAllViews()
        findViewById<RecyclerView>(R.id.rvProjectList)?.removeAllViewsInLayout()
        findViewById<RecyclerView>(R.id.rvProjectList)?.adapter = adapter
    }

}
