/*
 * Sends remote-control play commands to TVPlayerService as UDP datagrams on loopback port 8013 and
 * checks both outcomes. With a PlayerListener bound, the command's video, episode, source, offset
 * and definition reach onPlayVideo. With no listener, the service opens HomeActivity with the
 * video in its extras. Each datagram is a JSON envelope addressed to this device's udid, carrying
 * the play command as an escaped JSON string.
 */
package com.sysato.tv.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bravovio.ClientInfo;
import com.bravovio.SdkApplication;
import com.sysato.tv.RemotePort;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.activity.HomeActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkApplication.class)
public class TVPlayerServiceTest {
    @Rule
    public final RemotePort remotePort = new RemotePort();

    /**
     * The play command travels as a string value inside the envelope, so every quote in it carries
     * an escaping backslash in the JSON text.
     */
    private static final String PLAY = "{\\\"type\\\":\\\"play\\\",\\\"video_id\\\":42,\\\"episode_id\\\":3,"
            + "\\\"source\\\":\\\"site-a\\\",\\\"offset\\\":5,\\\"definition\\\":1}";

    @Test
    public void playCommandSentTo8013ReachesThePlayerWithTheVideo() throws Exception {
        // send builds the envelope's to field from ClientInfo.udid, so it is set before any
        // datagram goes out.
        ClientInfo.setUdid("tv-udid");
        // The phone is the one that commanded last, so no cloud favourites sync starts.
        Preferences.lastUid = "phone-1";
        // Only create is run, which leaves the service listening without a start command.
        ServiceController<TVPlayerService> controller = Robolectric.buildService(TVPlayerService.class).create();
        final LinkedBlockingQueue<String> played = new LinkedBlockingQueue<String>();
        ((TVPlayerService.PlayerBinder) controller.get().onBind(new Intent()))
                .setListener(new TVPlayerService.PlayerListener() {
                    // Only onPlayVideo records anything; it joins the five values with slashes so
                    // a single string comparison checks them all.
                    public void onPlayVideo(int videoId, int episodeId, String siteType, int position, int definition) {
                        played.add(videoId + "/" + episodeId + "/" + siteType + "/" + position + "/" + definition);
                    }

                    public void onNetworkChanged(boolean connected) {
                    }

                    public void onStateChanged(int state) {
                    }

                    public void onProgress(int progress) {
                    }

                    public void onBuffering(int buffering) {
                    }

                    public void onError(int errcode) {
                    }

                    public void onPageChanged(int page) {
                    }
                });
        // The pause gives the service's UDP listener time to open its socket, since a datagram
        // sent before that is simply lost.
        Thread.sleep(300);
        send(1);
        // The offset 5 in the command arrives as position 5000, so the service scales it by 1000
        // before calling the listener.
        assertEquals("42/3/site-a/5000/1", played.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS));

        // With no player bound, the command opens the home screen with the video.
        controller.get().setListener(null);
        send(2);
        Application app = RuntimeEnvironment.getApplication();
        ScreenTexts.until(20, Duration.ZERO, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(42, home.getIntExtra("video_id", -1));
        assertEquals("site-a", home.getStringExtra("site_type"));
        // The same 5 to 5000 scaling applies on the home-screen path.
        assertEquals(5000, home.getIntExtra("cur_position", -1));
        controller.destroy();
    }

    /**
     * Builds the envelope by concatenation, with ClientInfo.udid as recipient, phone-1 as sender
     * to match Preferences.lastUid, n as its number and the escaped play command. It sends the
     * envelope as one UTF-8 datagram from a socket on a free port.
     */
    private static void send(int n) throws Exception {
        String message = "{\"type\":\"command\",\"to\":\"" + ClientInfo.udid + "\",\"udid\":\"phone-1\",\"n\":" + n
                + ",\"command\":\"" + PLAY + "\"}";
        DatagramSocket socket = new DatagramSocket();
        byte[] data = message.getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 8013));
        socket.close();
    }
}
