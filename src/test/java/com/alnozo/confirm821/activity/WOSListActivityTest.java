/*
 * Robolectric tests drive the work-order list screen and check the results in the local database,
 * the header count, toasts and the state that BackendStandIn records. Each test starts from a
 * reset state with an activity that has already synced. Tests act through menu items, the
 * navigation drawer and dialogs, and queue device logs straight into the database so a refresh has
 * check-ins and check-outs to send. Because syncing runs asynchronously, refresh(), pickDate() and
 * the tests poll TestSupport.waitFor until a database value, toast or dialog shows that the chain
 * has settled.
 */
package com.alnozo.confirm821.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.TestSupport;
import com.alnozo.confirm821.dao.DeviceLog;
import com.alnozo.confirm821.dao.DeviceLogType;
import com.alnozo.confirm821.dao.Station;
import com.alnozo.confirm821.db.DBAdapter;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.message.MessageErrorCode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import com.alnozo.confirm821.AppTestRunner;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import backend.BackendStandIn;

@RunWith(AppTestRunner.class)
public class WOSListActivityTest {

    /**
     * Activity under test, rebuilt by setUp before every test.
     */
    private WOSListActivity list;

    @Before
    public void setUp() throws Exception {
        // The reset runs first so that the activity built next starts from the state freshStart
        // leaves and not from an earlier test's rows.
        TestSupport.freshStart();
        list = TestSupport.syncedList();
    }

    private DBAdapter db() {
        // Fetched on every call so that assertions read the rows as they stand after the
        // asynchronous work.
        return DBManager.getInstance().getTasksDbAdapter(list);
    }

    private String header() {
        return ((TextView) list.findViewById(R.id.wosListHeaderTextView)).getText().toString();
    }

    private View child(int group, int child) {
        ExpandableListView view = list.findViewById(R.id.wosListView);
        // Asking the adapter with a null convertView inflates a new child view, so the group does
        // not need to be expanded on screen.
        return view.getExpandableListAdapter().getChildView(group, child, false, null, view);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the refresh menu item and waits until the chain has fetched the list again. */
    private void refresh() throws Exception {
        // The last-sync time is captured before the click. The refresh counts as finished once
        // this value changes and the latest dialog has closed.
        long synced = db().getStation().mLastSync;
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        TestSupport.waitFor(() -> db().getStation().mLastSync != synced && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storedSessionSkipsTheLoginForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();

        // When a session is stored, the login screen finishes during creation and starts the list
        // instead of showing its form.
        assertTrue(login.isFinishing());
        assertEquals(WOSListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstOpeningSyncsAndListsTheWorkOrdersByClient() {
        ExpandableListView view = list.findViewById(R.id.wosListView);
        // The header counts 4 work orders but there are only 2 groups, so several orders share a
        // client group.
        assertEquals("4", header());
        assertEquals(2, view.getExpandableListAdapter().getGroupCount());
        View first = child(0, 0);
        assertTrue(text(first, R.id.wosIdTextView).startsWith("#100"));
        assertFalse(text(first, R.id.statusDescriptionTextView).isEmpty());
        // Expects one digit, a hyphen, then at least one non-digit character.
        assertTrue(text(first, R.id.priorityDescriptionTextView).matches("\\d-\\D+"));
        // The fetched order is flagged as synced, and its items were stored with it: two for order
        // 1001.
        assertTrue(db().getWOSById(1001).mSync);
        assertEquals(2, db().getItens(1001, 0).size());
    }

    @Test
    public void refreshSendsTheQueuedWorkFirstThenFetchesTheListAgain() throws Exception {
        // The logs are queued directly in the database; the refresh must deliver them before
        // fetching the list.
        db().createDeviceLog(deviceLog(1001, DeviceLogType.CHECKIN));
        db().createDeviceLog(deviceLog(1003, DeviceLogType.CHECKOUT));

        refresh();

        // The backend now holds status "2" after the check-in and "3" after the check-out. The
        // refetched local copy of 1001 matches, and the check-in queue is empty.
        assertEquals(WOSStatusOf(1001), "2");
        assertEquals(WOSStatusOf(1003), "3");
        assertEquals(0, db().fetchAllDeviceLogByType(DeviceLogType.CHECKIN).getCount());
        assertEquals("2", db().getWOSById(1001).mStatus);
        assertEquals("4", header());
    }

    @Test
    public void syncStopsOnARefusedCheckinAndDropsOneOfAClosedWorkOrder() throws Exception {
        long synced = db().getStation().mLastSync;
        // While offline, the refresh only shows a toast. The saved NetworkInfo is then restored so
        // the next click can sync.
        NetworkInfo network = TestSupport.offline();
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        assertEquals(list.getString(R.string.no_network_connection_toast), ShadowToast.getTextOfLatestToast());
        TestSupport.online(network);

        db().createDeviceLog(deviceLog(1004, DeviceLogType.CHECKIN));
        db().createDeviceLog(deviceLog(1006, DeviceLogType.CHECKIN));
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        // The check-in for 1004 is refused, so the refresh waits for an error toast instead of a
        // new sync time.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("Erro"));

        assertTrue(ShadowToast.getTextOfLatestToast().contains(String.valueOf(MessageErrorCode.ERR_INVALID_WOS_FOR_USER)));
        Cursor queued = db().fetchAllDeviceLogByType(DeviceLogType.CHECKIN);
        // The refused log is dropped, and the chain stops before sending 1006's log, which stays
        // queued. The unchanged mLastSync shows the list was not fetched again.
        assertEquals(1, queued.getCount());
        queued.moveToFirst();
        assertEquals(1006, queued.getLong(queued.getColumnIndex("wos_id")));
        queued.close();
        assertEquals(synced, db().getStation().mLastSync);
    }

    @Test
    public void checkinsAndCheckoutsAnsweredWithoutJsonStayQueued() throws Exception {
        long synced = db().getStation().mLastSync;
        db().createDeviceLog(deviceLog(1001, DeviceLogType.CHECKIN));
        db().createDeviceLog(deviceLog(1003, DeviceLogType.CHECKOUT));
        // Check-ins are answered with HTTP 200 but an HTML body. The log cannot be confirmed, so
        // it stays queued, and the test waits for the toast marker it expects.
        BackendStandIn.answerHtml("/checkin/", 200);
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ID3)"));
        assertEquals(1, db().fetchAllDeviceLogByType(DeviceLogType.CHECKIN).getCount());

        // On the next refresh the check-in goes through and the check-out gets the HTML answer, so
        // only the check-out remains. No list fetch happens in either round.
        BackendStandIn.answerHtml("/checkout/", 200);
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ID4)"));
        assertEquals(0, db().fetchAllDeviceLogByType(DeviceLogType.CHECKIN).getCount());
        assertEquals(1, db().fetchAllDeviceLogByType(DeviceLogType.CHECKOUT).getCount());
        assertEquals(synced, db().getStation().mLastSync);
    }

    @Test
    public void filterDatesAreStoredAndTheListSyncsForTheNewRange() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The filter action opens two date pickers in turn: the first sets the start date (today),
        // the second the end date (tomorrow).
        shadowOf(list).clickMenuItem(R.id.action_filter);
        pickDate(Calendar.getInstance());
        pickDate(tomorrow);
        // The wider range brings in a fifth order (1005). The drain lets the tasks that are still
        // queued finish before the assertions.
        TestSupport.waitFor(() -> "5".equals(header()));
        TestSupport.drainTasks();

        // Comparing at day precision ignores the time of day stored in mFilterDateEnd.
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        assertEquals(day.format(tomorrow.getTime()), ((TextView) list.findViewById(R.id.wosListHeaderFilterDateEndTextView)).getText().toString());
        assertEquals(day.format(tomorrow.getTime()), day.format(new Date(db().getStation().mFilterDateEnd)));
        assertNotNull(db().getWOSById(1005));
    }

    private void pickDate(Calendar date) throws Exception {
        // The dialog fragment appears asynchronously, so the helper waits until the fragment with
        // this tag exists.
        TestSupport.waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dismissal keeps the next call from picking up this same dialog again.
        TestSupport.waitFor(() -> !picker.isShowing());
    }

    @Test
    public void drawerShowsTheUserAndLogoutSyncsThenReturnsToTheLoginForm() throws Exception {
        NavigationView nav = list.findViewById(R.id.nav_view);
        // The drawer's user item shows the logged-in user name.
        assertEquals("tecnico", nav.getMenu().findItem(R.id.nav_user).getTitle().toString());
        // the checked item is drawn in the theme's primary colour on the light drawer
        int checked = nav.getItemTextColor().getColorForState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, 0);
        // 4.5:1 is the WCAG contrast minimum for normal-size text.
        assertTrue(ColorUtils.calculateContrast(checked, Color.WHITE) >= 4.5);
        // and the toolbar's title and subtitle are light on it
        ViewGroup bar = list.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                // 3:1 is the WCAG minimum for large text, applied to each title TextView in the
                // toolbar.
                assertTrue(ColorUtils.calculateContrast(((TextView) bar.getChildAt(i)).getCurrentTextColor(), list.getResources().getColor(R.color.colorPrimary)) >= 3);
            }
        }
        nav.getMenu().performIdentifierAction(R.id.nav_help, 0);
        // The help item starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());
        // The token is saved before logout so the backend's record of it can be checked
        // afterwards.
        String token = db().getStation().mDeviceToken;

        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        TestSupport.waitFor(list::isFinishing);

        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(db().getStation().mLoggedOut);
        assertTrue(BackendStandIn.loggedOut(token));
        // After logout the login form no longer skips itself, and it shows the last user name
        // already filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("tecnico", ((TextView) login.findViewById(R.id.user)).getText().toString());
    }

    @Test
    public void logoutWithoutNetworkAsksFirst() throws Exception {
        TestSupport.offline();
        NavigationView nav = list.findViewById(R.id.nav_view);
        // Without a network, logout first asks for confirmation with the logout message.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.logout_msg), shadowOf(ask).getMessage().toString());

        // Confirming still marks the station as logged out locally and finishes the list.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(list::isFinishing);
        assertTrue(db().getStation().mLoggedOut);
    }

    @Test
    public void expiredTokenAsksForThePasswordUntilItIsRight() throws Exception {
        BackendStandIn.expireTokens();
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        // An expired token makes the refresh store ERR_TOKEN_EXPIRED and open the sign-in dialog.
        TestSupport.waitFor(() -> db().getStation().mDeviceTokenStatus == MessageErrorCode.ERR_TOKEN_EXPIRED && signInDialog() != null);

        answerSignIn("errada1");
        // A wrong password leaves the dialog open with an error on the password field.
        TestSupport.waitFor(() -> signInDialog() != null && password(signInDialog()).getError() != null);
        // The expired token is kept so the wait can detect that the correct password replaced it.
        // After that the status resets to 0 and the list syncs again.
        String expired = db().getStation().mDeviceToken;
        answerSignIn("senha123");
        TestSupport.waitFor(() -> !expired.equals(db().getStation().mDeviceToken) && !ShadowDialog.getLatestDialog().isShowing());

        assertEquals(0, db().getStation().mDeviceTokenStatus);
        assertEquals("4", header());
    }

    private AlertDialog signInDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog that has a password field counts, so other alert dialogs are not
        // mistaken for the sign-in dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.password) != null ? dialog : null;
    }

    private EditText password(AlertDialog dialog) {
        return dialog.findViewById(R.id.password);
    }

    private void answerSignIn(String password) {
        AlertDialog dialog = signInDialog();
        // The user name comes prefilled, so only the password is typed.
        assertEquals("tecnico", ((EditText) dialog.findViewById(R.id.username)).getText().toString());
        password(dialog).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String WOSStatusOf(long id) throws Exception {
        // Reads the status from the work order's JSON as the backend holds it, not from the local
        // copy.
        return BackendStandIn.workOrder(id).getString("status");
    }

    private static DeviceLog deviceLog(long wosId, String type) {
        // A queued check-in or check-out with fixed coordinates and network type. Only the order
        // id and log type vary between tests.
        DeviceLog log = new DeviceLog();
        log.mWosId = wosId;
        log.mType = type;
        log.mLatitude = -23.55;
        log.mLongitude = -46.63;
        log.mNetwork = "WIFI";
        return log;
    }
}
