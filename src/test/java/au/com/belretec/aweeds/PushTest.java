/*
 * Tests the push path under Robolectric. A GCM receive intent handled by GCMIntentService must
 * post a notification whose content intent reopens SplashActivity, which then opens the
 * notification web page and finishes. Registration is tested by starting SplashActivity, taking
 * the service intent it started and running it through GCMIntentService. The tests then check both
 * GCMRegistrar's local state and the device records held by GuideServer. All tests share the one
 * Application from RuntimeEnvironment, whose shadow records started services and posted
 * notifications.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import au.com.belretec.alib.pushnotifications.PushUtilities;
import au.com.belretec.aweeds.activities.SplashActivity;

import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.GuideServer;

/** Push messages and registration, through the GCM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Its shadow queues the services the app starts, and its NotificationManager records what is
     * posted.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app and delivers the registration the GCM stand-in hands to GCMIntentService. */
    private String startAndRegister() {
        // setup() drives create, start and resume, so the registration that SplashActivity
        // triggers at startup has been requested when it returns.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // getNextStartedService removes the oldest queued service intent, so nothing may consume
        // the queue before this call.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so registration and its server
        // call are finished when it returns.
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        return registration.getStringExtra("registration_id");
    }

    @Test
    public void aMessageBecomesANotificationThatOpensTheNotificationPage() {
        // "alert" supplies the notification text and "sID" the item id, which ends up as the last
        // segment of the page URL.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "New weeds added").putExtra("sID", "{N1}");
        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 relies on this message's notification being the first one posted in this test.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New weeds added", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent exposes the Intent wrapped inside the PendingIntent, which cannot be read
        // directly.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        // Started with the notification's intent, SplashActivity shows no terms flow; it starts a
        // view of the notifications path with "{N1}" appended and finishes at once.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        assertEquals("http://www.weedguide.example/Resources/App-Store/Notifications/{N1}",
                shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registrationAtStartRecordsTheDeviceOnThePushServer() throws Exception {
        // The server must be running before registration so that the device post reaches it; the
        // finally block stops it even when an assertion fails.
        GuideServer server = GuideServer.start();
        try {
            String regId = startAndRegister();
            assertEquals(regId, GCMRegistrar.getRegistrationId(app));
            assertTrue(GCMRegistrar.isRegisteredOnServer(app));
            Map<String, String> device = server.devices().get(0);
            assertEquals(regId, device.get("deviceToken"));
            assertEquals("{00000000-0000-0000-0000-000000000000}", device.get("uteGuideId"));

            // unregistering removes the device; the next start registers it again, with the app's credentials
            Method unregister = PushUtilities.class.getDeclaredMethod("unregister", Context.class, String.class, String.class, String.class);
            // unregister is not accessible from here, so reflection with setAccessible is needed;
            // the static call passes a null receiver.
            unregister.setAccessible(true);
            unregister.invoke(null, app, regId, "USERNAME:PASSWORD", "http://www.site.example/");
            assertTrue(server.devices().isEmpty());
            assertFalse(GCMRegistrar.isRegisteredOnServer(app));
            // AsyncTasks now run inline, so any server registration that the second start launches
            // has finished when setup() returns.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Robolectric.buildActivity(SplashActivity.class).setup();
            assertTrue(GCMRegistrar.isRegisteredOnServer(app));
            // The header sent on re-registration must be Basic plus Base64 of the app's own
            // credentials string, not the string passed to unregister.
            assertEquals("Basic " + Base64.encodeBase64String("YOUR_PUSH_CREDENTIALS".getBytes()), server.devices().get(0).get("authorization"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void withThePushServerDownTheRetriesEndUnregistered() {
        // Starting and then stopping the server leaves nothing listening at its address, so the
        // registration post cannot connect.
        GuideServer.start().stop();
        // startAndRegister returns only after handleIntent, so any retries the service makes are
        // over before the check below.
        startAndRegister();
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }
}
