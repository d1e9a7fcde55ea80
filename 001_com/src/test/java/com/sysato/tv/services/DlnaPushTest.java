/*
 * Drives a DLNA push end to end. The UPnP service is bound in-process, and TVPlayerService and
 * DlnaService are started. The test waits for the AVTransport service to be found and sets a
 * transport URI on it. It then expects DlnaPlayerActivity to open with that URI in its uri extra,
 * and checks that DlnaService reports START_NOT_STICKY.
 */
package com.sysato.tv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.bravovio.SdkApplication;
import com.bravovio.dlna.AvTransportService;
import com.bravovio.dlna.DlnaController;
import com.bravovio.dlna.DlnaService;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.player.dlna.DlnaPlayerActivity;

import java.time.Duration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkApplication.class)
public class DlnaPushTest {

    @Test
    public void urlPushedToTheRendererOpensTheDlnaPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The UPnP service is created directly and its binder is registered for binds to its
        // component, so bindService calls made by the DLNA code reach this working instance.
        AndroidUpnpServiceImpl upnp = Robolectric.setupService(AndroidUpnpServiceImpl.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.onBind(null));

        // The remote control service starts the renderer.
        TVPlayerService player = Robolectric.setupService(TVPlayerService.class);
        // DlnaService is built from the intent that was actually sent to start it, so it receives
        // the same extras.
        DlnaService service = Robolectric.buildService(DlnaService.class, nextStart(app)).create().startCommand(0, 1).get();
        // Discovery is asynchronous, so the test waits until findAvTransportService returns
        // something before looking up the service.
        ScreenTexts.until(20, Duration.ZERO, () -> DlnaController.findAvTransportService() != null);
        AvTransportService avTransport = DlnaController.getAvTransportService(DlnaController.findAvTransportService());
        assertNotNull(avTransport);

        // Setting the transport URI is the push itself; the activity launch checked below must
        // follow from it.
        avTransport.setAVTransportURI("http://127.0.0.1/v.mp4", "");
        // Not sticky: a restart without start() would set up a device with no identity.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(nextStart(app), 0, 2));
        ScreenTexts.until(20, Duration.ZERO, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DlnaPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1/v.mp4", opened.getStringExtra("uri"));
        // Both services are destroyed so that neither keeps running into later tests.
        service.onDestroy();
        player.onDestroy();
    }

    /**
     * Skips started-service intents until one targets DlnaService and returns it; if none is
     * queued, getNextStartedService returns null and the loop ends in a NullPointerException.
     */
    private static Intent nextStart(Application app) {
        Intent next;
        do {
            // Robolectric lists the UPnP service's bind among the started services.
            next = shadowOf(app).getNextStartedService();
        } while (!next.getComponent().getClassName().equals(DlnaService.class.getName()));
        return next;
    }
}
