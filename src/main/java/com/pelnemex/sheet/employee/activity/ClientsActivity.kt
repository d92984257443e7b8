/*
 * Shows the clients of the signed-in user's employer in a scrolling list. onCreate wires the
 * navigation icons and the back button, greets the user by their stored name, then calls
 * getClientsAPIcall. That method posts the stored employer id, with the stored auth token as a
 * header, while a loading dialog is shown. On success the returned clients go into clientModels
 * and BindData attaches a vertical adapter over that list. On error the dialog is closed, and a
 * 401 opens the login screen. clientModels is the one piece of state shared between the network
 * callback and the adapter.
 */
package com.pelnemex.sheet.employee.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.adapters.ClientsAdapter
import com.pelnemex.sheet.newModel.client.ClientModel
import com.pelnemex.sheet.newModel.getEmployee.GetClientModel
import org.json.JSONObject

class ClientsActivity : AppCompatActivity() {

    /**
     * Backing list for the screen; only the success callback adds to it, and BindData hands this
     * same list object to ClientsAdapter.
     */
    private val clientModels = ArrayList<ClientModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clients)
        val ivHome = findViewById<ImageView>(R.id.icHome)
        ivHome?.setOnClickListener {
            val i = Intent(this, HomeActivity::class.java)
            // CLEAR_TOP finishes any activities above an existing HomeActivity in the task,
            // including this one, so home is brought forward rather than stacked again.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }
        val ivSchedule = findViewById<ImageView>(R.id.ivSchedule)
        ivSchedule?.setOnClickListener {
            // Unlike the other icons this intent carries no flags, so the schedule screen is
            // pushed on top and Back returns here.
            val i = Intent(this, ScheduleActivity::class.java)
            startActivity(i)
        }

        val ivCalender = findViewById<ImageView>(R.id.ivCalender)
        ivCalender?.setOnClickListener {
            val i = Intent(this, CalenderActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }
        val ivProfile = findViewById<ImageView>(R.id.ivProfile)
        ivProfile?.setOnClickListener {
            val i = Intent(this, ProfileActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }

        val empName = findViewById<TextView>(R.id.emp_name_client)
        empName.text = "Welcome ${CurrentUser.getName(this)}!"
        // The request is asynchronous, so onCreate finishes and the list stays empty until the
        // success callback runs.
        getClientsAPIcall()

        val backBtn:ImageView = findViewById(R.id.ic_back)
        backBtn.setOnClickListener{
            finish()
        }

    }

    fun getClientsAPIcall() {
        val restClient = RestClient(this)
        // The dialog opened here is closed in both onSuccess and onError, so every response path
        // dismisses it.
        Loader.shared?.showCustomDialog(this, "")

        val paramObject = JSONObject()

        paramObject.put("employerId", CurrentUser.getEmployerId(this))

        val map: HashMap<String, String> = HashMap()
        map["Content-Type"] = "application/json"
        map["Authorization"] = CurrentUser.getAuthToken(this).toString()

        val param = paramObject.toString()

        restClient.post(
            "clients/get",
            map,
            param,
            RestCallback(
                this,
                GetClientModel::class.java,
                object : OnResponseListener<GetClientModel> {
                    override fun onSuccess(body: GetClientModel) {

                        Loader.shared?.cancelCustomDialog()
                        // An empty client list skips BindData, so the RecyclerView never gets an
                        // adapter and shows nothing.
                        if (!body.clients.isEmpty()) {
                            // Results are appended to whatever the list already holds, not swapped
                            // in.
                            clientModels.addAll(body.clients)
                            BindData()
                        }

                    }

                    override fun onError(throwable: Throwable, errorCode: Int) {
                        // A 401 starts LoginActivity without finishing this screen, so this screen
                        // stays on the back stack beneath it.
                        if (errorCode == 401){
                            val intent = Intent(this@ClientsActivity, LoginActivity::class.java)
                            startActivity(intent)
                        }
                        Loader.shared?.cancelCustomDialog()
                    }
                })
        )
    }

    private fun BindData() {
        val rvList = findViewById<RecyclerView>(R.id.rvClientList)
        if (rvList != null) {
            // The layout manager is set only when the view is found; the adapter lines below use
            // safe calls for the same reason.
            rvList.layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
            )

        }

        var adapter = ClientsAdapter(this, clientModels)
        // Existing child views are cleared before the new adapter is attached, so rows from an
        // earlier binding are not left on screen.
        findViewById<RecyclerView>(R.id.rvClientList)?.removeAllViews()
        findViewById<RecyclerView>(R.id.rvClientList)?.removeAllViewsInLayout()
        findViewById<RecyclerView>(R.id.rvClientList)?.adapter = adapter
    }
}
