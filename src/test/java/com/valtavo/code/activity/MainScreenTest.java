/*
 * Checks what the main screen shows and opens with the Andbackend backend: first-start setup and
 * one-time checks, free and pro views, config values, backend-info replies, bulletins, update
 * offers, drawer navigation, bind state and double-back exit. setUp only resets state, so a test
 * can change the backend before start() builds the screen; tearDown expects every test to have
 * built the controller. Helpers find showing dialogs by type, read texts, write the backend's
 * private state by reflection and consume started activities. Time moves only through TestSupport,
 * with poll() as one tick of the screen's one-second backend poll.
 */
package com.valtavo.code.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import andbackend.Andbackend;

import com.valtavo.android.code.JsonUtils;
import com.valtavo.code.MyApplication;
import com.valtavo.code.R;
import com.valtavo.code.TestSupport;
import com.valtavo.code.activity.account.AccountActivity;
import com.valtavo.code.activity.invite.GetPCVersionActivity;
import com.valtavo.code.activity.invite.InviteActivity;
import com.valtavo.code.activity.invite.ReportProblemActivity;
import com.valtavo.code.activity.login.BindingActivity;
import com.valtavo.code.activity.login.LoginActivity;
import com.valtavo.code.activity.login.UpdatePwdActivity;
import com.valtavo.code.activity.purchase.PurchaseActivity;
import com.valtavo.code.activity.setting.SettingActivity;
import com.valtavo.code.activity.setting.WebSurveyActivity;
import com.valtavo.code.bean.BackendInfo;
import com.valtavo.code.dialog.BindDialog;
import com.valtavo.code.dialog.BulletinDialog;
import com.valtavo.code.dialog.FlowDialog;
import com.valtavo.code.dialog.InfoDialog;
import com.valtavo.code.dialog.LinkDialog;
import com.valtavo.code.dialog.LoadingDialog;
import com.valtavo.code.dialog.UpdateDialog;
import com.valtavo.code.utils.LoginType;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's setup, account, config, backend-info and drawer, with the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by start() or directly by a test; tearDown assumes it is not null.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Destroyed screens leave the bus, so later tests' events don't reach them. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Starts the main screen and lets setup and the one-time checks answer. */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        TestSupport.settle(400);
    }

    /** The first one-second backend poll and the background answers it starts. */
    private static void poll() {
        TestSupport.advance(1000);
        TestSupport.settle(300);
    }

    /**
     * Returns the first dialog of the type, in shown order, that is still showing; dismissed ones
     * are skipped, so null means none of that type is on screen.
     */
    private static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return type.cast(d);
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Sets one field of the stand-in's in-memory state. */
    private static void setBackendState(String name, Object value) throws Exception {
        Field field = Andbackend.class.getDeclaredField("state");
        field.setAccessible(true);
        Object state = field.get(null);
        Field f = state.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(state, value);
    }

    /**
     * Consumes the next started activity; with nothing started, getComponent is called on null and
     * the call throws.
     */
    private String next() {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Built without settling, so the setup LoadingDialog is the first dialog shown. Once the
     * bulletin dialog shows, setup is hidden, the session is logged in and startupDone is set;
     * closing the bulletins hides the dialog mask.
     */
    @Test
    public void firstStartRunsSetupThenOneTimeChecks() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // The setup dialog was shown; reloadEnv's answer may already have hidden it.
        Dialog setup = ShadowDialog.getShownDialogs().get(0);
        assertTrue(setup instanceof LoadingDialog);
        TestSupport.settleUntil(3000, () -> shown(BulletinDialog.class) != null);
        assertFalse(setup.isShowing());
        assertTrue(Andbackend.isLogin());
        assertTrue(MyApplication.startupDone);
        BulletinDialog bulletins = shown(BulletinDialog.class);
        assertEquals("Welcome", text(bulletins, R.id.bulletin_title));
        assertEquals(View.GONE, bulletins.findViewById(R.id.bulletin_empty).getVisibility());
        bulletins.findViewById(R.id.close).performClick();
        assertFalse(bulletins.isShowing());
        assertFalse(visible(R.id.dialog_mask));
    }

    /**
     * After the first poll the free view reads "500MB" with the free marquee and no FlowDialog. A
     * zero balance and another poll switch the marquee to the used-up text and show the
     * FlowDialog.
     */
    @Test
    public void freeUserSeesBalanceAndMarqueeAndFlowDialogWhenOut() {
        start();
        assertTrue(visible(R.id.free_user_layout));
        assertFalse(visible(R.id.pro_user_layout));
        // The guest session is on the unpaid free trial: each poll brings its account reply.
        poll();
        assertEquals("500MB", text(R.id.status_free_time));
        assertEquals(a.getString(R.string.free_user_flow), text(R.id.marquee_text));
        assertNull(shown(FlowDialog.class));
        Andbackend.setFreeBalance(0);
        poll();
        assertEquals(a.getString(R.string.free_user_flow_out), text(R.id.marquee_text));
        assertNotNull(shown(FlowDialog.class));
    }

    /**
     * Two days left is under the config's renew interval (3): the reminder shows. With more time left,
     * each pro refresh (every poll) would close every dialog, the bind dialog too.
     */
    @Test
    public void unboundProUserSeesExpiryReminderBindStripAndBindDialog() {
        // 2 * 86400 + 3 * 3600 + 4 * 60 = 183840 seconds, which the expiry text shows as 2 days, 3
        // hours and 4 minutes.
        Andbackend.setPro(LoginType.PRO_STATE_ACTIVE, 2 * 86400 + 3 * 3600 + 4 * 60);
        start();
        poll();
        assertTrue(visible(R.id.pro_user_layout));
        assertEquals(String.format(a.getString(R.string.drawer_expirary_date), 2L, 3L, 4L), text(R.id.status_expire_time));
        assertTrue(visible(R.id.status_renew));
        assertNotNull(shown(FlowDialog.class));
        assertTrue(visible(R.id.bind_strip));
        // Three seconds on, the bind dialog shows; its cancel button stays disabled for another
        // five seconds.
        TestSupport.advance(3000);
        BindDialog dialog = shown(BindDialog.class);
        Button cancel = (Button) dialog.findViewById(R.id.bind_cancel);
        assertFalse(cancel.isEnabled());
        TestSupport.advance(5000);
        assertTrue(cancel.isEnabled());
        cancel.performClick();
        assertFalse(dialog.isShowing());
        // Another round of the bind poll shows it again; confirm opens the binding screen.
        MyApplication.pollingPending = true;
        controller.pause().resume();
        TestSupport.advance(1000);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.bind_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(BindingActivity.class.getName(), next());
    }

    /**
     * A device limit of 5 shows both in the main screen's device text and in BindingActivity's
     * hint. The drawer balance formats 100 with dashboard_usage_g, and the problem item opens the
     * config's link with ACTION_VIEW.
     */
    @Test
    public void configShowsProblemLinkDeviceLimitAndFreeRate() {
        Andbackend.getConfigStatus().setLimitDevices(5);
        start();
        assertEquals(String.format(a.getString(R.string.account_device_bind), 5L), text(R.id.device_limit_text));
        BindingActivity binding = Robolectric.buildActivity(BindingActivity.class).setup().get();
        assertEquals(String.format(a.getString(R.string.bind_hint), 5L), ((TextView) binding.findViewById(R.id.binding_hint_text)).getText().toString());
        assertEquals(String.format(a.getString(R.string.dashboard_usage_g), 100L), text(R.id.drawer_header_balance));
        assertTrue(visible(R.id.drawer_problem));
        a.findViewById(R.id.drawer_problem).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Andbackend.getConfigStatus().getCommonProblemLink(), intent.getDataString());
    }

    @Test
    public void backendInfoRepliesShowDialogsAndLocation() throws Exception {
        start();
        // An empty reply while the session is closed keeps the one-second poll going.
        setBackendState("session", false);
        poll();
        Andbackend.reloadEnv("", "", "", "", "");
        poll();
        // The stand-in's first reply after setup: a free account was made (type 2).
        InfoDialog reply = shown(InfoDialog.class);
        assertEquals(a.getString(R.string.info_free_created), text(reply, R.id.detailView));
        reply.findViewById(R.id.close).performClick();
        // replyType 3 shows the free-updated text. replyType 1 with status 1 opens a LinkDialog
        // whose open button starts the anti-lost URL and closes the dialog. Its location and icon
        // go to the notice line and the flag's tag.
        a.onBackendInfo(JsonUtils.fromJson("{\"replyType\":3}", BackendInfo.class));
        assertEquals(a.getString(R.string.info_free_updated), text(shown(InfoDialog.class), R.id.detailView));
        a.onBackendInfo(JsonUtils.fromJson("{\"replyType\":1,\"status\":1,\"location\":\"Tokyo\",\"icon\":\"jp\"}", BackendInfo.class));
        shown(LinkDialog.class).findViewById(R.id.open).performClick();
        assertEquals(Andbackend.getAntiLostUrl(), shadowOf(a).getNextStartedActivity().getDataString());
        assertNull(shown(LinkDialog.class));
        assertEquals(a.getString(R.string.network_type_free) + "-Tokyo", text(R.id.ne_notice_text));
        assertEquals("jp", a.findViewById(R.id.ne_notice_flag).getTag());
    }

    /**
     * With an empty bulletin list nothing shows at start, but the drawer item still opens the
     * dialog with its empty view visible.
     */
    @Test
    public void bulletinItemShowsDialogEvenWhenEmpty() throws Exception {
        setBackendState("bulletins", new String[0][]);
        start();
        assertNull(shown(BulletinDialog.class));
        a.findViewById(R.id.drawer_bulletin).performClick();
        TestSupport.settleUntil(2000, () -> shown(BulletinDialog.class) != null);
        assertEquals(View.VISIBLE, shown(BulletinDialog.class).findViewById(R.id.bulletin_empty).getVisibility());
    }

    /**
     * With no newer version, the drawer check shows the "latest" text, and its button only closes
     * the dialog.
     */
    @Test
    public void checkUpdateItemShowsVersionDialog() {
        start();
        assertNull(shown(UpdateDialog.class));
        a.findViewById(R.id.drawer_check_update).performClick();
        TestSupport.settleUntil(2000, () -> shown(UpdateDialog.class) != null);
        UpdateDialog dialog = shown(UpdateDialog.class);
        assertEquals(a.getString(R.string.update_latest, "1.0.0"), text(dialog, R.id.update_version));
        dialog.findViewById(R.id.update_button).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Every dialog shown so far is counted, so this proves a newer version is offered exactly once
     * at start; the button then starts the download link.
     */
    @Test
    public void newerVersionIsOfferedOnceWithItsDownload() {
        Andbackend.setLatestVersion("2.0.0");
        start();
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            count += d instanceof UpdateDialog ? 1 : 0;
        }
        assertEquals(1, count);
        UpdateDialog dialog = shown(UpdateDialog.class);
        assertEquals(a.getString(R.string.update_new, "2.0.0"), text(dialog, R.id.update_version));
        dialog.findViewById(R.id.update_button).performClick();
        assertEquals("https://valtavo.example/download", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void drawerItemsOpenTheirScreensOnlyWhenOnline() {
        start();
        int[] ids = {R.id.drawer_purchase, R.id.drawer_account, R.id.drawer_binding, R.id.drawer_update_pwd,
                R.id.drawer_invite, R.id.drawer_pc_version, R.id.drawer_web_survey, R.id.drawer_feedback,
                R.id.drawer_settings, R.id.drawer_header, R.id.header_user_url, R.id.btn_renew, R.id.bind_strip, R.id.btn_menu};
        Class<?>[] screens = {PurchaseActivity.class, AccountActivity.class, BindingActivity.class, UpdatePwdActivity.class,
                InviteActivity.class, GetPCVersionActivity.class, WebSurveyActivity.class, ReportProblemActivity.class,
                SettingActivity.class, AccountActivity.class, ReportProblemActivity.class, PurchaseActivity.class,
                BindingActivity.class, PurchaseActivity.class};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), next());
        }
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(R.id.drawer_settings).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.connect_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountItemsFollowBindStateAndAccountScreenOpensLogin() throws Exception {
        start();
        poll();
        assertEquals(a.getString(R.string.bind_user_free), text(R.id.header_account_name));
        assertTrue(visible(R.id.drawer_binding));
        assertFalse(visible(R.id.drawer_update_pwd));
        BindingActivityTest.account("1", "5550003", "secret");
        TestSupport.advance(1000);
        assertEquals("15550003", text(R.id.header_account_name));
        assertFalse(visible(R.id.drawer_binding));
        assertTrue(visible(R.id.drawer_update_pwd));
        a.findViewById(R.id.drawer_account).performClick();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("15550003", ((TextView) account.findViewById(R.id.account_name)).getText().toString());
        account.findViewById(R.id.account_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doubleBackExits() {
        start();
        a.onBackPressed();
        assertEquals(a.getString(R.string.exit_app_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.exits(a::onBackPressed));
    }
}
