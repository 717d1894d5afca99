/*
 * Drives the checklist screen under Robolectric, opening it with the extras built from a task's
 * stored row and checking the answers in the local database and in what BackendStandIn received.
 * Each test starts from TestSupport.freshStart, signs in, lets the work-order list finish its
 * first sync and waits until task 501 has its ten activities stored. The helpers show a ViewPager
 * page, click list rows, press dialog buttons and feed the results of screens the checklist
 * started back through ShadowActivity.receiveResult. Calls must follow that order: page, menu,
 * finish and sign read the checklist and its shadow, which only open sets.
 */
package com.alnozo.confirm821.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.TestSupport;
import com.alnozo.confirm821.barcode.BarcodeCaptureActivity;
import com.alnozo.confirm821.dao.Activity;
import com.alnozo.confirm821.dao.Photo;
import com.alnozo.confirm821.dao.Signature;
import com.alnozo.confirm821.db.DBAdapter;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.location.UpdateLocationManager;
import com.alnozo.confirm821.message.MessageSerialize;
import com.alnozo.confirm821.workertask.ActivityBitmapWorkerTask;
import com.alnozo.confirm821.workertask.SignatureBitmapWorkerTask;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import com.alnozo.confirm821.AppTestRunner;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import backend.BackendStandIn;

/**
 * The checklist of a task (ActicityListActivity with its pages, SignatureActivity, ObsActivity),
 * opened as the item screen's Checklists tab opens it, against the backend stand-in.
 * Task 501 of work order 1001 (item 3001) has one activity of each type, in this order: text,
 * textarea (with observation), numeric (°C), checkbox, radio, select, barcode, photo (gallery
 * allowed, with observation and a reference image), client signature, employee signature.
 */
@RunWith(AppTestRunner.class)
public class ActicityListActivityTest {

    /**
     * Kept from setUp so the sync test can press the list's refresh item and start a send and
     * fetch.
     */
    private WOSListActivity list;
    /**
     * Set by each open call and replaced by the next one, so a test that reopens a task works on
     * the new screen.
     */
    private ActicityListActivity checklist;
    /**
     * Shadow of the current checklist; it hands out the intents the checklist started, in order,
     * and delivers their results back to it.
     */
    private ShadowActivity shadow;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        list = TestSupport.syncedList();
        // The sync stores activities in the background, so the test waits until all ten activities
        // of task 501 in work order 1001, item 3001, are stored before reading them.
        TestSupport.waitFor(() -> db().getActivities(1001, 3001, 501, 0, 0).size() == 10);
    }

    // ------------------------------------------------------------------ helpers

    private static DBAdapter db() {
        // Looked up through the DBManager singleton on every call; freshStart clears its static
        // instance, so no adapter survives from an earlier test.
        return DBManager.getInstance().getTasksDbAdapter(RuntimeEnvironment.getApplication());
    }

    /** Opens the task's checklist with the extras PlaceholderFragmentICheckList puts from the task row. */
    private void open(long wosId, long itemId, long taskId, boolean readOnly) throws Exception {
        // The cursor is read before it is moved, so it is taken to start on the first row.
        Cursor c = db().fetchTasks(wosId, itemId, 0);
        // The loop has no end check: the task must be among the work order's rows.
        while (c.getLong(c.getColumnIndex("task_id")) != taskId) {
            c.moveToNext();
        }
        // The extras come from the stored row rather than from the arguments, so the screen gets
        // the ids and sequence exactly as the database holds them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActicityListActivity.class);
        intent.putExtra("com.alnozo.confirm821.WOS_ID", c.getLong(c.getColumnIndex("wos_id")));
        intent.putExtra("com.alnozo.confirm821.ITEM_ID", c.getLong(c.getColumnIndex("item_id")));
        intent.putExtra("com.alnozo.confirm821.TASK_ID", c.getLong(c.getColumnIndex("task_id")));
        intent.putExtra("com.alnozo.confirm821.TASK_NAME", c.getString(c.getColumnIndex("name")));
        intent.putExtra("com.alnozo.confirm821.ITEM_NAME", "Item");
        intent.putExtra("com.alnozo.confirm821.SERVICE_ID", 0L);
        intent.putExtra("com.alnozo.confirm821.TASK_SEQUENCE", c.getLong(c.getColumnIndex("service_sequence")));
        intent.putExtra("com.alnozo.confirm821.READONLYMODE", readOnly);
        c.close();
        // setup() takes the activity through create, start and resume before anything is clicked.
        checklist = Robolectric.buildActivity(ActicityListActivity.class, intent).setup().get();
        shadow = shadowOf(checklist);
        // With a condition that is already true, waitFor skips its loop and idles the main looper
        // once, running whatever the screen posted while it opened.
        TestSupport.waitFor(() -> true);
        // forget what was started before (the list's location permission request)
        shadow.clearNextStartedActivities();
    }

    /** Shows the page at the position and returns its view. */
    private View page(int position) throws Exception {
        ((ViewPager) checklist.findViewById(R.id.container)).setCurrentItem(position, false);
        // Idles the main looper once so the pager attaches the page's fragment before it is looked
        // up.
        TestSupport.waitFor(() -> true);
        // FragmentPagerAdapter tags its fragments as "android:switcher:" + container id + ":" +
        // position; the page must exist after setCurrentItem or getView() is called on null.
        Fragment f = checklist.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
        return f.getView();
    }

    private static int marker(View page) {
        // The tests expect red for an unanswered mandatory activity, gray for an optional one and
        // green once a mandatory one holds an answer.
        return ((ColorDrawable) page.findViewById(R.id.mandatoryLayout).getBackground()).getColor();
    }

    private static ListView rows(View page) {
        return page.findViewById(R.id.activityListView);
    }

    private static void click(ListView list, int row) {
        // getChildAt counts visible child views, so the row index equals the adapter position only
        // while the list shows its top.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    private static void type(View page, String text) {
        ((EditText) page.findViewById(R.id.activityTextField)).setText(text);
    }

    private static AlertDialog dialog() {
        // The dialog shown last by any screen, so it must be read right after the action that
        // opens it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void ok(AlertDialog dialog) throws Exception {
        // The looper is idled afterwards so the work the button posts runs before the test goes
        // on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
    }

    private void menu(int id) throws Exception {
        // The item is handed straight to the handler with only its id, so the item's visibility in
        // the real menu is not checked here.
        checklist.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private void finish() throws Exception {
        menu(R.id.action_finish);
        // waitFor idles the looper every 20 ms while the save runs in the background and fails
        // with "timed out" after 20 seconds.
        TestSupport.waitFor(checklist::isFinishing);
    }

    private static void writeJpeg(File file) throws Exception {
        // A 64 by 48 solid blue picture saved as JPEG at quality 90 gives a non-empty file, which
        // the checklist accepts, unlike the empty file in the refused-photo test.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The file a FileProvider uri of the app names (external files dir, "external_files" path). */
    private static File fileOf(Uri uri) {
        // Only a leading "/external_files/" is stripped, so a uri with path
        // "/external_files/a.jpg" maps to a.jpg inside the external files dir; any other path is
        // joined unchanged.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), uri.getPath().replaceFirst("^/external_files/", ""));
    }

    private static Activity stored(long wosId, long itemId, long taskId, long activityId) {
        // Returns null when the activity is not stored, and the callers dereference the result at
        // once.
        for (Activity a : db().getActivities(wosId, itemId, taskId, 0, 0)) {
            if (a.mId == activityId) {
                return a;
            }
        }
        return null;
    }

    private static Activity stored(long activityId) {
        return stored(1001, 3001, 501, activityId);
    }

    private static List<Photo> photos() {
        // The photos stored for activity 5018, the photo activity of task 501.
        return db().getPhotos(1001, 3001, 501, 0, 0, 5018);
    }

    private static boolean taskComplete(long wosId, long itemId, long taskId) {
        // The do-while reads the first row before moving, so the cursor must start on a row; a
        // task that is missing leaves the result false.
        Cursor c = db().fetchTasks(wosId, itemId, 0);
        boolean complete = false;
        do {
            if (c.getLong(c.getColumnIndex("task_id")) == taskId) {
                complete = c.getInt(c.getColumnIndex("is_complete")) == 1;
            }
        } while (c.moveToNext());
        c.close();
        return complete;
    }

    private static boolean itemComplete(long wosId, long itemId) {
        // Read without moving the cursor, so fetchItem must return it positioned on the item's
        // row.
        Cursor c = db().fetchItem(wosId, itemId);
        boolean complete = c.getInt(c.getColumnIndex("is_complete")) == 1;
        c.close();
        return complete;
    }

    private static void draw(View view) {
        // All four events share the down time t and run 10 ms apart, drawing one stroke through
        // (20,20), (80,60), (140,30) and (200,70).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200, 70, 0));
    }

    /** Opens SignatureActivity as the checklist started it, draws (or not) and presses OK; a saved signature goes back to the checklist. */
    private SignatureActivity sign(boolean drawSomething) throws Exception {
        // Takes the next intent the checklist started for a result, so the signature screen must
        // be the one started most recently since the last take.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SignatureActivity.class.getName(), request.getComponent().getClassName());
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, request).setup().get();
        if (drawSomething) {
            draw(signature.findViewById(R.id.signView));
        }
        signature.findViewById(R.id.okFloatingActionButton).performClick();
        // Waiting only when something was drawn matters: an empty signature keeps the screen open
        // with an error dialog, and waiting for it to finish would time out.
        if (drawSomething) {
            TestSupport.waitFor(signature::isFinishing);
            // Passing the same request intent lets the checklist match the result to its request
            // code.
            shadow.receiveResult(request, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
            TestSupport.waitFor(() -> true);
        }
        return signature;
    }

    /** Clicks the client's row, types the name asked for and signs. */
    private SignatureActivity signAsClient(View page, String name) throws Exception {
        // The client signature page has a single row, and clicking it first asks for the signer's
        // name.
        click(rows(page), 0);
        AlertDialog ask = dialog();
        assertEquals("Nome referente a assinatura", shadowOf(ask).getTitle().toString());
        ((EditText) ask.findViewById(R.id.pictureEditText)).setText(name);
        ok(ask);
        return sign(true);
    }

    /** Answers the pages 0 to 7 of task 501 (text to photo); returns the photo file. */
    private File answerFieldsOptionsBarcodeAndPhoto() throws Exception {
        type(page(0), "Sr. Antônio");
        type(page(1), "Bom estado");
        type(page(2), "7.5");
        // Rows 0 and 2 of the checkbox activity are both kept and stored as "50141,50143"; on the
        // radio page row 1 replaces row 0, giving "50152"; row 2 of the select page gives "50163".
        click(rows(page(3)), 0);
        click(rows(page(3)), 2);
        click(rows(page(4)), 0);
        click(rows(page(4)), 1);
        click(rows(page(5)), 2);

        page(6);
        // The barcode button belongs to the checklist's layout, not to the page, so it is found on
        // the activity after page 6 is shown.
        checklist.findViewById(R.id.barcodeFloatButton).performClick();
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        Barcode barcode = new Barcode();
        barcode.displayValue = "PAT-000123";
        // The scanner screen is not run; its result is delivered with a Barcode under the
        // "Barcode" extra, and its displayValue is what activity 5017 stores.
        shadow.receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));

        page(7);
        checklist.findViewById(R.id.cameraActivityFloatButton).performClick();
        shadowOf(dialog()).clickOnItem(1); // "Tirar foto com a camera"
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app is not run either: the test writes the JPEG into the file the checklist
        // named in EXTRA_OUTPUT, then reports OK with no data.
        File photo = fileOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writeJpeg(photo);
        shadow.receiveResult(camera, android.app.Activity.RESULT_OK, null);
        AlertDialog caption = dialog();
        assertEquals("Legenda", shadowOf(caption).getTitle().toString());
        ((EditText) caption.findViewById(R.id.pictureEditText)).setText("Painel");
        ok(caption);
        // The photo row is written in the background after the caption is confirmed, so the test
        // waits for it.
        TestSupport.waitFor(() -> photos().size() == 1);
        return photo;
    }

    private static JSONObject collected(long activityId, long signatureUser) {
        // optLong gives 0 when a key is missing, so answers and the client's signature, which
        // carry no signature_user_id, are found with 0.
        for (JSONObject c : BackendStandIn.collects(1001)) {
            if (c.optLong("activity_id") == activityId && c.optLong("signature_user_id") == signatureUser) {
                return c;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void everyActivityTypeTakesItsAnswer() throws Exception {
        // The camera permission is granted before opening, so choosing the camera leads straight
        // to the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open(1001, 3001, 501, false);
        // Taken before any answer, so every saved answer's mUpdatedAt must be at or after it.
        long before = System.currentTimeMillis();

        View text = page(0);
        assertEquals("Nome do responsável no local", ((TextView) text.findViewById(R.id.activityTitleTextView)).getText().toString());
        assertEquals(Color.RED, marker(text));
        assertEquals(Color.GRAY, marker(page(1)));
        assertEquals("°C", ((TextView) page(2).findViewById(R.id.activityUnitTextView)).getText().toString());
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, rows(page(3)).getChoiceMode());
        assertEquals(ListView.CHOICE_MODE_SINGLE, rows(page(4)).getChoiceMode());
        assertEquals(ListView.CHOICE_MODE_SINGLE, rows(page(5)).getChoiceMode());
        // the photo page shows the activity's reference image, fetched from the backend
        ImageView reference = page(7).findViewById(R.id.activityImageView);
        assertEquals(View.VISIBLE, reference.getVisibility());
        // The placeholder AsyncDrawable stays in the view until the loading task sets the fetched
        // bitmap.
        TestSupport.waitFor(() -> !(reference.getDrawable() instanceof ActivityBitmapWorkerTask.AsyncDrawable));
        assertNotNull(((BitmapDrawable) reference.getDrawable()).getBitmap());
        // The fetched reference image is also written to a file, whose path activity 5018 stores.
        assertTrue(new File(stored(5018).mLocalPath).length() > 0);

        File photo = answerFieldsOptionsBarcodeAndPhoto();
        assertEquals("PAT-000123", ((EditText) page(6).findViewById(R.id.barcodeTextView)).getText().toString());
        assertEquals(View.VISIBLE, page(7).findViewById(R.id.photosGridView).getVisibility());
        finish();

        assertEquals("Sr. Antônio", stored(5011).mValue);
        assertEquals("Bom estado", stored(5012).mValue);
        assertEquals("7.5", stored(5013).mValue);
        assertEquals("50141,50143", stored(5014).mValue);
        assertEquals("50152", stored(5015).mValue);
        assertEquals("50163", stored(5016).mValue);
        assertEquals("PAT-000123", stored(5017).mValue);
        // Activities 5011 to 5017 keep their answer in the activity row and are left unsynced
        // until sent; the photo goes to the photo table instead.
        for (long id = 5011; id <= 5017; id++) {
            assertFalse(stored(id).mSync);
            assertTrue(stored(id).mUpdatedAt >= before);
        }
        assertEquals("Painel", photos().get(0).mTitle);
        assertEquals(photo.getAbsolutePath(), photos().get(0).mLocalPath);
        assertFalse(photos().get(0).mSync);
    }

    @Test
    public void observationAndInfoOfAnActivity() throws Exception {
        open(1001, 3001, 501, false);
        page(0);
        // The text activity has no observation button but has info; the textarea activity shows
        // the opposite.
        assertEquals(View.GONE, checklist.findViewById(R.id.obsFloatButton).getVisibility());
        checklist.findViewById(R.id.infoFloatButton).performClick();
        assertEquals("Quem acompanhou o atendimento.", message(dialog()));

        page(1);
        assertEquals(View.GONE, checklist.findViewById(R.id.infoFloatButton).getVisibility());
        checklist.findViewById(R.id.obsFloatButton).performClick();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ObsActivity.class.getName(), request.getComponent().getClassName());
        // An activity with no observation yet passes an empty string, not a missing extra.
        assertEquals("", request.getStringExtra("com.alnozo.confirm821.OBS"));
        ObsActivity obs = Robolectric.buildActivity(ObsActivity.class, request).setup().get();
        ((EditText) ((ViewGroup) obs.findViewById(android.R.id.content)).getChildAt(0)).setText("Ruído leve no compressor");
        obs.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        // The observation screen's own result code and intent are handed back as the checklist's
        // result.
        shadow.receiveResult(request, shadowOf(obs).getResultCode(), shadowOf(obs).getResultIntent());
        // back asks to keep the changed observation
        checklist.onBackPressed();
        assertEquals("Deseja salvar as alterações realizadas nessa checklist?", message(dialog()));
        ok(dialog());
        TestSupport.waitFor(checklist::isFinishing);

        assertEquals("Ruído leve no compressor", stored(5012).mObs);
        assertFalse(stored(5012).mSync);
    }

    @Test
    public void clientAndEmployeesSign() throws Exception {
        open(1001, 3001, 501, false);
        ListView client = rows(page(8));
        // Before signing, the client page has one row showing a prompt instead of a name.
        assertEquals(1, client.getCount());
        assertEquals("Assine aqui...", ((TextView) client.getChildAt(0).findViewById(R.id.usernameTextView)).getText().toString());
        SignatureActivity signature = signAsClient(page(8), "Luciana Prado");
        assertEquals("Luciana Prado", ((TextView) signature.findViewById(R.id.nameTextView)).getText().toString());
        View row = client.getChildAt(0);
        assertEquals("Luciana Prado", ((TextView) row.findViewById(R.id.usernameTextView)).getText().toString());
        // The row switches to the complete icon once a signature came back.
        assertEquals(R.drawable.ic_complete_status, shadowOf(((ImageView) row.findViewById(R.id.signatureStatusImageView)).getDrawable()).getCreatedFromResId());

        ListView employees = rows(page(9));
        // Two employee rows, the signed-in user first; only that one is signed here, so the second
        // keeps an empty local path.
        assertEquals(2, employees.getCount());
        assertEquals("tecnico", ((TextView) employees.getChildAt(0).findViewById(R.id.usernameTextView)).getText().toString());
        click(employees, 0);
        sign(true);
        finish();

        Signature signed = stored(5019).mSignatures.get(0);
        assertEquals("Luciana Prado", signed.mUserName);
        assertFalse(signed.mSync);
        // uploaded on OK: the stand-in keeps the picture under the signature's key
        assertNotNull(BackendStandIn.photo(signed.mServiceKey));
        // the saved picture holds the strokes
        Bitmap picture = BitmapFactory.decodeFile(signed.mLocalPath);
        // Counts pixels whose red channel is under 100; more than 50 of them show that the stroke
        // reached the saved file.
        int dark = 0;
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                dark += Color.red(picture.getPixel(x, y)) < 100 ? 1 : 0;
            }
        }
        assertTrue(dark > 50);
        assertTrue(new File(stored(5020).mSignatures.get(0).mLocalPath).length() > 0);
        assertEquals("", stored(5020).mSignatures.get(1).mLocalPath);
    }

    @Test
    public void signatureScreenShowsTheEarlierSignature() throws Exception {
        // Work order 1004's task 503 has no item, hence item 0, and is opened read-only with an
        // earlier client signature.
        TestSupport.waitFor(() -> db().getActivities(1004, 0, 503, 0, 0).size() == 4);
        open(1004, 0, 503, true);
        click(rows(page(2)), 0);
        // OK on the name dialog leads to the signature screen, which shows the stored name.
        ok(dialog());
        Intent request = shadow.getNextStartedActivityForResult().intent;
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, request).setup().get();
        assertEquals("Luciana Prado", ((TextView) signature.findViewById(R.id.nameTextView)).getText().toString());
        // In read-only mode the drawing view is hidden and the stored picture is shown in its
        // place.
        assertEquals(View.GONE, signature.findViewById(R.id.signView).getVisibility());
        ImageView image = signature.findViewById(R.id.image);
        TestSupport.waitFor(() -> !(image.getDrawable() instanceof SignatureBitmapWorkerTask.AsyncDrawable));
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        Bitmap served = BitmapFactory.decodeByteArray(BackendStandIn.photo("assinatura-1004"), 0, BackendStandIn.photo("assinatura-1004").length);
        // Only the widths are compared, enough to show the served picture, not a placeholder, is
        // displayed.
        assertEquals(served.getWidth(), shown.getWidth());

        // OK on a read-only signature only closes it: the earlier signature stays on the backend
        signature.findViewById(R.id.okFloatingActionButton).performClick();
        TestSupport.waitFor(signature::isFinishing);
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(signature).getResultCode());
        assertNotNull(BackendStandIn.photo("assinatura-1004"));
    }

    @Test
    public void finishStoresTheAnswersMarksTheWorkOrderUnsyncedAndCompletesTheTask() throws Exception {
        // Before the checklist is filled, the work order counts as synced and neither the task nor
        // its item is complete.
        assertTrue(db().getWOSById(1001).mSync);
        assertFalse(taskComplete(1001, 3001, 501));
        assertFalse(itemComplete(1001, 3001));
        open(1001, 3001, 501, false);
        menu(R.id.action_summary);
        // The summary is started without asking for a result, so it is taken from the plain
        // started list.
        Intent summary = shadow.getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(1001, summary.getLongExtra("com.alnozo.confirm821.WOS_ID", 0));

        // the mandatory ones: text, numeric, radio
        type(page(0), "Sr. Antônio");
        // Only the three mandatory activities are answered, which is enough to complete the task.
        type(page(2), "7");
        click(rows(page(4)), 0);
        finish();

        assertEquals("7", stored(5013).mValue);
        // Saving answers turns the work order back to unsynced so the next sync sends them.
        assertFalse(db().getWOSById(1001).mSync);
        assertTrue(taskComplete(1001, 3001, 501));
        // and the item, whose sub-item has only an optional task, with it
        assertTrue(itemComplete(1001, 3001));
    }

    @Test
    public void readOnlyShowsTheAnswersWithoutEditing() throws Exception {
        TestSupport.waitFor(() -> db().getActivities(1004, 3006, 504, 0, 0).size() == 3);
        open(1004, 3006, 504, true);
        // The menu is inflated and prepared by hand, since onOptionsItemSelected elsewhere skips
        // the menu and its visibility rules.
        RoboMenu menu = new RoboMenu(checklist);
        checklist.onCreateOptionsMenu(menu);
        checklist.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_finish).isVisible());

        EditText current = page(0).findViewById(R.id.activityTextField);
        // The value comes from the served data, and read-only mode disables the field.
        assertEquals("4.2", current.getText().toString());
        assertFalse(current.isEnabled());
        assertEquals(Color.GREEN, marker(page(0)));
        assertEquals(Color.GRAY, marker(page(1)));
        ListView coupling = rows(page(2));
        assertFalse(coupling.isEnabled());
        // The stored choice is checked in the disabled list, and its page shows green as answered.
        assertTrue(coupling.isItemChecked(0));
        assertEquals(Color.GREEN, marker(page(2)));
    }

    @Test
    public void syncSendsTheAnswersAndTheNextFetchBringsThemBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open(1001, 3001, 501, false);
        answerFieldsOptionsBarcodeAndPhoto();
        page(1);
        checklist.findViewById(R.id.obsFloatButton).performClick();
        // The observation screen is skipped: its result is delivered directly with the
        // "result_obs" extra.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("result_obs", "Ruído leve"));
        signAsClient(page(8), "Luciana Prado");
        click(rows(page(9)), 0);
        sign(true);
        finish();

        // Refreshing the list sends the unsynced answers and fetches again; the wait ends once the
        // entry of activity 5020 signed by user 11 has been received.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        TestSupport.waitFor(() -> collected(5020, 11) != null);
        assertEquals("Sr. Antônio", collected(5011, 0).optString("value"));
        assertEquals("Bom estado", collected(5012, 0).optString("value"));
        assertEquals("Ruído leve", collected(5012, 0).optString("obs"));
        assertEquals("7.5", collected(5013, 0).optString("value"));
        assertEquals("50141,50143", collected(5014, 0).optString("value"));
        assertEquals("50152", collected(5015, 0).optString("value"));
        assertEquals("50163", collected(5016, 0).optString("value"));
        assertEquals("PAT-000123", collected(5017, 0).optString("value"));
        assertEquals("Painel", collected(5018, 0).optString("obs"));
        // The photo_key of each photo or signature entry must name a picture BackendStandIn holds,
        // so the upload came before the collect.
        assertNotNull(BackendStandIn.photo(collected(5018, 0).optString("photo_key")));
        assertEquals("Luciana Prado", collected(5019, 0).optString("obs"));
        assertNotNull(BackendStandIn.photo(collected(5019, 0).optString("photo_key")));
        assertNotNull(BackendStandIn.photo(collected(5020, 11).optString("photo_key")));

        // the fetch that follows the sync replaces the local rows with what the backend serves
        TestSupport.waitFor(() -> {
            Activity signed = stored(5020);
            return signed != null && signed.mSync && signed.mSignatures.size() == 2
                    && !signed.mSignatures.get(0).mServiceKey.isEmpty();
        });
        // The fetched rows replace the local ones, so the signature keeps only its key and no
        // local file path.
        assertEquals("", stored(5020).mSignatures.get(0).mLocalPath);
        assertEquals("Sr. Antônio", stored(5011).mValue);
        assertEquals("Ruído leve", stored(5012).mObs);
        assertEquals("50152", stored(5015).mValue);
        assertEquals("PAT-000123", stored(5017).mValue);
        assertEquals("Luciana Prado", stored(5019).mSignatures.get(0).mUserName);
        assertEquals("KEY://" + collected(5019, 0).optString("photo_key"), stored(5019).mSignatures.get(0).mServiceKey);
        assertEquals("KEY://" + collected(5018, 0).optString("photo_key"), photos().get(0).mServiceKey);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void mandatoryMarkerAndTaskCompletion() throws Exception {
        // Task 503 of work order 1001 has no item; its first page is mandatory, its second
        // optional and its third the client signature.
        TestSupport.waitFor(() -> db().getActivities(1001, 0, 503, 0, 0).size() == 4);
        open(1001, 0, 503, false);
        assertEquals(Color.RED, marker(page(0)));
        assertEquals(Color.GRAY, marker(page(1)));
        click(rows(page(0)), 0);
        finish();
        // the mandatory client signature is still missing
        assertFalse(taskComplete(1001, 0, 503));

        open(1001, 0, 503, false);
        // Reopening reads the saved answer, so the first page now shows green.
        assertEquals(Color.GREEN, marker(page(0)));
        signAsClient(page(2), "Luciana Prado");
        finish();
        assertTrue(taskComplete(1001, 0, 503));
    }

    @Test
    public void collectJsonCarriesOnlyTheUnsyncedAnswers() throws Exception {
        // The service task 502 of work order 1003 is stored for service 302, sequence 1; the end
        // of this test needs its four activities.
        TestSupport.waitFor(() -> db().getActivities(1003, 0, 502, 302, 1).size() == 4);
        // Parsed in the default time zone; collect_at formats it back in the same zone, so the
        // same text is expected below.
        long at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2026-03-04T10:20:30").getTime();
        List<Activity> answers = db().getActivities(1001, 3001, 501, 0, 0);
        for (Activity a : answers) {
            a.mUpdatedAt = at;
            a.mSync = a.mId == 5013; // the numeric one counts as sent already
        }
        answers.get(0).mValue = "Sr. Antônio";
        answers.get(1).mObs = "Ruído leve";
        answers.get(2).mValue = "7";
        Signature client = answers.get(8).mSignatures.get(0);
        client.mUserName = "Luciana Prado";
        client.mServiceKey = "KEY://sig-client";
        client.mUpdatedAt = at;
        client.mSync = false;
        Signature employee = answers.get(9).mSignatures.get(0);
        employee.mServiceKey = "KEY://sig-11";
        employee.mUpdatedAt = at;
        employee.mSync = false;
        answers.get(9).mSignatures.get(1).mSync = false; // not uploaded yet: no key, not sent
        db().updateActivities(answers);
        // The photo is stored twice, once with a key and once with an empty key; only the keyed
        // copy is sent.
        Photo photo = new Photo();
        photo.mWosId = 1001;
        photo.mItemId = 3001;
        photo.mTaskId = 501;
        photo.mActivityId = 5018;
        photo.mTitle = "Painel";
        photo.mLocalPath = "/x.jpg";
        photo.mServiceKey = "KEY://foto-1";
        photo.mUpdatedAt = at;
        db().createPhoto(photo);
        photo.mServiceKey = "";
        db().createPhoto(photo);
        Location here = new Location("test");
        here.setLatitude(-23.5);
        here.setLongitude(-46.6);
        // The static location is set directly, so every entry carries this position.
        UpdateLocationManager.mCurrentLocation = here;

        JSONArray sent = new JSONObject(new MessageSerialize(RuntimeEnvironment.getApplication()).collectToJson(1001)).getJSONArray("collect");
        // Six entries: one whose observation this test does not set, the text answer, the
        // observation, the two keyed signatures and the keyed photo; the synced numeric answer and
        // the signature without a key are left out.
        assertEquals(6, sent.length());
        assertEquals("Procurar o zelador Sr. Antônio na portaria.", sent.getJSONObject(0).getString("obs"));
        // The whole entry is compared as text, so key order matters and latitude and longitude are
        // sent as strings.
        assertEquals("{\"item_id\":3001,\"task_id\":501,\"activity_id\":5011,\"value\":\"Sr. Antônio\","
                + "\"collect_at\":\"2026-03-04T10:20:30\",\"position\":{\"latitude\":\"-23.5\",\"longitude\":\"-46.6\"}}",
                sent.getJSONObject(1).toString());
        assertEquals("Ruído leve", sent.getJSONObject(2).getString("obs"));
        // An entry for an observation alone carries no value key.
        assertFalse(sent.getJSONObject(2).has("value"));
        JSONObject clientEntry = sent.getJSONObject(3);
        assertEquals(5019, clientEntry.getLong("activity_id"));
        assertEquals("sig-client", clientEntry.getString("photo_key"));
        assertEquals("Luciana Prado", clientEntry.getString("obs"));
        // The client's entry has no signature_user_id, while an employee's carries the user id and
        // that user's name as obs.
        assertFalse(clientEntry.has("signature_user_id"));
        JSONObject employeeEntry = sent.getJSONObject(4);
        assertEquals(5020, employeeEntry.getLong("activity_id"));
        assertEquals(11, employeeEntry.getLong("signature_user_id"));
        assertEquals("sig-11", employeeEntry.getString("photo_key"));
        assertEquals("tecnico", employeeEntry.getString("obs"));
        assertEquals("2026-03-04T10:20:30", employeeEntry.getString("collect_at"));
        JSONObject photoEntry = sent.getJSONObject(5);
        assertEquals(5018, photoEntry.getLong("activity_id"));
        assertEquals("foto-1", photoEntry.getString("photo_key"));
        assertEquals("Painel", photoEntry.getString("obs"));
        // saving the checklist again keeps the signature's time
        db().updateActivities(db().getActivities(1001, 3001, 501, 0, 0));
        sent = new JSONObject(new MessageSerialize(RuntimeEnvironment.getApplication()).collectToJson(1001)).getJSONArray("collect");
        assertEquals("2026-03-04T10:20:30", sent.getJSONObject(4).getString("collect_at"));

        // a service task's answer names its service and sequence, and no item
        List<Activity> service = db().getActivities(1003, 0, 502, 302, 1);
        service.get(1).mValue = "120";
        service.get(1).mSync = false;
        db().updateActivities(service);
        sent = new JSONObject(new MessageSerialize(RuntimeEnvironment.getApplication()).collectToJson(1003)).getJSONArray("collect");
        // The service answer is taken from the end of the array.
        JSONObject serviceEntry = sent.getJSONObject(sent.length() - 1);
        assertEquals(302, serviceEntry.getLong("service_id"));
        assertEquals(1, serviceEntry.getLong("task_sequence"));
        assertEquals("120", serviceEntry.getString("value"));
        // A service answer names its service and sequence and carries no item_id.
        assertFalse(serviceEntry.has("item_id"));
    }

    @Test
    public void anEmptyPhotoIsRefusedAndAGalleryPhotoIsKept() throws Exception {
        // Both permissions are granted so neither the camera nor the gallery choice stops at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(1001, 3001, 501, false);
        page(7);
        checklist.findViewById(R.id.cameraActivityFloatButton).performClick();
        shadowOf(dialog()).clickOnItem(1);
        // the camera app answers OK but wrote nothing into the file
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
        // A zero-length file is refused with an error dialog and no photo row is stored.
        assertEquals("Ocorreu um problema ao salvar a foto. Por favor, Tente novamente.", message(dialog()));
        assertEquals(0, photos().size());

        checklist.findViewById(R.id.cameraActivityFloatButton).performClick();
        shadowOf(dialog()).clickOnItem(0); // "Selecionar foto da galeria"
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "galeria.jpg");
        writeJpeg(picked);
        // The gallery result points at a file uri in the cache dir, where the test wrote a real
        // JPEG.
        shadow.receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AlertDialog caption = dialog();
        ((EditText) caption.findViewById(R.id.pictureEditText)).setText("Da galeria");
        ok(caption);
        TestSupport.waitFor(() -> photos().size() == 1);
        Photo kept = photos().get(0);
        assertEquals("Da galeria", kept.mTitle);
        // The stored file has as many bytes as the picked one.
        assertEquals(picked.length(), new File(kept.mLocalPath).length());
    }

    @Test
    public void anEmptySignatureIsRefused() throws Exception {
        open(1001, 3001, 501, false);
        click(rows(page(9)), 0);
        // Without strokes, sign presses OK and returns at once, because the screen stays open with
        // an error.
        SignatureActivity signature = sign(false);
        assertEquals("Assinatura não reconhecida.", message(dialog()));
        assertFalse(signature.isFinishing());

        // strokes wiped with the eraser do not count either
        draw(signature.findViewById(R.id.signView));
        // After erasing, OK is pressed through the menu action rather than the button, and it is
        // refused the same way.
        signature.findViewById(R.id.eraseFloatingActionButton).performClick();
        signature.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        assertEquals("Assinatura não reconhecida.", message(dialog()));
        assertFalse(signature.isFinishing());
    }
}
