/*
 * Shows the employer's home screen, a pager with a list tab and a map tab under a header whose
 * back, close and search controls change role with the tab and with their tags. On creation it
 * asks for an access token using the stored email, employer id and password. Only when the server
 * answers "user_is_valid" does it save the token, send the device push token, attach the pager
 * adapter and link the list fragment to the search box. The header icons' tags ("search", "back",
 * "close", "LogOut") hold the state that the click listeners branch on.
 */
package com.pelnemex.sheet.employer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SearchView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.Classes.Controller.CurrentUser.getAuthToken
import com.pelnemex.sheet.Classes.Controller.CurrentUser.getEmailId
import com.pelnemex.sheet.Classes.Controller.CurrentUser.getEmployeeId
import com.pelnemex.sheet.Classes.Controller.CurrentUser.getEmployerId
import com.pelnemex.sheet.Classes.Controller.CurrentUser.getFCMTOKEN
import com.pelnemex.sheet.Classes.Controller.CurrentUser.getPassword
import com.pelnemex.sheet.Classes.Controller.CurrentUser.setAuthToken
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.fragment.ListFragment
import com.pelnemex.sheet.fragment.MapFragment
import com.pelnemex.sheet.newModel.LoginModel

import org.json.JSONObject

class MainEmployerActivity : FragmentActivity() {
    private var listFragment: ListFragment? = null
    private var searchstring: String? = null
    /**
     * Each getter calls findViewById on every access, so these return null before setContentView
     * and the current view after it.
     */
    private val viewPager: ViewPager? get() = findViewById(R.id.viewPager)
    private val tabLayout: TabLayout? get() = findViewById(R.id.tabLayout)
    private val ic_close: ImageView? get() = findViewById(R.id.ic_close)
    private val ic_back: ImageView? get() = findViewById(R.id.ic_back)
    private val actionBarBackTitle: View? get() = findViewById(R.id.actionBarBackTitle)
    private val searchView: SearchView? get() = findViewById(R.id.searchView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_employer)
        // Runs right after setContentView, so the loader dialog has a screen to show on; the pager
        // gets no adapter until this request succeeds.
        AccessToken()
        // With two pages, a limit of one keeps both the list and map fragments alive while either
        // is shown.
        viewPager?.offscreenPageLimit = 1
        // Tab order must match the adapter's getItem positions (0 list, 1 map); getCount returns
        // tabCount, so a third tab here would make getItem throw IllegalStateException.
        tabLayout?.addTab(tabLayout?.newTab()?.setText("List")!!)
        tabLayout?.addTab(tabLayout?.newTab()?.setText("Map")!!)
        tabLayout?.tabGravity = TabLayout.GRAVITY_FILL
        // The close icon doubles as the sign-out button when tagged "LogOut"
        ic_close?.setOnClickListener {
            // These four steps run on every tap before the tag check, so the header is in logout
            // mode whichever branch follows.
            ic_back?.visibility = View.VISIBLE
            actionBarBackTitle?.visibility = View.VISIBLE
            ic_close?.setImageResource(R.drawable.ic_logout)
            searchView?.setVisibility(View.GONE)
            // A tap with any other tag only arms logout. Example: with search open the tag is
            // "close", so the first tap hides search and sets "LogOut", and a second tap signs
            // out.
            if (ic_close?.tag.toString() == "LogOut") {
                Toast.makeText(this, "Successfully signed out", Toast.LENGTH_SHORT).show()
                // The session is logged out before LoginActivity starts, and finish() removes this
                // screen so Back cannot return to it.
                Controller.CurrentUser.LogoutUser(this)
                startActivity(Intent(applicationContext, LoginActivity::class.java))
                finish()
            } else {
                ic_back?.visibility = View.VISIBLE;
                actionBarBackTitle?.visibility = View.VISIBLE;
                ic_close?.setImageResource(R.drawable.ic_logout);
                searchView?.setVisibility(View.GONE);
                ic_close?.tag = "LogOut";
            }
        }
        // The back icon opens the search bar on the list tab, otherwise returns to the list tab
        ic_back?.setOnClickListener {
            // The tag is "search" after tab 0 is selected and "back" after tab 1, so the same icon
            // opens search on the list and leaves the map.
            if (ic_back?.tag == "search") {
                searchView?.setVisibility(View.VISIBLE);
                actionBarBackTitle?.visibility = View.GONE;
                ic_back?.visibility = View.GONE;
                ic_close?.setImageResource(R.drawable.ic_close_white_24dp);
                ic_close?.visibility = View.VISIBLE;
                ic_close?.tag = "close";
            } else {
                // Selecting tab 0 fires onTabSelected, which resets this icon to the search image
                // with tag "search"; this branch then restores the logout state of the close icon.
                tabLayout?.getTabAt(0)!!.select();
                ic_close?.setImageResource(R.drawable.ic_logout);
                searchView?.setVisibility(View.GONE);
                ic_close?.tag = "LogOut";
            }
        }
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to SearchView; only the text is kept.
            override fun onQueryTextSubmit(s: String): Boolean {
                searchstring = s
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                // Filtering runs on every keystroke, not on submit, and the safe call skips it
                // while listFragment is still null.
                listFragment?.SerchEmployeeName(s)
                return false
            }
        })
        // Swipes move the tab indicator through this listener, and tab taps move the pager in
        // onTabSelected below, so each keeps the other in step.
        viewPager?.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager?.currentItem = tab.position
                // On the list tab the close and search controls show; on the map tab search and
                // close are hidden and the back icon becomes an arrow.
                if (tab.position == 0) {
                    ic_close?.visibility = View.VISIBLE
                    actionBarBackTitle?.visibility = View.VISIBLE
                    ic_back?.setImageResource(R.drawable.ic_icon_map_search)
                    ic_back?.tag = "search"
                } else {
                    ic_back?.visibility = View.VISIBLE;
                    searchView?.setVisibility(View.GONE);
                    ic_close?.visibility = View.GONE;
                    actionBarBackTitle?.visibility = View.VISIBLE;
                    ic_back?.setImageResource(R.drawable.ic_arrow_back_white);
                    ic_back?.tag = "back";
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }

    private fun AccessToken() {
        // The dialog opened here is closed in both onSuccess and onError, whatever the outcome.
        Loader.shared?.showCustomDialog(this, "")
        val client = RestClient(this)
        val body = JSONObject()
        body.put("emailAddress", getEmailId(this))
        body.put("userId", getEmployerId(this))
        body.put("password", getPassword(this))
        val headerParams = HashMap<String, String>()
        headerParams["Content-Type"] = "application/json"
        client.post("tokens/acquire", headerParams, body.toString(), RestCallback(this, LoginModel::class.java, object : OnResponseListener<LoginModel> {
            override fun onSuccess(body: LoginModel) {
                // The match ignores case; any other message leaves the pager without an adapter
                // and only closes the loader.
                if (body.message.contentEquals("user_is_valid", true)) {
                    setAuthToken(this@MainEmployerActivity, "Barear " + body.accessToken)
                    // deviceTokenUpdateApi reads the Authorization header back through
                    // getAuthToken, so the token must be saved before this call.
                    deviceTokenUpdateApi()
                    val manager = supportFragmentManager
                    val totalTabs = tabLayout?.tabCount!!
                    val adapter = MyAdapter(manager, totalTabs)
                    viewPager?.adapter = adapter
                    // The search listener forwards text to this instance: the list fragment that
                    // the pager shows, restored with the activity (the pager finds it by tag, not
                    // through getItem) or else the one getItem(0) caches in the adapter. Until the
                    // token call succeeds this field is null and typing filters nothing.
                    listFragment = (manager.fragments.firstOrNull { it is ListFragment } ?: adapter.getItem(0)) as ListFragment
                }
                Loader.shared?.cancelCustomDialog()
            }

            override fun onError(throwable: Throwable, errorCode: Int) {
                // On 401 the login screen opens on top, but this activity is not finished.
                if (errorCode == 401) {
                    val intent = Intent(this@MainEmployerActivity, LoginActivity::class.java)
                    startActivity(intent)
                }
                Loader.shared?.cancelCustomDialog()
            }
        }))
    }

    /**
     * FragmentPagerAdapter calls getItem only when the manager holds no fragment under the pager's
     * tag for that position, and the cached fields make repeated calls return the same instance.
     */
    inner class MyAdapter(fm: FragmentManager, var totalTabs: Int) : FragmentPagerAdapter((fm)) {
        var listFragment: ListFragment? = null
        var mapFragment: MapFragment? = null
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    if (listFragment == null) {
                        listFragment = ListFragment()
                    }
                    listFragment as ListFragment
                }
                1 -> {
                    if (mapFragment == null) {
                        mapFragment = MapFragment()
                    }
                    mapFragment as MapFragment
                }
                else -> throw IllegalStateException("$position is illegal")
            }
        }

        override fun getCount(): Int {
            return totalTabs
        }
    }

    private fun deviceTokenUpdateApi() {
        val client = RestClient(this)
        val body = JSONObject()
        body.put("userId", getEmployerId(this).toString())
        body.put("pushToken", getFCMTOKEN(this).toString())
        body.put("platform", "android")
        val headerParams = java.util.HashMap<String, String>()
        headerParams["Content-Type"] = "application/json"
        // Sends the token that AccessToken's onSuccess just stored.
        headerParams["Authorization"] = getAuthToken(this).toString()
        client.post("users/updatePushToken", headerParams, body.toString(), RestCallback(this, LoginModel::class.java, object : OnResponseListener<LoginModel> {
            override fun onSuccess(body: LoginModel) {
                // A matching message is only logged; any other reply is ignored.
                if (body.message.contentEquals("push_token_updated", true)) {
                    Log.e("push_token_updated", "push_token_updated")
                }
            }

            override fun onError(throwable: Throwable, errorCode: Int) {
                // Handles 401 like the token request, opening LoginActivity without finishing this
                // screen.
                if (errorCode == 401) {
                    val intent = Intent(this@MainEmployerActivity, LoginActivity::class.java)
                    startActivity(intent)
                }
                Loader.shared?.cancelCustomDialog()
            }
        }))
    }
}
