/*
 * Registers a user through the StandIn server's HTTP API and stores the returned access token. It
 * then starts CheckUserInfoService and checks that the profile lands in Preferences and that a
 * wakeup alarm is set one hour ahead. It also checks that the alarm's receiver starts the service
 * again and that destroying the service removes the alarm.
 */
package com.sysato.tv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bravovio.util.PrefsUtil;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.StandIn;
import com.sysato.tv.receiver.CheckUserInfoReceiver;
import com.sysato.tv.settings.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckUserInfoServiceTest {
    /**
     * The JUnit rule wraps each test with the StandIn server, whose baseUrl receives the register
     * request.
     */
    @Rule
    public final StandIn server = new StandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PrefsUtil.init(app);
    }

    @Test
    public void theCheckRefreshesTheProfileAndComesBackEveryHour() throws Exception {
        String reply;
        try (InputStream in = new URL(server.baseUrl()
                + "/api/users/register?email=hour%40example.org&nickname=Hour&password=pw").openStream()) {
            // The \A delimiter makes Scanner return the whole reply as a single token.
            reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // The regex keeps only the access_token value from the JSON reply; if that key were
        // absent, replaceAll would match nothing and the whole reply would be stored as the token.
        Preferences.setUserToken(app, reply.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1"));

        ServiceController<CheckUserInfoService> service =
                Robolectric.buildService(CheckUserInfoService.class).create().startCommand(0, 1);
        // The profile arrives asynchronously, so the test waits until getUserInfo is no longer
        // null before reading the nickname.
        ScreenTexts.until(20, Duration.ZERO, () -> Preferences.getUserInfo(app) != null);
        assertEquals("Hour", Preferences.getUserInfo(app).nickname);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Robolectric's clock does not advance on its own, so the trigger time is exactly the
        // current elapsed time plus one hour.
        assertEquals(SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, alarm.getTriggerAtMs());

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CheckUserInfoReceiver.class.getName(), fired.getComponent().getClassName());
        // Calling onReceive directly with the alarm's saved intent reproduces what happens when
        // the alarm fires: the service is started again.
        new CheckUserInfoReceiver().onReceive(app, fired);
        assertEquals(CheckUserInfoService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        service.destroy();
        // After destroy no alarm is left, so a stopped service leaves nothing behind that would
        // start it again.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
