package com.bravovio.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.bravovio.SdkApplication;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DlnaServiceTest {

    @Test
    public void urlPushedToTheRendererReachesTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The renderer reaches the app through SdkApplication.getInstance(); one is attached here
        // without its start-up work, which leaves process-wide settings behind.
        SdkApplication sdk = new SdkApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, sdk, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        ReflectionHelpers.setStaticField(SdkApplication.class, "instance", sdk);
        AndroidUpnpServiceImpl upnp = Robolectric.setupService(AndroidUpnpServiceImpl.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.onBind(null));
        final LinkedBlockingQueue<Bundle> events = new LinkedBlockingQueue<Bundle>();
        DlnaService.start(app, "TV", "maker", new DlnaEventListener() {
            public void onEvent(int event, Bundle extras) {
                extras.putInt("event", event);
                events.add(extras);
            }
        });
        DlnaService service = Robolectric.buildService(DlnaService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();

        // The device is set up on the service thread, then the UPnP service is bound on the main one.
        for (int i = 0; i < 50 && DlnaController.findAvTransportService() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AvTransportService avTransport = DlnaController.getAvTransportService(DlnaController.findAvTransportService());
        assertNotNull(avTransport);

        avTransport.setAVTransportURI("http://127.0.0.1/v.mp4", "");
        Intent next;
        do {
            // Robolectric lists the UPnP service's bind among the started services.
            next = shadowOf(app).getNextStartedService();
        } while (!next.getComponent().getClassName().equals(DlnaService.class.getName()));
        service.onStartCommand(next, 0, 2);
        Bundle event = events.poll(5, TimeUnit.SECONDS);
        assertEquals(DlnaEventListener.EVENT_SET_URI, event.getInt("event"));
        assertEquals("http://127.0.0.1/v.mp4", event.getString("uri"));
        assertEquals("STOPPED", avTransport.getTransportState());
        service.onDestroy();
        ReflectionHelpers.setStaticField(SdkApplication.class, "instance", null);
    }
}
