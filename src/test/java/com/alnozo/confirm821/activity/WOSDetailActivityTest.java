/*
 * Exercises the work-order list and detail screens against BackendStandIn under Robolectric. It
 * covers tapping an order, check-in and its location rules, QR-code look-ups, token errors and
 * offline queuing. setUp signs in, opens the list and waits until it has shown and no order is
 * syncing, so each test starts from an idle list with no pending started activities. Most tests
 * open a detail through tapWorkOrder and openDetail, feed a GPS fix through feedLocation, and
 * simulate a scan with scan and writePicture. They then check the started intents, dialogs,
 * toasts, the local database, and the device logs and order status that BackendStandIn recorded.
 */
package com.alnozo.confirm821.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.TestSupport;
import com.alnozo.confirm821.barcode.BarcodeCaptureActivity;
import com.alnozo.confirm821.dao.DeviceLogType;
import com.alnozo.confirm821.dao.WOSStatus;
import com.alnozo.confirm821.db.DBAdapter;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.location.TrackerService;
import com.alnozo.confirm821.message.MessageErrorCode;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import com.alnozo.confirm821.AppTestRunner;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendStandIn;

/**
 * The work-order detail (WOSDetailActivity), its check-in, and finding a work order or an item by
 * its QR code (BarcodeCaptureActivity) from the list and from the detail.
 */
@RunWith(AppTestRunner.class)
public class WOSDetailActivityTest {

    // Client of work orders 1001 and 1002 (Edifício Aurora).
    private static final double CLIENT_LAT = -23.5614;
    private static final double CLIENT_LON = -46.6559;
    // About 0.445 km and 0.61 km north of the client: inside and outside the 0.5 km limit.
    private static final double NEAR = 0.004;
    /**
     * The tests add these offsets to the latitude only, so each offset alone sets the distance
     * from the client.
     */
    private static final double FAR = 0.0055;

    private Application app;
    /**
     * The controller is kept so tests can pause, stop and later restart the list around a detail,
     * as happens when a detail covers it.
     */
    private ActivityController<WOSListActivity> listController;
    private WOSListActivity list;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        // Location and camera permissions are granted up front so the tracker and scanner run
        // without asking. CALL_PHONE is left out so the detail test can see it requested.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        TestSupport.signIn();
        listController = Robolectric.buildActivity(WOSListActivity.class).setup();
        list = listController.get();
        // The syncing check below means something only once the list has shown, so the header wait
        // comes first.
        TestSupport.waitFor(() -> list.findViewById(R.id.wosListHeaderTextView).getVisibility() == View.VISIBLE);
        // Each work order is fetched in full after the list shows; a syncing one cannot be opened.
        TestSupport.waitFor(() -> tasksIdle() && db().getCountWosIsSyncing(true) == 0);
        // Clears the activities started during setup. Started services stay queued, and
        // feedLocation relies on that to find the tracker service.
        forgetStartedActivities();
    }

    private static boolean tasksIdle() {
        // AsyncTask's shared pool is a ThreadPoolExecutor, so its active count and queue show
        // whether any background task is still pending.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both conditions are required, because a task still in the queue has no active thread
        // yet.
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void tapOnAWorkOrderShowsItsDetail() throws Exception {
        WOSDetailActivity detail = openDetail(1001).get();

        assertEquals("#1001 - Manutenção preventiva do chiller", text(detail, R.id.wosIdTextView));
        assertEquals("Condomínio Edifício Aurora", text(detail, R.id.clientNameTextView));
        assertEquals("Edifício Aurora", text(detail, R.id.clientTradeNameTextView));
        assertEquals("Agendada", text(detail, R.id.statusDescriptionTextView));
        // assertIcon compares drawable constant states, because the view holds its own Drawable
        // instance.
        assertIcon(detail, R.id.wosStatusImageView, R.drawable.ic_scheduled_status_);
        assertEquals("3-Muito alta", text(detail, R.id.priorityDescriptionTextView));
        // The expected text is derived from BackendStandIn's ISO date, so it follows whatever date
        // the backend data holds.
        assertEquals(displayed(BackendStandIn.workOrder(1001).getString("start_date")), text(detail, R.id.startDateTextView));
        assertEquals(displayed(BackendStandIn.workOrder(1001).getString("end_date")), text(detail, R.id.endDateTextView));
        assertEquals("Avenida Paulista, 1578, Torre B, Bela Vista, São Paulo - SP, 01310-200", text(detail, R.id.clientAddressTextView));
        assertEquals("Antônio Ferreira (zelador)", text(detail, R.id.clientContactNameTextView));
        assertEquals("(11) 3251-4400", text(detail, R.id.clientPhone1TextView));
        assertEquals("(11) 98765-4321", text(detail, R.id.clientPhone2TextView));
        assertEquals("administracao@edificioaurora.com.br", text(detail, R.id.clientContactEmail1TextView));
        assertEquals("Manutenção preventiva mensal do sistema de ar condicionado central.", text(detail, R.id.wosInfoTextView));
        assertEquals("Procurar o zelador Sr. Antônio na portaria.", text(detail, R.id.wosObsTextView));
        assertIcon(detail, R.id.syncStatusImageView, R.drawable.ic_sync);

        // The call asks for the permission first, then calls.
        detail.findViewById(R.id.buttonCallPhone1).performClick();
        // Without CALL_PHONE, the first call button only requests the permission, and the
        // permission screen is the only activity started.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(detail).getNextStartedActivity().getAction());
        assertNull(shadowOf(detail).getNextStartedActivity());
        // Once the permission is granted, the second button places the call at once.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.buttonCallPhone2).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(11) 98765-4321", call.getData().toString());

        detail.findViewById(R.id.showMapButton).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Only the prefix is checked: the geo uri starts with the client's coordinates, and its
        // query text is not asserted.
        assertTrue(map.getData().toString(), map.getData().toString().startsWith("geo:-23.5614,-46.6559?q="));

        // Empty blocks are hidden: 1004 has no observation and its client no second phone.
        WOSDetailActivity complete = openDetail(1004).get();
        assertEquals(View.GONE, complete.findViewById(R.id.wosObsLinerLayout).getVisibility());
        assertEquals(View.GONE, complete.findViewById(R.id.wosContactPhone2RelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, complete.findViewById(R.id.woscontactPhone1RelativeLayout).getVisibility());
    }

    @Test
    public void checkInNearTheClientOpensTheItemScreenAndTheWorkOrderIsExecuting() throws Exception {
        // The fix is inside the distance limit, so check-in goes ahead without a prompt.
        feedLocation(CLIENT_LAT + NEAR, CLIENT_LON);
        // The list is paused and stopped, as it would be under the detail. It is restarted at the
        // end to show the new status.
        listController.pause().stop();
        ActivityController<WOSDetailActivity> controller = openDetail(1001);
        WOSDetailActivity detail = controller.get();

        detail.findViewById(R.id.checkinButton).performClick();
        // The click starts the item screen at once, with item id 0, while the status change is
        // still on its way.
        Intent item = shadowOf(detail).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(1001, item.getLongExtra("com.alnozo.confirm821.WOS_ID", 0));
        assertEquals(0, item.getLongExtra("com.alnozo.confirm821.ITEM_ID", -1));
        // The backend and the local row change asynchronously, so each is polled on its own.
        TestSupport.waitFor(() -> WOSStatus.EXECUTING.equals(BackendStandIn.workOrder(1001).optString("status")));
        TestSupport.waitFor(() -> WOSStatus.EXECUTING.equals(db().getWOSById(1001).mStatus));
        JSONObject log = checkinLogs().get(0);
        assertEquals(1001, log.getLong("wos_id"));
        assertEquals(CLIENT_LAT + NEAR, log.getDouble("latitude"), 1e-9);
        assertEquals(CLIENT_LON, log.getDouble("longitude"), 1e-9);
        assertEquals(80, log.getInt("battery"));
        assertEquals("MOBILE", log.getString("network"));
        // The queue of check-in logs is empty, since this check-in reached the backend directly.
        assertEquals(0, queuedCheckins());
        // Starting the requested item screen runs its creation against the now-executing order.
        Robolectric.buildActivity(ItemActivity.class, item).setup();

        // Back on the detail: "continue" opens the items again without a new check-in.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, detail.findViewById(R.id.checkinButton).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.continueButton).getVisibility());
        detail.findViewById(R.id.continueButton).performClick();
        assertEquals(ItemActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Waits for background work, so a second check-in, if one were sent, would appear in the
        // count below.
        TestSupport.waitFor(WOSDetailActivityTest::tasksIdle);
        assertEquals(1, checkinLogs().size());

        // The menu: read-only view of the items and the summary.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_readonlymode));
        Intent readOnly = shadowOf(detail).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), readOnly.getComponent().getClassName());
        assertTrue(readOnly.getBooleanExtra("com.alnozo.confirm821.READONLYMODE", false));
        Robolectric.buildActivity(ItemActivity.class, readOnly).setup();
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_summary));
        Intent summary = shadowOf(detail).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(1001, summary.getLongExtra("com.alnozo.confirm821.WOS_ID", 0));

        // Back on the list, the work order shows executing.
        listController.restart().start().resume();
        assertEquals("Em execução", listRowStatus(1001));
    }

    @Test
    public void qrCodeOfAnItemFromTheListFindsItsWorkOrderAndOpensTheItem() throws Exception {
        feedLocation(CLIENT_LAT, CLIENT_LON);
        // The list's scan action is called directly, with a null view.
        list.qrCodePressed(null);
        // scan answers the scanner request with a picture of this code.
        scan(list, "ITEM-1003");
        // the look-up task's progress dialog gives way to the chooser when the task has ended
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Escolha a OS", shadowOf(choose).getTitle().toString());
        // Only one order holds the scanned item, yet the chooser still appears with that single
        // entry.
        assertEquals(1, choose.getListView().getAdapter().getCount());
        // Each entry reads "#id - start date", with the date in the display format.
        assertEquals("#1001 - " + displayed(BackendStandIn.workOrder(1001).getString("start_date")),
                choose.getListView().getAdapter().getItem(0).toString());
        shadowOf(choose).clickOnItem(0);
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(WOSDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

        WOSDetailActivity detail = Robolectric.buildActivity(WOSDetailActivity.class, detailIntent).setup().get();
        // The detail started from the chooser at once starts the item screen for the scanned item.
        Intent item = shadowOf(detail).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(3003, item.getLongExtra("com.alnozo.confirm821.ITEM_ID", 0));
        assertEquals("Quadro elétrico do chiller", item.getStringExtra("com.alnozo.confirm821.ITEM_NAME"));
        assertTrue(item.getBooleanExtra("com.alnozo.confirm821.ITEM_QR_CODE", false));
        // the detail opened for the code closes behind the item
        assertTrue(detail.isFinishing());
        // Opening an item through its code also moves the order to executing on the backend.
        TestSupport.waitFor(() -> WOSStatus.EXECUTING.equals(BackendStandIn.workOrder(1001).optString("status")));
        Robolectric.buildActivity(ItemActivity.class, item).setup();
    }

    @Test
    public void qrCodeOnTheDetailOpensThatItemOfTheWorkOrder() throws Exception {
        feedLocation(CLIENT_LAT, CLIENT_LON);
        WOSDetailActivity detail = openDetail(1001).get();

        detail.findViewById(R.id.qrcodeButton).performClick();
        scan(detail, "ITEM-1002");
        // The detail looks the code up in the background, so the test peeks until the item intent
        // appears and only then takes it.
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent item = shadowOf(detail).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(3002, item.getLongExtra("com.alnozo.confirm821.ITEM_ID", 0));
        // The scanned item is a sub-item, so the intent also carries its root item's id.
        assertEquals(3001, item.getLongExtra("com.alnozo.confirm821.ITEM_ROOT_ID", 0));
        assertEquals("Bomba de água gelada", item.getStringExtra("com.alnozo.confirm821.ITEM_NAME"));
        TestSupport.waitFor(() -> WOSStatus.EXECUTING.equals(BackendStandIn.workOrder(1001).optString("status")));
        Robolectric.buildActivity(ItemActivity.class, item).setup();

        // A code of another work order's item is not found here.
        detail.findViewById(R.id.qrcodeButton).performClick();
        scan(detail, "ITEM-2001");
        TestSupport.waitFor(() -> "Código não encontrado".equals(ShadowToast.getTextOfLatestToast()));
        // A code from another order starts nothing; only the toast appears.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void invalidTokenRefusesTheCheckInWhichIsQueuedAndTheDetailSaysSo() throws Exception {
        feedLocation(CLIENT_LAT, CLIENT_LON);
        ActivityController<WOSDetailActivity> controller = openDetail(1001);
        // Tokens are invalidated after the detail has opened, so the check-in request is the first
        // call to be refused.
        BackendStandIn.invalidateTokens();

        controller.get().findViewById(R.id.checkinButton).performClick();
        // The refused check-in stays in the local queue while the order still turns executing
        // locally; the backend status stays scheduled.
        TestSupport.waitFor(() -> queuedCheckins() == 1);
        TestSupport.waitFor(() -> WOSStatus.EXECUTING.equals(db().getWOSById(1001).mStatus));
        assertEquals(WOSStatus.SCHEDULED, BackendStandIn.workOrder(1001).optString("status"));

        // The next list sync meets the invalid token; the detail then tells the user.
        refreshList();
        TestSupport.waitFor(() -> db().getStation().mDeviceTokenStatus == MessageErrorCode.ERR_TOKEN_INVALID);
        // Pausing and resuming makes the detail read the token status again and show its dialog.
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("login em outro dispositivo"));
    }

    @Test
    public void expiredTokenAsksToSignInAgainOnTheDetail() throws Exception {
        feedLocation(CLIENT_LAT, CLIENT_LON);
        ActivityController<WOSDetailActivity> controller = openDetail(1001);
        // Kept so the test can tell when a new sign-in has replaced the token.
        String oldToken = db().getStation().mDeviceToken;
        BackendStandIn.expireTokens();
        refreshList();
        TestSupport.waitFor(() -> db().getStation().mDeviceTokenStatus == MessageErrorCode.ERR_TOKEN_EXPIRED);

        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(dialog).getView();
        // The sign-in form is prefilled with the stored user, so only the password is typed.
        assertEquals("tecnico", ((EditText) form.findViewById(R.id.username)).getText().toString());
        ((EditText) form.findViewById(R.id.password)).setText("senha123");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Sign-in runs in the background. A changed token marks its end, after which the token
        // status must be back to 0.
        TestSupport.waitFor(() -> !oldToken.equals(db().getStation().mDeviceToken));
        assertEquals(0, db().getStation().mDeviceTokenStatus);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void buttonsFollowTheStatusAndTheToleranceWindow() throws Exception {
        // 1002 started five hours ago with 15 minutes of tolerance: outside its window.
        WOSDetailActivity late = openDetail(1002).get();
        assertEquals("Não será possível executar esta OS. Está fora do período de tolerância.", ShadowToast.getTextOfLatestToast());
        // The arguments are the expected visibility of check-in, continue and QR code, in that
        // order.
        assertButtons(late, View.GONE, View.GONE, View.GONE);
        assertIcon(late, R.id.wosStatusImageView, R.drawable.ic_delayed_status);

        WOSDetailActivity inside = openDetail(1001).get();
        // A scheduled order inside its window offers check-in and the QR scan.
        assertButtons(inside, View.VISIBLE, View.GONE, View.VISIBLE);

        WOSDetailActivity executing = openDetail(1003).get();
        // An executing order offers only continue.
        assertButtons(executing, View.GONE, View.VISIBLE, View.GONE);

        WOSDetailActivity complete = openDetail(1004).get();
        // A completed order offers no action button.
        assertButtons(complete, View.GONE, View.GONE, View.GONE);
    }

    @Test
    public void checkInWithNoKnownPositionAsksFirst() throws Exception {
        WOSDetailActivity detail = openDetail(1001).get();

        // No fix was fed in this test, so check-in meets the no-GPS dialog and starts nothing yet.
        detail.findViewById(R.id.checkinButton).performClick();
        AlertDialog noGps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.alert_no_gps_title), shadowOf(noGps).getTitle().toString());
        assertNull(shadowOf(detail).getNextStartedActivity());
        press(noGps, DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels, so still nothing is started.
        assertNull(shadowOf(detail).getNextStartedActivity());

        detail.findViewById(R.id.checkinButton).performClick();
        // Confirming goes on without a position, so the log below records latitude 0.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ItemActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        TestSupport.waitFor(() -> WOSStatus.EXECUTING.equals(BackendStandIn.workOrder(1001).optString("status")));
        assertEquals(0, checkinLogs().get(0).getDouble("latitude"), 0);
    }

    @Test
    public void checkInMoreThanHalfAKilometreAwayAsksFirst() throws Exception {
        // This fix is beyond the limit, so check-in must ask first.
        feedLocation(CLIENT_LAT + FAR, CLIENT_LON);
        WOSDetailActivity detail = openDetail(1001).get();

        detail.findViewById(R.id.checkinButton).performClick();
        AlertDialog away = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.alert_out_of_place_title), shadowOf(away).getTitle().toString());
        assertNull(shadowOf(detail).getNextStartedActivity());
        press(away, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(detail).getNextStartedActivity());
        // Declining leaves the order scheduled locally.
        assertEquals(WOSStatus.SCHEDULED, db().getWOSById(1001).mStatus);

        detail.findViewById(R.id.checkinButton).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ItemActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        TestSupport.waitFor(() -> WOSStatus.EXECUTING.equals(BackendStandIn.workOrder(1001).optString("status")));
        // After the user confirms, the log keeps the actual far position.
        assertEquals(CLIENT_LAT + FAR, checkinLogs().get(0).getDouble("latitude"), 1e-9);
    }

    @Test
    public void offlineCheckInIsQueuedAndSentByTheNextListSync() throws Exception {
        feedLocation(CLIENT_LAT, CLIENT_LON);
        WOSDetailActivity detail = openDetail(1001).get();
        // The returned network info is handed back to online later to restore connectivity.
        NetworkInfo network = TestSupport.offline();

        detail.findViewById(R.id.checkinButton).performClick();
        // Even offline, the item screen opens at once.
        assertEquals(ItemActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        TestSupport.waitFor(() -> WOSStatus.EXECUTING.equals(db().getWOSById(1001).mStatus));
        assertEquals(1, queuedCheckins());
        assertEquals(WOSStatus.SCHEDULED, BackendStandIn.workOrder(1001).optString("status"));
        // Nothing has reached the backend yet.
        assertTrue(checkinLogs().isEmpty());

        TestSupport.online(network);
        refreshList();
        TestSupport.waitFor(() -> WOSStatus.EXECUTING.equals(BackendStandIn.workOrder(1001).optString("status")));
        JSONObject log = checkinLogs().get(0);
        assertEquals(CLIENT_LAT, log.getDouble("latitude"), 1e-9);
        // The log sent later records OFFLINE, the network state at check-in time, not the state
        // when it was sent.
        assertEquals("OFFLINE", log.getString("network"));
        // The local queue empties once the sync has delivered the check-in.
        TestSupport.waitFor(() -> queuedCheckins() == 0);
    }

    @Test
    public void pictureWithNoCodeOrAnUnknownCodeSaysSo() throws Exception {
        list.qrCodePressed(null);
        // A null text makes writePicture save a blank sheet, so the scanner finds no code and ends
        // with an error that the list shows as a toast.
        scan(list, null);
        assertEquals(list.getString(R.string.barcode_error), ShadowToast.getTextOfLatestToast());

        list.qrCodePressed(null);
        scan(list, "ITEM-9999");
        // An unknown code is looked up in the background before the toast appears, so the test
        // waits for it.
        TestSupport.waitFor(() -> "Código não encontrado".equals(ShadowToast.getTextOfLatestToast()));

        // An item of a work order outside its tolerance window (1002) is not offered either.
        ShadowToast.reset();
        list.qrCodePressed(null);
        scan(list, "ITEM-1004");
        TestSupport.waitFor(() -> "Código não encontrado".equals(ShadowToast.getTextOfLatestToast()));

        WOSDetailActivity detail = openDetail(1001).get();
        detail.findViewById(R.id.qrcodeButton).performClick();
        scan(detail, null);
        assertEquals(detail.getString(R.string.barcode_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void syncingOrFailedWorkOrderShowsTheListWarningInsteadOfTheDetail() throws Exception {
        // With these flags the tap yields no detail intent, and the list shows its wait-for-sync
        // message instead.
        db().updateWOSSyncStatus(1001, false, true, false);
        assertNull(tapWorkOrder(1001));
        assertEquals("Aguarde o termino da sincronização.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With these flags the list shows its sync-problem message instead.
        db().updateWOSSyncStatus(1001, false, false, true);
        assertNull(tapWorkOrder(1001));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Houve um problema na sincronização"));
    }

    // ---------------------------------------------------------------- helpers

    private void forgetStartedActivities() {
        // Each call removes one started intent from the application's queue, and the loop ends
        // when the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Robolectric keeps them as a stack.
        }
    }

    /** Presses a dialog button; the dialog hands the press to its listener through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling the looper, the listener would not run before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DBAdapter db() {
        return DBManager.getInstance().getTasksDbAdapter(app);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String displayed(String isoDate) throws Exception {
        // For example, a yyyy-MM-dd'T'HH:mm:ss value becomes dd/MM/yyyy HH:mm, dropping the
        // seconds. Neither format sets a time zone, so the default zone applies both when parsing
        // and when formatting.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(iso().parse(isoDate));
    }

    /** The dates of the app and the backend. */
    private static SimpleDateFormat iso() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    private static void assertIcon(Activity activity, int view, int drawable) {
        // Resources hand out a new Drawable on each call, so the shared constant state is what
        // identifies the same image.
        assertSame(activity.getResources().getDrawable(drawable).getConstantState(),
                ((ImageView) activity.findViewById(view)).getDrawable().getConstantState());
    }

    private static void assertButtons(Activity detail, int checkin, int continueButton, int qrcode) {
        // The first argument names the button in the failure message.
        assertEquals("checkin", checkin, detail.findViewById(R.id.checkinButton).getVisibility());
        assertEquals("continue", continueButton, detail.findViewById(R.id.continueButton).getVisibility());
        assertEquals("qrcode", qrcode, detail.findViewById(R.id.qrcodeButton).getVisibility());
    }

    /** Check-in device logs received by the stand-in. */
    private static List<JSONObject> checkinLogs() {
        List<JSONObject> logs = new ArrayList<>();
        for (JSONObject log : BackendStandIn.deviceLogs()) {
            // Keeps only check-in logs, in the order BackendStandIn returns them.
            if (DeviceLogType.CHECKIN.equals(log.optString("type"))) {
                logs.add(log);
            }
        }
        return logs;
    }

    private int queuedCheckins() {
        // Counts the check-in logs still stored locally, which are the ones not yet sent. The
        // cursor is closed after counting.
        Cursor c = db().fetchAllDeviceLogByType(DeviceLogType.CHECKIN);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** The list's refresh menu: its sync starts by sending the queued check-ins. */
    private void refreshList() {
        // clickMenuItem returns false if the list has no refresh item, which fails the test here.
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_refresh));
    }

    /** Starts the tracker service, as the list asks, and hands it a GPS fix, as the device would. */
    private void feedLocation(double lat, double lon) {
        // Takes the tracker service request made by the list during setup, and fails if another
        // service was started first.
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric does not run a service from a start request, so the service is created here
        // by hand.
        Robolectric.buildService(TrackerService.class).create();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current time, as a fresh reading would be.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The fix is handed over through the main looper, so the looper is idled before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the work order in the list and starts the detail screen the tap asked for. */
    private ActivityController<WOSDetailActivity> openDetail(long wosId) {
        Intent intent = tapWorkOrder(wosId);
        // tapWorkOrder returns null when the list showed a dialog instead, and this helper treats
        // that as a failure.
        assertNotNull("no detail opened", intent);
        assertEquals(WOSDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WOSDetailActivity.class, intent).setup();
    }

    private Intent tapWorkOrder(long wosId) {
        ExpandableListView view = list.findViewById(R.id.wosListView);
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each group is expanded first, because only children of expanded groups have a flat
            // list position.
            view.expandGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Each child is a cursor already placed on its row, so wos_id is read straight
                // from it.
                Cursor child = (Cursor) adapter.getChild(g, c);
                if (child.getLong(child.getColumnIndex("wos_id")) == wosId) {
                    // performItemClick needs the position in the flattened list of groups and
                    // children, which is derived from the packed group and child indexes.
                    int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    view.performItemClick(null, flat, adapter.getChildId(g, c));
                    // Null when the tap started nothing.
                    return shadowOf(list).getNextStartedActivity();
                }
            }
        }
        throw new AssertionError("work order " + wosId + " not in the list");
    }

    /** The status text the list shows on the work order's row. */
    private String listRowStatus(long wosId) {
        ExpandableListView view = list.findViewById(R.id.wosListView);
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Cursor child = (Cursor) adapter.getChild(g, c);
                if (child.getLong(child.getColumnIndex("wos_id")) == wosId) {
                    // Builds a fresh row from the adapter with no view to reuse, so groups need
                    // not be expanded.
                    View row = adapter.getChildView(g, c, false, null, view);
                    return ((TextView) row.findViewById(R.id.statusDescriptionTextView)).getText().toString();
                }
            }
        }
        throw new AssertionError("work order " + wosId + " not in the list");
    }

    /**
     * Answers the scan the caller just asked for: runs BarcodeCaptureActivity, answers its camera
     * request with a picture holding a QR code of the text (or no code when null), and hands the
     * scanner's answer back to the caller.
     */
    private void scan(Activity caller, String text) throws Exception {
        // Takes the scanner request the caller just started; the test expects request code 9001.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(9001, request.requestCode);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, request.intent).setup().get();

        // The scanner asks a camera app for a picture saved to an output uri.
        ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test writes that picture itself, then returns RESULT_OK as the camera app would.
        writePicture(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), text);
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The scanner decodes the picture and finishes with its result.
        assertTrue(scanner.isFinishing());
        // Clears whatever the scan left on the application's started-activity queue.
        forgetStartedActivities();

        int result = shadowOf(scanner).getResultCode();
        // SUCCESS when a code was drawn, ERROR for the blank sheet.
        assertEquals(text == null ? CommonStatusCodes.ERROR : CommonStatusCodes.SUCCESS, result);
        // Delivers the scanner's result code and intent to the caller's activity result, as a
        // finished child activity would.
        shadowOf(caller).receiveResult(request.intent, result, shadowOf(scanner).getResultIntent());
    }

    /** What the camera app saves through the uri: a JPEG of a QR code of the text, or of a blank sheet. */
    private void writePicture(Uri uri, String text) throws Exception {
        int size = 400;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // Encoding at 400 by 400 gives a matrix of the same size, so each matrix cell maps to
            // one bitmap pixel.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (matrix.get(x, y)) {
                        // Each set bit becomes a black pixel on the white sheet.
                        bitmap.setPixel(x, y, Color.BLACK);
                    }
                }
            }
        }
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            // Saved as a JPEG at quality 90 through the content resolver, for the scanner to read
            // back from the same uri.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
