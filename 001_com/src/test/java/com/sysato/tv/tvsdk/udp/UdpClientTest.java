/*
 * Exercises PayAndLoginService's UDP listener from a loopback socket acting as the phone. A token
 * packet is stored as user_token and opens SysatoActivity. While someone is signed in, another
 * user's token is answered with an EmptyPacket and the stored token stays. An item click with no
 * screen listening reaches the UdpClient callback. Packets are encoded into 508-byte buffers and
 * sent to UdpClient.port.
 */
package com.sysato.tv.tvsdk.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sysato.tv.ScreenTexts;
import com.sysato.tv.tvsdk.packet.Packet;
import com.sysato.tv.tvsdk.services.PayAndLoginService;
import com.sysato.tv.tvsdk.truecolor.SysatoActivity;
import com.bravovio.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** The phone companion: PayAndLoginService's UDP client on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UdpClientTest {
    private Application app;
    private ServiceController<PayAndLoginService> service;
    private DatagramSocket phone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PrefsUtil.init(app);
        // The process start (the manifest's Application) starts the service that listens for the phone.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PayAndLoginService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(PayAndLoginService.class, start).create();
        // Port 0 picks a free port, and the timeout makes receive fail instead of blocking forever
        // when no reply comes.
        phone = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        phone.setSoTimeout((int) ScreenTexts.PATIENCE.toMillis());
    }

    @After
    public void tearDown() {
        // The service is destroyed and the phone socket closed after every test, whatever its
        // result.
        service.destroy();
        phone.close();
    }

    private void sendToken(String token) throws Exception {
        Packet.TokenPacket packet = new Packet.TokenPacket();
        packet.token = token;
        // Only the first buf.limit() bytes of the encoded buffer are put in the datagram.
        ByteBuffer buf = ByteBuffer.allocate(508);
        packet.encode(buf);
        phone.send(new DatagramPacket(buf.array(), buf.limit(), InetAddress.getByName("127.0.0.1"), UdpClient.port));
    }

    @Test
    public void phoneTokenIsStoredAndOpensTheLoginScreen() throws Exception {
        sendToken("phone-token");
        // The token is stored on the service's side, so the test waits for user_token to appear
        // before checking its value.
        ScreenTexts.until(20, Duration.ZERO, () -> PrefsUtil.getString(app, "user_token", null) != null);
        assertEquals("phone-token", PrefsUtil.getString(app, "user_token", null));
        // The activity launch is awaited separately because it may come after the token is already
        // stored.
        ScreenTexts.until(50, Duration.ZERO, () -> shadowOf(app).peekNextStartedActivity() != null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SysatoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(8, started.getIntExtra("auto_action", 0));
        assertEquals("remote", started.getStringExtra("from_where"));
    }

    @Test
    public void tokenOfAnotherUserIsAnsweredWithAnEmptyPacket() throws Exception {
        // A user is already signed in, so the incoming token belongs to someone else and must not
        // replace this one.
        PrefsUtil.putString(app, "user_token", "signed-in");
        sendToken("someone-else");

        DatagramPacket reply = new DatagramPacket(new byte[508], 508);
        phone.receive(reply);
        // Byte 4 of the reply is compared with EmptyPacket.TYPE to identify the packet that came
        // back.
        assertEquals(Packet.EmptyPacket.TYPE, reply.getData()[4]);
        assertEquals("signed-in", PrefsUtil.getString(app, "user_token", null));
    }

    @Test
    public void anItemClickFromThePhoneIsHandledWhenNoScreenListensForIt() throws Exception {
        AtomicBoolean handled = new AtomicBoolean();
        // The callback is static, so the finally block clears it to keep it from reaching other
        // tests.
        UdpClient.setCallback(() -> handled.set(true));
        try {
            Packet.ExtraDataPacket click = new Packet.ExtraDataPacket();
            click.msg = "0";
            click.itemId = "5";
            ByteBuffer buf = ByteBuffer.allocate(508);
            click.encode(buf);
            phone.send(new DatagramPacket(buf.array(), buf.limit(), InetAddress.getByName("127.0.0.1"), UdpClient.port));
            // assertTrue relies on until returning whether the condition became true in time.
            assertTrue(ScreenTexts.until(20, Duration.ZERO, handled::get));
        } finally {
            UdpClient.setCallback(null);
        }
    }
}
