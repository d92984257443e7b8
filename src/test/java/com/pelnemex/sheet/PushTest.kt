/*
 * Tests the push messaging service under Robolectric. A received message must post a notification
 * with the right title, text, channel and tap target. A new token must be saved locally and later
 * reach the employer's record in the fake backend once the employer's main screen opens.
 */
package com.pelnemex.sheet

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.employee.activity.HomeActivity
import com.pelnemex.sheet.employer.MainEmployerActivity
import com.pelnemex.sheet.utils.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.connect()

    @Test
    fun messagePostsNotificationOpeningHome() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(emptyMap(), "Roster changed", "Check your week"))
        val manager = app.getSystemService(NotificationManager::class.java)
        // Reads back the notification posted under id 1; if none was posted with that id, n is
        // null and the next assertion fails.
        val n = shadowOf(manager).getNotification(1)
        assertEquals("Roster changed", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Check your week", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("my_channel_01", manager.getNotificationChannel(n.channelId).id)
        assertEquals(HomeActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun newTokenIsStoredAndSentWithPlatform() {
        val id = TestHost.signedInEmployer(withToken = false)
        val employer = TestHost.storedUser(id)
        val token = "fcm-$id"
        // Deriving the token from the employer id ties the value later found on the stored record
        // to this user.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken(token)
        assertEquals(token, CurrentUser.getFCMTOKEN(app))
        // The backend is checked only after the employer's main activity is set up. The record is
        // read under the backend lock because the upload can finish while the test polls.
        Robolectric.buildActivity(MainEmployerActivity::class.java).setup()
        TestHost.idleUntil { synchronized(TestHost.backend) { employer.has("pushToken") } }
        assertEquals(token, employer["pushToken"].asString)
        assertEquals("android", employer["platform"].asString)
    }
}
