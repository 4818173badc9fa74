/*
 * Exercises the main screen's connect flow under Robolectric: the time check against an SNTP
 * server, VPN consent, starting and stopping MyVpnService, the one-second status poll, route
 * switching and the no-network guard. Robolectric only records service starts, so runService takes
 * the last started intent and builds MyVpnService from it by hand. connected() then steps the
 * clock until the poll shows connecting and then connected. The tests share the controller, the
 * activity and an optional SNTP socket; tearDown destroys the activity and closes the socket,
 * which also ends the server thread.
 */
package com.valtavo.code.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import andbackend.Andbackend;

import com.valtavo.android.code.LanguageManager;
import com.valtavo.code.R;
import com.valtavo.code.TestSupport;
import com.valtavo.code.activity.setting.SettingActivity;
import com.valtavo.code.activity.switchroute.SwitchRouteActivity;
import com.valtavo.code.dialog.MessageDialog;
import com.valtavo.code.dialog.NoticeDialog;
import com.valtavo.code.service.ForegroundService;
import com.valtavo.code.service.MyVpnService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's connection: connect, disconnect, time check, switch route, no network. */
@RunWith(RobolectricTestRunner.class)
public class MainConnectTest {
    /**
     * Action of the intent that starts the tunnel; the stop intent's action is written inline
     * where it is checked.
     */
    private static final String START = "com.valtavo.code.START";
    /**
     * Textual loopback address, used for the SNTP server and for the closed-port case.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private DatagramSocket ntp;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // A null prepare result lets connect skip the consent screen; the consent test sets an
        // intent here instead.
        ShadowVpnService.setPrepareResult(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // 400 ms lets setup and the first backend answers finish before a test clicks anything.
        TestSupport.settle(400);
    }

    @After
    public void tearDown() {
        // Closing the socket makes the blocked receive throw, which ends the server thread's loop.
        controller.pause().stop().destroy();
        if (ntp != null) {
            ntp.close();
        }
    }

    /** A loopback SNTP server that answers with the local clock; returns its "host:port". */
    private String sntpServer() throws Exception {
        // Port 0 picks a free port on the loopback interface, and getLocalPort reports which one
        // was chosen.
        ntp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // One 48-byte buffer serves both request and reply: the reply is the request echoed
            // back, with the transmit timestamp's seconds (bytes 40 to 43 of an NTP packet)
            // overwritten.
            byte[] b = new byte[48];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(b, 48);
                    ntp.receive(p);
                    // NTP counts seconds from 1900, so 2208988800 (the seconds from 1900 to 1970)
                    // is added to the Unix seconds.
                    long secs = System.currentTimeMillis() / 1000 + 2208988800L;
                    // Big-endian write: i = 0 puts the low byte in b[43] and i = 3 the high byte
                    // in b[40]. The byte cast keeps only 8 bits, so values above 2^31 still fit.
                    for (int i = 0; i < 4; i++) {
                        b[43 - i] = (byte) (secs >> (8 * i));
                    }
                    // receive filled in the sender's address and port, so send returns the packet
                    // to the client.
                    ntp.send(p);
                }
            } catch (Exception e) {
                // closed
            }
        });
        // A daemon thread, so a blocked receive cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return LOOPBACK + ":" + ntp.getLocalPort();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Runs the service intent the screen started last, as the system would. */
    private MyVpnService runService(String action) {
        // getNextStartedService consumes the intent, so each call handles one start in order;
        // startCommand passes flags 0 and start id 1.
        Intent i = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(action, i.getAction());
        return Robolectric.buildService(MyVpnService.class, i).create().startCommand(0, 1).get();
    }

    /** Lets the started VPN service bring the stand-in up while the one-second poll shows it. */
    private Intent connected() {
        // The start arrives from a background answer, so this waits for it and peeks without
        // consuming, keeping the intent to return before runService consumes it.
        TestSupport.settleUntil(3000, () -> shadowOf(a.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(a.getApplication()).peekNextStartedService();
        runService(START);
        // Each advance(1000) is one poll tick. The first shows connecting; after the settle lets
        // the backend come up, the next shows connected, with the connected layout and the wave
        // visible.
        TestSupport.advance(1000);
        assertEquals(a.getString(R.string.status_vpn_connecting), text(R.id.ne_status_text));
        TestSupport.settle(700);
        TestSupport.advance(1000);
        assertEquals(a.getString(R.string.status_vpn_connected), text(R.id.ne_status_text));
        assertEquals(View.VISIBLE, visibility(R.id.ne_connected_layout));
        assertEquals(View.VISIBLE, visibility(R.id.wave));
        // Connecting also starts ForegroundService, which is the next start in the queue.
        assertEquals(ForegroundService.class.getName(),
                shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        // One more poll tick runs before the start intent is returned to the caller.
        TestSupport.advance(1000);
        return start;
    }

    /** Opens the route list from the location line and taps a route; returns its guid. */
    private String pickRoute(int index) {
        // The location line starts the route list for result with code 123. The result carries the
        // chosen route's guid under PROXY_GUID, which callers compare with the GUID extra of the
        // next start intent.
        a.findViewById(R.id.btn_connect_layout).performClick();
        IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(123, req.requestCode);
        SwitchRouteActivity r = Robolectric.buildActivity(SwitchRouteActivity.class, req.intent).setup().get();
        shadowOf((ListView) r.findViewById(R.id.route_list)).performItemClick(index);
        assertTrue(r.isFinishing());
        Intent result = shadowOf(r).getResultIntent();
        shadowOf(a).receiveResult(req.intent, shadowOf(r).getResultCode(), result);
        return result.getStringExtra("PROXY_GUID");
    }

    /**
     * Order checked: a waiting dialog with the initializing message covers the time check, then
     * consent is asked with request code 1. No service starts until RESULT_OK comes back. The
     * start intent carries the package name under PNANE and a non-empty MNAME.
     */
    @Test
    public void connectChecksTimeAsksConsentAndShowsConnected() throws Exception {
        Andbackend.getConfigStatus().setNtpServers(sntpServer());
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        a.findViewById(R.id.btn_connect).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof MessageDialog && waiting.isShowing());
        assertEquals(a.getString(R.string.dialog_initializing),
                ((TextView) waiting.findViewById(R.id.message)).getText().toString());
        TestSupport.settleUntil(3000, () -> !waiting.isShowing());
        assertFalse(waiting.isShowing());

        IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        assertNull(shadowOf(a.getApplication()).peekNextStartedService());
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent start = connected();
        assertEquals(a.getPackageName(), start.getStringExtra("PNANE"));
        assertFalse(start.getStringExtra("MNAME").isEmpty());
        assertTrue(text(R.id.ne_notice_text).endsWith("Hong Kong"));
    }

    @Test
    public void tapWhileConnectedStopsAndShowsDisconnected() {
        // A tap while connected shows closing and starts the service with STOP; running that makes
        // the service stop itself. The next poll tick shows disconnected, hides the connected
        // layout, makes the wave invisible and stops ForegroundService.
        a.findViewById(R.id.btn_connect).performClick();
        connected();
        a.findViewById(R.id.btn_connect).performClick();
        assertEquals(a.getString(R.string.status_closing), text(R.id.ne_status_text));
        assertTrue(shadowOf(runService("com.valtavo.code.STOP")).isStoppedBySelf());
        TestSupport.advance(1000);
        assertEquals(a.getString(R.string.status_vpn_disconnected), text(R.id.ne_status_text));
        assertEquals(View.GONE, visibility(R.id.ne_connected_layout));
        assertEquals(View.INVISIBLE, visibility(R.id.wave));
        assertEquals(ForegroundService.class.getName(),
                shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void failedTimeCheckShowsTutorialDialog() throws Exception {
        // Binding and then closing a socket gives a loopback port with nothing listening, so the
        // time check fails. The notice shows the check-time tutorial, no service starts, and
        // confirm opens that tutorial with ACTION_VIEW.
        DatagramSocket closed = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        Andbackend.getConfigStatus().setNtpServers(LOOPBACK + ":" + port);
        a.findViewById(R.id.btn_connect).performClick();
        TestSupport.settleUntil(3000, () -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof NoticeDialog && notice.isShowing());
        assertEquals(a.getString(R.string.dialog_cancel), ((TextView) notice.findViewById(R.id.message)).getText().toString());
        assertEquals(Andbackend.getConfigStatus().getCheckTimeTutorial(), ((TextView) notice.findViewById(R.id.detailView)).getText().toString());
        assertNull(shadowOf(a.getApplication()).peekNextStartedService());

        notice.findViewById(R.id.confirm).performClick();
        assertFalse(notice.isShowing());
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Andbackend.getConfigStatus().getCheckTimeTutorial(), link.getDataString());
    }

    @Test
    public void switchRouteConnectsOrReconnectsWithTheChosenGuid() {
        // A route picked while disconnected connects with its guid. When a route is picked while
        // connected, the screen sends STOP first, which the test runs before the next connect; the
        // new start intent carries the new guid.
        String tokyo = pickRoute(1);
        assertEquals(tokyo, connected().getStringExtra("GUID"));
        assertTrue(text(R.id.ne_notice_text).endsWith("Tokyo"));
        // Backing out of the route list keeps the connection as shown.
        a.findViewById(R.id.btn_connect_layout).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.status_vpn_connected), text(R.id.ne_status_text));

        String singapore = pickRoute(2);
        runService("com.valtavo.code.STOP");
        TestSupport.advance(1000);
        assertEquals(singapore, connected().getStringExtra("GUID"));
        assertTrue(text(R.id.ne_notice_text).endsWith("Singapore"));
    }

    /** The main screen that Settings opens in place of the finished one polls and connects. */
    @Test
    public void languageChosenInSettingsOpensAMainScreenThatConnects() {
        // Choosing Chinese in Settings finishes both screens. The old controller is destroyed, and
        // a new main screen is built from the intent Settings started; it must still poll and
        // connect.
        a.findViewById(R.id.drawer_settings).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.setting_zh).performClick();
        assertEquals("zh", LanguageManager.getLanguage());
        assertTrue(a.isFinishing() && settings.isFinishing());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        a = controller.get();
        TestSupport.settle(400);
        a.findViewById(R.id.btn_connect).performClick();
        connected();
    }

    @Test
    public void noNetworkOnlyToasts() {
        // With no active network, both the connect button and the location line only toast,
        // exactly one toast per tap. Nothing starts, and no route list is asked for.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int id : new int[]{R.id.btn_connect, R.id.btn_connect_layout}) {
            int toasts = ShadowToast.shownToastCount();
            a.findViewById(id).performClick();
            TestSupport.settle(100);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(a.getString(R.string.connect_no_network), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(a.getApplication()).peekNextStartedService());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // Passes when the latest dialog is not a MessageDialog, so no waiting dialog was opened.
        assertNull(ShadowDialog.getLatestDialog() instanceof MessageDialog ? ShadowDialog.getLatestDialog() : null);
    }
}
