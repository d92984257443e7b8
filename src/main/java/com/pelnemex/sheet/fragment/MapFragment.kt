/*
 * Shows a map of employee timesheet start locations for a day picked from a horizontal calendar
 * strip. onCreateView builds the calendar list and asks for the map, and onMapReady then sets up
 * the cluster manager and sends the employee and timesheet requests for today. Tapping a calendar
 * entry sends a new timesheet request for that day. Each timesheet reply clears the map, matches
 * timesheets to loaded employees by id, and places one marker per match through setLatLongData,
 * which moves points so none sit too close together. Because the two replies can come in either
 * order, the employee reply redraws the last timesheet reply kept in drawTimesheets.
 */
package com.pelnemex.sheet.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.location.Location
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.MyWork.MyCalendar
import com.pelnemex.sheet.MyWork.MyCalendarINterface
import com.pelnemex.sheet.MyWork.myCalendarData
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.employee.adapters.MapCalendarAdapter
import com.pelnemex.sheet.employer.EmployeeTimesheetActivity
import com.pelnemex.sheet.newModel.MapClusterItem
import com.pelnemex.sheet.newModel.getEmployee.GetEmployeeListModel
import com.pelnemex.sheet.newModel.getEmployee.GetEmployeeLoginModel
import com.pelnemex.sheet.newModel.timesheetmodel.GetTimesheetModel
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel
import com.pelnemex.sheet.utils.AppConstant
import com.pelnemex.sheet.utils.CustomMapMarker

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.joda.time.DateTime
import org.json.JSONObject

/**
 * Serves as its own calendar callback, map-ready callback and calendar item click listener, so the
 * calendar adapter and the map both call back into this one instance.
 */
class MapFragment : Fragment(), MyCalendarINterface, OnMapReadyCallback,
    MapCalendarAdapter.OnItemClickListener {

    private var mapCalendarAdapter: MapCalendarAdapter? = null
    /**
     * Day of the year of the chosen day, set in onMapReady and again in onItemClick.
     */
    var numberofDaysPassed = 0
    var year = 0
    var currentYear = 0
    /**
     * Set by getDateFromMyCalendar from the calendar's date callback.
     */
    var selDate: DateTime? = null
    var calendar_recyclerView: RecyclerView? = null

    private var clusterManager: ClusterManager<MapClusterItem>? = null
    private val calendarList: MutableList<MyCalendar> = ArrayList()
    private val mapModels = ArrayList<TimesheetModel>()
    /**
     * Null until onMapReady runs, and the timesheet reply handler asserts it non-null.
     */
    private var mMap: GoogleMap? = null
    /**
     * Employees of the current employer, replaced by each non-empty employee reply and used to
     * name timesheets.
     */
    private var lstGetEmployee: ArrayList<GetEmployeeLoginModel> = arrayListOf()
    /**
     * Positions already given a marker in the current timesheet reply. setLatLongData grows it and
     * getDistance measures new points against it.
     */
    var latlong = ArrayList<LatLng>()
    var authToken: String? = null
    /**
     * Set when a single marker is tapped, and read by the info window and its click handler, which
     * both assert it non-null.
     */
    var selectedMapClusterItem: MapClusterItem? = null
    /** Draws the last timesheet reply again, for the employee reply when it comes later; null when that reply was empty. */
    private var drawTimesheets: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_mappager, container, false)
        calendar_recyclerView = rootView.findViewById(R.id.calndr_rec)
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        // Read once here and sent as the Authorization header of both requests.
        authToken = Controller.CurrentUser.getAuthToken(requireContext())

        // Initialize the calendar RecyclerView with a horizontal layout manager:
        val layoutManager: LinearLayoutManager = SpeedyLinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        layoutManager.scrollToPosition(18)
        // The adapter must exist before prepareCalendarData runs, because that method asserts it
        // non-null to notify it of the new entries.
        mapCalendarAdapter = MapCalendarAdapter(
            calendarList,
            this,
            context!!
        )
        calendar_recyclerView?.setHasFixedSize(true)
        calendar_recyclerView?.setLayoutManager(layoutManager)
        calendar_recyclerView?.setAdapter(mapCalendarAdapter)
        mapCalendarAdapter?.setOnItemClickListener(this)
        prepareCalendarData()
        return rootView
    }


    /**
     * Loads the employer's employees while a loader dialog shows. A non-empty reply replaces
     * lstGetEmployee and redraws the last timesheet reply, so its timesheets can now be matched to
     * names.
     */
    private fun getEmployeeAPICALL() {
        val client = context?.let { RestClient(it) }
        context?.let { Loader.shared?.showCustomDialog(it, "") }
        val paramObject = JSONObject()
        paramObject.put("employerId", Controller.CurrentUser.getEmployerId(requireContext()))
        val headerMap: MutableMap<String, String?> =
            HashMap()
        headerMap["Content-Type"] = "application/json"
        headerMap["Authorization"] = authToken.toString()
        client?.post(
            "users/getEmployees",
            headerMap,
            paramObject.toString(),
            RestCallback(requireContext(), GetEmployeeListModel::class.java, object :
                OnResponseListener<GetEmployeeListModel> {
                override fun onSuccess(body: GetEmployeeListModel) {
                    Loader.shared?.cancelCustomDialog()
                    val employees = body.employees
                    // An empty or missing list leaves both the old employees and the map as they
                    // are.
                    if (!employees.isNullOrEmpty()) {
                        lstGetEmployee.clear()
                        lstGetEmployee.addAll(employees)
                        drawTimesheets?.invoke()
                    }
                }

                override fun onError(throwable: Throwable, errorCode: Int) {
                    // A 401 reply opens the login screen, and every error closes the dialog.
                    if (errorCode == 401) {
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        startActivity(intent)
                    }
                    Loader.shared?.cancelCustomDialog()
                }
            })
        )
    }


    /**
     * Requests timesheets for a date range given as yyyy-MM-dd strings; onMapReady and onItemClick
     * pass the same day as start and end. The reply replaces all markers and sets the map's click
     * and info window handlers again.
     */
    fun getTimesheetAPIcall(startDate: String, endDate: String) {
        val client = RestClient(requireContext())
        Loader.shared?.showCustomDialog(requireContext(), "")
        val paramObject = JSONObject()
        paramObject.put("employerId", Controller.CurrentUser.getEmployerId(requireContext()))
        paramObject.put("startDate", startDate)
        paramObject.put("endDate", endDate)
        val headerMap: MutableMap<String, String?> =
            HashMap()
        headerMap["Content-Type"] = "application/json"
        headerMap["Authorization"] = authToken.toString()
        client.post("timesheets/get", headerMap, paramObject.toString(),
            RestCallback(requireContext(), GetTimesheetModel::class.java, object : OnResponseListener<GetTimesheetModel> {
                override fun onSuccess(body: GetTimesheetModel) {
                    Loader.shared?.cancelCustomDialog()
                    // A fragment left before the reply arrives has no map screen to draw on.
                    if (context == null) return
                    // takeIf gives null for an empty list, so a later employee reply does not
                    // replay an empty reply and show its toast a second time.
                    drawTimesheets = { onSuccess(body) }.takeIf { body.timesheets.isNotEmpty() }
                    // Needs onMapReady to have run, because mMap and clusterManager are asserted
                    // non-null. Old markers, items and placed points are dropped before the new
                    // day's data is added.
                    mMap!!.clear()
                    clusterManager!!.clearItems()
                    latlong.clear()
                    if (body.timesheets.isNotEmpty()) {
                        var locc: LatLng? = null
                        Log.e("body",body.toString())
                        for (i in 0 until body.timesheets.size) {
                            // Each timesheet is checked against every loaded employee and gets a
                            // marker only when employeeId matches an id. Both requests start
                            // together in onMapReady, so if the employee list is still empty, no
                            // markers appear until the employee reply draws them again.
                            for (x in 0 until lstGetEmployee.size) {
                                var startStringvalue = ""
                                var endStringvalue = ""

                                // Text of the start location. The local list built from it below
                                // shadows the latlong field that holds placed points.
                                val latlongText = body.timesheets[i].startTimeDetails?.location?.latlong

                                // latlong is expected as "lat,lng". Index 0 is latitude and index
                                // 1 is longitude; a timesheet saved without a fix ("" or
                                // "null,null") gets no marker.
                                val latlong: List<String>? = latlongText?.split(",")
                                // For "12.5,-3.25" both parts parse and give LatLng(12.5, -3.25).
                                // A single value such as "12.5" fails at getOrNull(1) and gives
                                // null.
                                locc = if (latlong?.getOrNull(0)?.toDoubleOrNull() != null && latlong.getOrNull(1)?.toDoubleOrNull() != null) {
                                    LatLng(latlong[0].toDouble(), latlong[1].toDouble())
                                } else {
                                    null
                                }

                                // The "---" fallback is used only when the whole details object is
                                // missing.
                                startStringvalue = if (body.timesheets[i].startTimeDetails != null) {
                                    body.timesheets[i].startTimeDetails?.startTime.toString()
                                } else {
                                    "---"
                                }

                                endStringvalue = if (body.timesheets[i].endTimeDetails != null) {
                                    body.timesheets[i].endTimeDetails?.endTime.toString()
                                } else {
                                    "---"
                                }

                                // Only a matching id names the timesheet and places its marker.
                                // The strings above are built on every pass whether or not the id
                                // matches.
                                if (lstGetEmployee[x].id == body.timesheets[i].employeeId) {
                                    val employeDetail = lstGetEmployee[x]

                                    val employe_namee = employeDetail.fullName

                                    // The name is stored on the model so the info window and the
                                    // timesheet screen can show it later.
                                    body.timesheets[i].employeename = employe_namee
                                    if (locc != null) {
                                        setLatLongData(locc, startStringvalue, endStringvalue, employe_namee.toString(), body.timesheets[i])
                                    }
                                }
                            }
                        }
                    }
                    else{
                        Toast.makeText(requireContext(), "No Data Available", Toast.LENGTH_SHORT).show()
                    }
                    // Clustering runs once after all items are added, so the renderer works on the
                    // whole day's set.
                    clusterManager!!.cluster()

                        // Info windows of single markers come from the cluster manager's marker
                        // collection and show the tapped item's employee name, start time and end
                        // time.
                        clusterManager!!.getMarkerCollection().setInfoWindowAdapter(object : CustomMapMarker(context!!) {
                            override fun rendowWindowText(marker: Marker?, view: View?) {
                                // Set by the item click listener below, which runs before the info
                                // window is drawn.
                                val mapClusterItem = selectedMapClusterItem!!
                                val timesheetModel = mapClusterItem.timesheetModel

                                val day_week = view!!.findViewById<TextView>(R.id.dayweek)
                                val start_time = view.findViewById<TextView>(R.id.start_time)
                                val end_time = view.findViewById<TextView>(R.id.end_time)

                                if (timesheetModel != null) {

                                    day_week.text = timesheetModel.employeename

                                    val employeeDetails = timesheetModel.startTimeDetails

                                    if (employeeDetails != null) {
                                        start_time.text = timesheetModel.startTimeDetails?.startTime
                                    } else {
                                        start_time.text = "---"
                                    }
                                    if (timesheetModel.endTimeDetails != null) {
                                        end_time.text = timesheetModel.endTimeDetails?.endTime
                                    } else {
                                        end_time.text = "---"
                                    }
                                }
                            }
                        })


                    // Routes the map's info window requests through the cluster manager's marker
                    // manager, which passes them to the collection adapter set above.
                    mMap!!.setInfoWindowAdapter(clusterManager!!.markerManager)
                    // Tapping an info window opens the timesheet screen for that employee, passing
                    // the id and the name stored on the model.
                    mMap!!.setOnInfoWindowClickListener {
                        val mapClusterItem = selectedMapClusterItem!!
                        val timesheetModel = mapClusterItem.timesheetModel
                        val intent = Intent(requireContext(), EmployeeTimesheetActivity::class.java)
                        intent.putExtra("employee_id", timesheetModel.employeeId)
                        intent.putExtra("employee_name", timesheetModel.employeename)
                        startActivity(intent)
                    }

                    // Returning false leaves the tap unconsumed, so the map still opens the
                    // marker's info window.
                    clusterManager!!.setOnClusterItemClickListener {
                        selectedMapClusterItem = it
                        false
                    }

                    // Tapping a cluster zooms the camera to fit all of its items with 100 px
                    // padding. Returning true consumes the tap, so no info window opens.
                    clusterManager!!.setOnClusterClickListener {

                        // Bounds enclosing every item of the cluster
                        val boundsBuilder = LatLngBounds.builder()
                        for (item in it.items) {
                            boundsBuilder.include(item.position)
                        }

                        val bounds = boundsBuilder.build()

                        // Any exception from moving the camera is printed, and the tap then does
                        // nothing more.
                        try {
                            mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                        true
                    }
                }

                // Errors leave the current markers in place. A 401 reply opens login, as in
                // getEmployeeAPICALL.
                override fun onError(throwable: Throwable, errorCode: Int) {
                    if (errorCode == 401) {
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        startActivity(intent)
                    }
                    Loader.shared?.cancelCustomDialog()

                }
            })
        )

    }


    /**
     * Draws the vector drawable at its intrinsic size into an ARGB_8888 bitmap and wraps it as a
     * marker icon. A null context or drawable fails on the non-null assertions. Each call makes a
     * new bitmap, once for every single marker rendered.
     */
    private fun bitmapDescriptorFromVector(context: Context?, vectorResId: Int): BitmapDescriptor {
        val vectorDrawable = ContextCompat.getDrawable(context!!, vectorResId)
        vectorDrawable!!.setBounds(
            0,
            0,
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight
        )
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Fills calendarList with 90 entries at positions 0 to 89. Each entry is read from
     * mynewCalendar before getNextWeekDay(1) is called on it.
     */
    private fun prepareCalendarData() {
        val mynewCalendar = myCalendarData(-21)
        var i = 0
        while (true) {
            val myCalendar: MyCalendar = MyCalendar(
                mynewCalendar.weekDay,
                mynewCalendar.day.toString(),
                mynewCalendar.month.toString(),
                mynewCalendar.year,
                i
            )
            mynewCalendar.getNextWeekDay(1)
            calendarList.add(myCalendar)
            var numofloop = i + 1
            // At i = 89, numofloop is 90, so the adapter is notified once and the loop ends after
            // the 90th add.
            if (numofloop > 89) {
                mapCalendarAdapter!!.notifyDataSetChanged()
                break
            }
            i = numofloop
        }
    }


    /**
     * Parses the day, the month text and the year as dd/MMM/yyyy in the default locale, so the
     * month text must match that locale's month names. A parse failure leaves myDate null, and
     * Joda's DateTime treats null as the current instant, so selDate then holds now.
     */
    override fun getDateFromMyCalendar(date: String?, month: String?, year: Int) {
        val selectedDate = "$date/$month/$year"
        val sdf = SimpleDateFormat("dd/MMM/yyyy")
        var myDate: Date? = null
        myDate = try {
            sdf.parse(selectedDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
        val dateTime = DateTime(myDate)

        val millis = System.currentTimeMillis()
        Calendar.getInstance().timeInMillis = millis
        val sdfff = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val dateString = sdfff.format(dateTime.millis)

        selDate = dateTime
    }

    /**
     * A LinearLayoutManager whose smooth scrolls run at a speed set by MILLISECONDS_PER_INCH
     * instead of the scroller's default speed.
     */
    class SpeedyLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
        override fun smoothScrollToPosition(
            recyclerView: RecyclerView, state: RecyclerView.State,
            position: Int,
        ) {
            val linearSmoothScroller: LinearSmoothScroller =
                object : LinearSmoothScroller(recyclerView.context) {
                    // Delegates to the layout manager so the scroller knows in which direction the
                    // target lies.
                    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                        return this@SpeedyLinearLayoutManager
                            .computeScrollVectorForPosition(targetPosition)
                    }

                    /**
                     * This returns the milliseconds it takes to scroll one pixel.
                     *
                     * @param displayMetrics DisplayMetrics to be used in real time situation
                     *
                     * @return The MILLISECONDS_PER_INCH divided by the pixels per inch for your device
                     * to describe the speed in pixels
                     */
                    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                        // With densityDpi 480 this gives 2 / 480, about 0.0042 ms per pixel, so a
                        // 1000 px scroll takes about 4 ms.
                        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
                    }
                }
            linearSmoothScroller.targetPosition = position
            startSmoothScroll(linearSmoothScroller)
        }

        companion object {
            private const val MILLISECONDS_PER_INCH = 2f
        }
    }

    /**
     * Stores the map, connects the cluster manager to camera idle and marker taps, then starts
     * both requests for today. The renderer is set after both requests are sent.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        val calendar = Calendar.getInstance()
        // numberofDaysPassed starts as today's day of the year.
        numberofDaysPassed = calendar[Calendar.DAY_OF_YEAR]
        currentYear = calendar[Calendar.YEAR]
        clusterManager = ClusterManager(requireContext(), mMap)


        // Camera idle lets the cluster manager recluster after the zoom changes. Marker taps go to
        // it so its item and cluster listeners fire.
        mMap!!.setOnCameraIdleListener(clusterManager)
        mMap!!.setOnMarkerClickListener(clusterManager)

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val formattedDate = simpleDateFormat.format(calendar.time)

        getEmployeeAPICALL()
        getTimesheetAPIcall(formattedDate, formattedDate)
        clusterManager!!.setRenderer(
            MyClusterRenderer(
                activity,
                googleMap,
                clusterManager
            )
        )

    }

    private fun setLatLongData(
        locc: LatLng,
        startStringvalue: String,
        endStringvalue: String,
        employe_namee: String,
        timesheet: TimesheetModel,
    ) {

        var loc: LatLng = locc
        var isMarkerAdd = false
        // Places one marker so that it sits at least about 10 m from every earlier point in
        // latlong. A taken or too-close spot is jittered and retried by recursion until a free one
        // turns up. latlong is cleared with each timesheet reply, so only this reply's points
        // count as taken.
        if (latlong.size != 0) {

            // An exact repeat of a placed point is always moved. The moved candidate is added only
            // if it also passes the distance test against every placed point.
            if (latlong.contains(locc)) {

                val candidate = getNewLatLong(locc.latitude, locc.longitude)
                if (getDistance(candidate, latlong)) {

                    isMarkerAdd = true
                    loc = candidate
                    latlong.add(candidate)
                } else {
                    isMarkerAdd = false
                    // The recursive call does the adding itself, so this call keeps isMarkerAdd
                    // false and adds nothing.
                    setLatLongData(candidate,startStringvalue,endStringvalue,employe_namee,timesheet)
                }
            } else {

                if (getDistance(locc, latlong)) {

                    isMarkerAdd = true
                    loc = locc
                    latlong.add(locc)
                } else {
                    isMarkerAdd = false
                    // Each retry jitters from the last rejected candidate, not from the first
                    // spot, so the point can drift further with each retry.
                    setLatLongData(
                        getNewLatLong(locc.latitude, locc.longitude),
                        startStringvalue, endStringvalue, employe_namee,timesheet)
                }
            }
        } else {
            // The first point of a reply needs no check. getDistance would return false on the
            // empty list.
            isMarkerAdd = true
            loc = locc
            latlong.add(locc)
        }

        if (isMarkerAdd) {

            mapModels.add(timesheet)
            mMap!!.uiSettings.isMapToolbarEnabled = false

            // A bounds built from one point has that point as its center, so the camera centers on
            // loc at zoom 10. The camera ends on the last marker added.
            val builder = LatLngBounds.Builder()
            builder.include(loc)
            val latlngBounds = builder.build()

            val clusterItem = MapClusterItem(loc, timesheet)

            clusterManager!!.addItem(clusterItem)
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngBounds.center, 10f))

        }
    }

    /**
     * Math.random() lies in [0, 1), so each offset lies in [-0.0006, about 0.0000667) degrees. For
     * example 0.3 gives (0.3 - 0.9) / 1500 = -0.0004.
     */
    private fun getNewLatLong(latitude: Double, longitude: Double): LatLng {
        val lat: Double = (Math.random() - 0.9) / 1500
        val lng: Double = (Math.random() - 0.9) / 1500

        return LatLng(latitude + lat, longitude + lng)
    }

    // True only when the point is far enough from every already placed point
    private fun getDistance(candidate: LatLng, latlong: java.util.ArrayList<LatLng>): Boolean {

        // Returns false at the first placed point that is closer than the limit.
        for (i in 0 until latlong.size) {

            val startPoint = Location("")
            startPoint.latitude = latlong[i].latitude
            startPoint.longitude = latlong[i].longitude

            val endPoint = Location("")
            endPoint.latitude = candidate.latitude
            endPoint.longitude = candidate.longitude

            // distanceTo gives metres, and the factor turns them into miles. 10 m gives
            // 0.00621371192 miles, which passes, while 9 m gives about 0.00559, which fails.
            val distance = startPoint.distanceTo(endPoint) * 0.000621371192 >= 0.00621371

            if (!distance) {
                return false
            }
        }
        // An empty list gives false. setLatLongData never relies on this, because it handles the
        // empty case itself.
        return latlong.size != 0
    }

    /**
     * Renders a cluster bubble only for two or more items, and gives each single marker the map
     * icon drawable.
     */
    inner class MyClusterRenderer(
        context: Context?,
        map: GoogleMap?,
        clusterManager: ClusterManager<MapClusterItem>?,
    ) : DefaultClusterRenderer<MapClusterItem>(context, map, clusterManager) {
        protected override fun shouldRenderAsCluster(cluster: Cluster<MapClusterItem>): Boolean {
            return cluster.size > 1
        }

        protected override fun onBeforeClusterItemRendered(
            item: MapClusterItem,
            markerOptions: MarkerOptions,
        ) {
            super.onBeforeClusterItemRendered(item, markerOptions)

            // super fills in the default options first, and the icon then replaces the default
            // marker image.
            markerOptions.icon(bitmapDescriptorFromVector(this@MapFragment.context, R.drawable.ic_icon_map))
        }
    }

    /**
     * Turns the tapped calendar entry into a yyyy-MM-dd day and requests that day's timesheets.
     * day and year are asserted non-null, and day must parse as an integer.
     */
    override fun onItemClick(date: String?, month: String?, year: Int?, position: Int) {

        val monthNumber = AppConstant.getMonthId(month.toString())
        val day = date

        val cal = Calendar.getInstance()
        // The Calendar starts from now, so the time of day is kept, but only the date part is
        // formatted and sent.
        cal[Calendar.DAY_OF_MONTH] = day!!.toInt()
        cal[Calendar.MONTH] = monthNumber
        cal[Calendar.YEAR] = year!!
        Log.i("monthnumber", "" + monthNumber)
        numberofDaysPassed = cal[Calendar.DAY_OF_YEAR]
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val formattedDate = simpleDateFormat.format(cal.time)

        getTimesheetAPIcall(formattedDate, formattedDate)
    }
}
