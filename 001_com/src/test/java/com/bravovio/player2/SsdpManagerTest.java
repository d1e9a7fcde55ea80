package com.bravovio.player2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sysato.tv.RemotePort;
import com.sysato.tv.ScreenTexts;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SsdpManagerTest {
    @Rule
    public final RemotePort remotePort = new RemotePort();

    /**
     * A blocking queue lets the test wait, with a timeout, for each command as it arrives.
     */
    private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<String>();

    @After
    public void tearDown() {
        SsdpManager.stop();
    }

    @Test
    public void onlyNewCommandsAddressedToThisDeviceReachTheListener() throws Exception {
        SsdpManager.init(RuntimeEnvironment.getApplication(), "tv-1", "TV", "1.0", new DiscoveryListener() {
            public void onDevicesChanged() {
            }

            public void onCommandAck(String udid) {
            }

            public void onCommand(String udid, String accessToken, String command) {
                commands.add(udid + "|" + accessToken + "|" + command);
            }

            public void onDeviceTimeout(String udid) {
            }
        });
        // Gives the manager time to bind its socket; a UDP datagram sent to a port nobody is bound
        // to is lost.
        Thread.sleep(300);
        // The play command travels as a JSON string inside the message, so its quotes are escaped
        // once for the wire and once more for Java.
        String play = "{\\\"type\\\":\\\"play\\\",\\\"video_id\\\":42,\\\"episode_id\\\":3,\\\"offset\\\":5}";
        // Addressed to tv-2, so this device must ignore it.
        send("{\"type\":\"command\",\"to\":\"tv-2\",\"udid\":\"phone\",\"n\":1,\"command\":\"" + play + "\"}");
        send("{\"type\":\"command\",\"to\":\"tv-1\",\"udid\":\"phone\",\"n\":1,\"access_token\":\"tok\",\"command\":\"" + play + "\"}");
        // Same sender and n=1 as the accepted message, so it is dropped as a repeat.
        send("{\"type\":\"command\",\"to\":\"tv-1\",\"udid\":\"phone\",\"n\":1,\"command\":\"replayed\"}");
        send("{\"type\":\"command\",\"to\":\"tv-1\",\"udid\":\"phone\",\"n\":2,\"command\":\"second\"}");

        // The bar is escaped because split takes a regex. The fields are udid, access token and
        // command.
        String[] first = commands.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS).split("\\|");
        assertEquals("phone", first[0]);
        assertEquals("tok", first[1]);
        // The inner command parses to a PlayCommand carrying video 42, episode 3 and offset 5.
        PlayCommand cmd = (PlayCommand) MessageParser.parse(first[2]);
        assertEquals(42, cmd.videoId);
        assertEquals(3, cmd.episodeId);
        assertEquals(5, cmd.offset);
        assertTrue(commands.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS).endsWith("|second"));
        // Nothing else within 300 ms, so both dropped messages stayed dropped.
        assertNull(commands.poll(300, TimeUnit.MILLISECONDS));
    }

    private static void send(String message) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        byte[] data = message.getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 8013));
        socket.close();
    }
}
