/*
 * Drives ItemActivity through Robolectric as a work order, an item, a sub-item and a service,
 * opening it with the same intent extras its callers put, then checks tabs, row clicks, started
 * intents, DBAdapter rows and what BackendStandIn recorded. Every test starts from setUp, which
 * keeps a synced WOSListActivity whose refresh menu item is the sync path that sync() drives.
 * Screens are reached by clicking real list rows, so openItem climbs the item's root chain before
 * clicking. Answers, signatures, sequences and photos are written the way the app's own screens
 * store them, so later checkouts and syncs work on the same rows the UI would produce.
 */
package com.alnozo.confirm821.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.TestSupport;
import com.alnozo.confirm821.barcode.BarcodeCaptureActivity;
import com.alnozo.confirm821.dao.DeviceLog;
import com.alnozo.confirm821.dao.DeviceLogType;
import com.alnozo.confirm821.dao.Option;
import com.alnozo.confirm821.dao.Signature;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.dao.WOSStatus;
import com.alnozo.confirm821.db.DBAdapter;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.fragment.PlaceHolderFragmentServiceList;
import com.alnozo.confirm821.fragment.PlaceholderFragmentICheckList;
import com.alnozo.confirm821.fragment.PlaceholderFragmentInfoItem;
import com.alnozo.confirm821.fragment.PlaceholderFragmentInfoWOS;
import com.alnozo.confirm821.fragment.PlaceholderFragmentItemList;
import com.alnozo.confirm821.fragment.PlaceholderFragmentPhotoList;
import com.alnozo.confirm821.message.MessageParser;
import com.alnozo.confirm821.workertask.ItemBitmapWorkerTask;
import com.alnozo.confirm821.workertask.PhotosBitmapWorkerTask;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import com.alnozo.confirm821.AppTestRunner;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendStandIn;

/**
 * The item screen (ItemActivity and its tabs) opened as WOSDetailActivity and its own lists open
 * it, against the backend stand-in.
 */
@RunWith(AppTestRunner.class)
public class ItemActivityTest {

    /**
     * List activity kept for the whole test: sync() clicks its refresh item and isSyncing reads
     * its private flag, so it has to exist before any sync.
     */
    private WOSListActivity mList;
    /**
     * Used both to seed state (answers, logs, deleted sequences) and to check what the screens
     * stored.
     */
    private DBAdapter mDb;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // The reset runs before syncedList so that the list's first sync works from that reset
        // state; mApp and mDb are only taken afterwards.
        TestSupport.freshStart();
        mList = TestSupport.syncedList();
        mApp = RuntimeEnvironment.getApplication();
        mDb = DBManager.getInstance().getTasksDbAdapter(mApp);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void workOrderScreenShowsItsTabsAndOpensItsRows() throws Exception {
        // Opened with the extras WOSDetailActivity puts, through workOrderIntent.
        ItemActivity screen = openWorkOrder(1003);

        // tabTitles joins the tab texts with commas, so the order of the four tabs is part of the
        // check.
        assertEquals("Itens,Checklists,Levantamentos,INFO", tabTitles(screen));
        // tabIcon gives the resource id the tab icon was created from, or 0 when the tab has no
        // icon.
        assertEquals(R.drawable.ic_complete_status, tabIcon(screen, 0));
        assertEquals(R.drawable.ic_alert, tabIcon(screen, 1));

        // INFO: client, contact with its call button, dates and the map.
        View info = selectTab(screen, "INFO", PlaceholderFragmentInfoWOS.class).getView();
        assertEquals("Hospital Santa Clara", text(info, R.id.clientNameTextView));
        assertEquals("Eng. Luciana Prado", text(info, R.id.clientContactNameTextView));
        assertEquals("4-Urgente", text(info, R.id.priorityDescriptionTextView));
        // This contact has only one phone, so the second call button stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.buttonCallPhone2).getVisibility());
        // Granted before the click, so the click starts ACTION_CALL instead of asking for the
        // permission.
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE);
        info.findViewById(R.id.buttonCallPhone1).performClick();
        // getNextStartedActivity removes the intent it returns, so the map intent read just after
        // is the next one in line.
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(11) 5080-1200", call.getData().toString());
        info.findViewById(R.id.showMapButton).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        // The URI is passed as the message so a wrong prefix shows the whole value.
        assertTrue(map.getData().toString(), map.getData().toString().startsWith("geo:-23.5843,-46.639?q="));

        // Itens: each sub-item opens its own item screen.
        ListView items = selectTab(screen, "Itens", PlaceholderFragmentItemList.class).getView().findViewById(R.id.itemListView);
        clickRow(items, 0);
        // nextStarted also checks that the started component is ItemActivity.
        Intent item = nextStarted(screen, ItemActivity.class);
        // The default of 0 makes a missing ITEM_ID extra fail the check.
        assertEquals(3005L, item.getLongExtra("com.alnozo.confirm821.ITEM_ID", 0));
        assertEquals("Quadro elétrico da UTI", item.getStringExtra("com.alnozo.confirm821.ITEM_NAME"));

        // Checklists: a task opens the checklist screen.
        ListView checklists = selectTab(screen, "Checklists", PlaceholderFragmentICheckList.class).getView().findViewById(R.id.checlListView);
        clickRow(checklists, 0);
        Intent task = nextStarted(screen, ActicityListActivity.class);
        assertEquals(503L, task.getLongExtra("com.alnozo.confirm821.TASK_ID", 0));

        // Levantamentos: a service opens its own screen.
        ListView services = selectTab(screen, "Levantamentos", PlaceHolderFragmentServiceList.class).getView().findViewById(R.id.serviceListView);
        clickRow(services, 0);
        Intent service = nextStarted(screen, ItemActivity.class);
        // A service opens the same ItemActivity class, told apart by SERVICE_ID and the IS_SERVICE
        // flag.
        assertEquals(302L, service.getLongExtra("com.alnozo.confirm821.SERVICE_ID", 0));
        assertTrue(service.getBooleanExtra("com.alnozo.confirm821.IS_SERVICE", false));

        // The item screen: its checklists, photos and info with the item's properties.
        ItemActivity itemScreen = Robolectric.buildActivity(ItemActivity.class, item).setup().get();
        assertEquals("Checklists,Fotos,INFO", tabTitles(itemScreen));
        View itemInfo = selectTab(itemScreen, "INFO", PlaceholderFragmentInfoItem.class).getView();
        assertEquals("Quadro elétrico da UTI", text(itemInfo, R.id.nameTextView));
        // texts collects every TextView under the info view, so the property is found wherever the
        // layout puts it.
        assertTrue(texts(itemInfo).contains("220/380 V"));
        // Its picture is downloaded by its key and kept.
        ImageView picture = itemInfo.findViewById(R.id.itemImageView);
        // Until the download ends the view holds the AsyncDrawable placeholder; only after that is
        // the bitmap's width checked.
        TestSupport.waitFor(() -> !(picture.getDrawable() instanceof ItemBitmapWorkerTask.AsyncDrawable));
        assertTrue(((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() > 0);
        // The item row's local_path must point to a non-empty file, showing the picture was stored
        // as well as shown.
        Cursor stored = mDb.fetchItem(1003, 3005);
        assertTrue(new File(stored.getString(stored.getColumnIndex("local_path"))).length() > 0);
    }

    @Test
    public void anItemThumbnailOpensItsOwnPicture() throws Exception {
        // 1001 lists two items with pictures: the first visit downloads them, the next shows them.
        ListView items = selectTab(openWorkOrder(1001), "Itens", PlaceholderFragmentItemList.class).getView().findViewById(R.id.itemListView);
        // Binding each row with rowView is what starts the thumbnail downloads of items 3001 and
        // 3003.
        rowView(items, 0);
        rowView(items, 1);
        // picture() reads each item's stored local_path, so the wait ends once both downloads have
        // been saved.
        TestSupport.waitFor(() -> !picture(3001).isEmpty() && !picture(3003).isEmpty());
        // A second screen binds rows from stored paths rather than from downloads.
        ItemActivity screen = openWorkOrder(1001);
        items = selectTab(screen, "Itens", PlaceholderFragmentItemList.class).getView().findViewById(R.id.itemListView);
        View first = rowView(items, 0);
        rowView(items, 1);
        // Cleared so that the only intent left is the one the thumbnail click starts.
        shadowOf(screen).clearNextStartedActivities();
        first.findViewById(R.id.itemThumbnailImageView).performClick();
        // Comparing with item 3001's own path shows that the first row opens its own picture and
        // not the second row's.
        assertEquals(picture(3001), nextStarted(screen, ImageWebViewActivity.class).getStringExtra("com.alnozo.confirm821.LOCAL_PATH"));
    }

    @Test
    public void photosAreTakenShownOpenedAndUploadedBySync() throws Exception {
        ItemActivity screen = openItem(1003, 3005);
        // Drops anything the new screen started on opening, so the camera checks see only the
        // button's intents.
        shadowOf(screen).clearNextStartedActivities();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cameraFloatButton).getVisibility());

        // Without the permission the camera button asks for it first.
        screen.findViewById(R.id.cameraFloatButton).performClick();
        // The first click without CAMERA asks for it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        // The null shows the click started exactly one activity for result.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);

        // Each photo gets its own title and colour; takePhoto waits until its title is stored
        // once.
        takePhoto(screen, "Barramento", Color.RED);
        takePhoto(screen, "Disjuntor", Color.BLUE);

        GridView grid = selectTab(screen, "Fotos", PlaceholderFragmentPhotoList.class).getView().findViewById(R.id.photosGridView);
        // Both counts are needed: the adapter can already have two rows while cells still hold
        // placeholders.
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 2 && shownBitmaps(grid) == 2);
        // Cell order follows the order the photos were taken.
        assertEquals("Barramento,Disjuntor", cellTitles(grid));

        // A photo opens full size.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent full = nextStarted(screen, ImageWebViewActivity.class);
        ImageWebViewActivity viewer = Robolectric.buildActivity(ImageWebViewActivity.class, full).setup().get();
        assertEquals("Disjuntor", viewer.getTitle().toString());
        assertEquals("file://" + full.getStringExtra("com.alnozo.confirm821.LOCAL_PATH"),
                shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());

        // The list's sync uploads both and sends them as collected photos of the item.
        sync();
        List<String> keys = new ArrayList<>();
        for (JSONObject c : BackendStandIn.collects(1003)) {
            // activity_id 0 keeps photos of the item itself apart from photos answered inside a
            // checklist; each kept key must resolve to an uploaded photo.
            if (c.optLong("item_id") == 3005 && c.optLong("activity_id") == 0 && c.has("photo_key")) {
                keys.add(c.getString("photo_key"));
                assertNotNull(BackendStandIn.photo(c.getString("photo_key")));
            }
        }
        assertEquals(2, keys.size());

        // After the sync the photos are known by their keys only: the grid downloads them, also
        // when the backend compresses what it sends.
        BackendStandIn.gzipAnswers();
        ItemActivity again = openItem(1003, 3005);
        GridView grid2 = selectTab(again, "Fotos", PlaceholderFragmentPhotoList.class).getView().findViewById(R.id.photosGridView);
        TestSupport.waitFor(() -> grid2.getAdapter().getCount() == 2 && shownBitmaps(grid2) == 2);
        // Each of the item's photo rows must now hold a key with the work order prefix and a local
        // file that was downloaded again.
        Cursor photos = mDb.fetchPhotos(1003, 3005, 0, 0, 0, 0);
        do {
            assertTrue(photos.getString(photos.getColumnIndex("service_key")).startsWith("KEY://wos1003-"));
            assertTrue(new File(photos.getString(photos.getColumnIndex("local_path"))).length() > 0);
        } while (photos.moveToNext());

        // A photo task given no path leaves its cell empty.
        ImageView none = new ImageView(mApp);
        // A null path is passed on purpose; after draining the tasks the view must still have no
        // drawable.
        new PhotosBitmapWorkerTask(mApp, none, 150, 150, 1003, 3005, 0, 0, 0, 0).execute((String) null);
        TestSupport.drainTasks();
        assertNull(none.getDrawable());
    }

    @Test
    public void serviceSequencesAreAddedAndDeleted() throws Exception {
        // Reached through the work order's Levantamentos tab; a service has only the Checklists
        // tab.
        ItemActivity screen = openService(1003, 302);
        assertEquals("Checklists", tabTitles(screen));
        View fab = screen.findViewById(R.id.addChecklistFloatButton);
        assertEquals(View.VISIBLE, fab.getVisibility());
        ListView list = selectTab(screen, "Checklists", PlaceholderFragmentICheckList.class).getView().findViewById(R.id.checlListView);
        // The service starts with the single sequence it received.
        assertEquals(1, list.getAdapter().getCount());

        fab.performClick();
        // The add button inserts a sequence asynchronously; the wait ends when the list shows it.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // The new sequence is numbered 2 and gets the four activities of checklist 502.
        assertEquals(2, mDb.getLastTaskSequence(1003, 302));
        assertEquals(4, mDb.getActivities(1003, 0, 502, 302, 2).size());

        // Another service of the work order on the same checklist has its own sequence 1.
        mDb.createTasks(Collections.singletonList(new MessageParser(mApp).parseTaskJson(1003, 502, 399, 1, mDb.getTaskJson(1003, 502).mJson)));

        // A long click shows the delete button of the first sequence (the one the backend has).
        View row = rowView(list, 0);
        // The listener is called directly with the view built for row 0, so the delete button is
        // looked up in that same view.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        View delete = row.findViewById(R.id.deleteImageItem);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Binding another row between the long click and the delete checks that the delete button
        // still acts on row 0.
        rowView(list, 1);
        delete.performClick();
        // A scroll before the list's refresh arrives binds rows from the same cursor.
        rowView(list, 1);
        // After the refresh one row remains: sequence 1 of 302 has no activities, its sequence 2
        // keeps four, and service 399's sequence 1 is untouched.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, mDb.getActivities(1003, 0, 502, 302, 1).size());
        assertEquals(4, mDb.getActivities(1003, 0, 502, 302, 2).size());
        assertEquals(1, mDb.getLastTaskSequence(1003, 399));
        assertEquals(4, mDb.getActivities(1003, 0, 502, 399, 1).size());

        // The sync must send no collected value for the deleted sequence.
        sync();
        for (JSONObject c : BackendStandIn.collects(1003)) {
            assertFalse(c.toString(), c.optLong("service_id") == 302 && c.optLong("task_sequence") == 1);
        }
    }

    @Test
    public void barcodeOpensTheScannedItemOfThisWorkOrder() throws Exception {
        ItemActivity screen = openWorkOrder(1003);
        View barcodeButton = screen.findViewById(R.id.barcodeFloatButton);
        // The barcode button is shown on a work order screen.
        assertEquals(View.VISIBLE, barcodeButton.getVisibility());

        barcodeButton.performClick();
        // The scanner is started for a result with request code 9001.
        Intent scan = nextStartedForResult(screen, BarcodeCaptureActivity.class, 9001);
        // Cleared before the result arrives, so the next started intent can only come from
        // handling the scan.
        shadowOf(screen).clearNextStartedActivities();
        // barcode() wraps the scanned value in a Barcode under the "Barcode" extra, as the result
        // is read back.
        shadowOf(screen).receiveResult(scan, CommonStatusCodes.SUCCESS, barcode("ITEM-2001"));
        // The item is looked up after the result arrives, so the test waits until something has
        // been started.
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent item = nextStarted(screen, ItemActivity.class);
        // Code ITEM-2001 resolves to item 3005 of this work order.
        assertEquals(3005L, item.getLongExtra("com.alnozo.confirm821.ITEM_ID", 0));
        assertEquals("Quadro elétrico da UTI", item.getStringExtra("com.alnozo.confirm821.ITEM_NAME"));

        // An item of another work order is unknown here.
        barcodeButton.performClick();
        scan = nextStartedForResult(screen, BarcodeCaptureActivity.class, 9001);
        shadowOf(screen).clearNextStartedActivities();
        // ITEM-1001 is not an item of work order 1003, so only the toast appears.
        shadowOf(screen).receiveResult(scan, CommonStatusCodes.SUCCESS, barcode("ITEM-1001"));
        TestSupport.waitFor(() -> "Item não encontrado".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing may be started for an unknown item.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void checkOutIsRefusedUntilMandatoryChecklistsAreDoneThenCompletesTheWorkOrder() throws Exception {
        // Checked in offline at the detail screen: the check-in waits in the queue.
        checkInOffline(1001);
        ItemActivity screen = openWorkOrder(1001);
        View checkout = screen.findViewById(R.id.checkoutFloatButton);
        // The check-out is not offered, and its action refuses.
        assertEquals(View.GONE, checkout.getVisibility());
        // Clicking the hidden button still runs its action, which must refuse.
        checkout.performClick();
        // Idling the main looper lets the refusal dialog be shown before the decor view's texts
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(texts(screen.getWindow().getDecorView()).contains(
                "Não é possível fazer o CHECKOUT, existem Checklists OBRIGATÓRIOS incompletos"));

        // The checklists are answered (as the checklist screen stores them), the mandatory
        // service with a sequence added on its screen.
        addSequence(1001, 301);
        completeMandatoryTasks(1001);
        // Reopened so the screen recomputes whether check-out is offered.
        screen = openWorkOrder(1001);
        checkout = screen.findViewById(R.id.checkoutFloatButton);
        assertEquals(View.VISIBLE, checkout.getVisibility());
        checkout.performClick();
        AlertDialog obs = ShadowAlertDialog.getLatestAlertDialog();
        // The observation dialog starts with the text the work order already holds.
        assertEquals("Procurar o zelador Sr. Antônio na portaria.", ((EditText) obs.findViewById(R.id.pictureEditText)).getText().toString());
        ((EditText) obs.findViewById(R.id.pictureEditText)).setText("Chiller revisado");
        obs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ItemActivity done = screen;
        // The screen finishes once the check-out has been handled.
        TestSupport.waitFor(done::isFinishing);

        WOS wos = mDb.getWOSById(1001);
        assertEquals(WOSStatus.COMPLETE, wos.mStatus);
        // mSync true means the check-out reached the backend online.
        assertTrue(wos.mSync);
        JSONObject served = BackendStandIn.workOrder(1001);
        assertEquals(WOSStatus.COMPLETE, served.getString("status"));
        List<String> logs = new ArrayList<>();
        for (JSONObject log : BackendStandIn.deviceLogs()) {
            if (log.getLong("wos_id") == 1001) {
                logs.add(log.getString("type"));
            }
        }
        // The backend gets the queued check-in before the check-out, in that order.
        assertEquals("[" + DeviceLogType.CHECKIN + ", " + DeviceLogType.CHECKOUT + "]", logs.toString());
        String collected = BackendStandIn.collects(1001).toString();
        assertTrue(collected, collected.contains("\"obs\":\"Chiller revisado\""));
        // The answers written by completeMandatoryTasks reach the backend as collected values.
        assertTrue(collected, collected.contains("\"activity_id\":5011,\"value\":\"resposta\""));
        int signatures = 0;
        for (JSONObject c : BackendStandIn.collects(1001)) {
            // Counts signature collects of activity 5033 whose photo key resolves to an uploaded
            // photo; exactly one is expected.
            if (c.optLong("activity_id") == 5033 && BackendStandIn.photo(c.optString("photo_key")) != null) {
                signatures++;
            }
        }
        assertEquals(collected, 1, signatures);

        // The list's next sync shows it complete with the collected values.
        sync();
        assertEquals(WOSStatus.COMPLETE, mDb.getWOSById(1001).mStatus);
        assertEquals("resposta", mDb.getActivities(1001, 3001, 501, 0, 0).get(0).mValue);
    }

    @Test
    public void readOnlyModeShowsTheDataWithoutCheckOutOrEditing() throws Exception {
        // Answered first, so that the hidden check-out can only come from read-only mode.
        completeMandatoryTasks(1003);
        Intent i = workOrderIntent(1003);
        i.putExtra("com.alnozo.confirm821.READONLYMODE", true);
        ItemActivity screen = Robolectric.buildActivity(ItemActivity.class, i).setup().get();
        assertEquals("Itens,Checklists,Levantamentos,INFO", tabTitles(screen));
        // The action bar subtitle ends with the read-only mark.
        assertTrue(screen.getSupportActionBar().getSubtitle().toString().endsWith("(Somente Leitura)"));
        assertEquals(View.GONE, screen.findViewById(R.id.checkoutFloatButton).getVisibility());

        // Items, checklists and services open read-only too.
        clickRow((ListView) selectTab(screen, "Itens", PlaceholderFragmentItemList.class).getView().findViewById(R.id.itemListView), 0);
        Intent item = nextStarted(screen, ItemActivity.class);
        // READONLYMODE is passed on to each screen the rows open.
        assertTrue(item.getBooleanExtra("com.alnozo.confirm821.READONLYMODE", false));
        ItemActivity itemScreen = Robolectric.buildActivity(ItemActivity.class, item).setup().get();
        assertEquals(View.GONE, itemScreen.findViewById(R.id.cameraFloatButton).getVisibility());
        assertEquals(View.GONE, itemScreen.findViewById(R.id.checkoutFloatButton).getVisibility());

        clickRow((ListView) selectTab(screen, "Checklists", PlaceholderFragmentICheckList.class).getView().findViewById(R.id.checlListView), 0);
        assertTrue(nextStarted(screen, ActicityListActivity.class).getBooleanExtra("com.alnozo.confirm821.READONLYMODE", false));

        clickRow((ListView) selectTab(screen, "Levantamentos", PlaceHolderFragmentServiceList.class).getView().findViewById(R.id.serviceListView), 0);
        Intent service = nextStarted(screen, ItemActivity.class);
        ItemActivity serviceScreen = Robolectric.buildActivity(ItemActivity.class, service).setup().get();
        assertEquals(View.GONE, serviceScreen.findViewById(R.id.addChecklistFloatButton).getVisibility());
        ListView sequences = selectTab(serviceScreen, "Checklists", PlaceholderFragmentICheckList.class).getView().findViewById(R.id.checlListView);
        // No long click listener, so read-only sequences cannot be deleted.
        assertNull(sequences.getOnItemLongClickListener());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void tabsOfAWorkOrderAnItemASubItemAndAService() throws Exception {
        // A work order has four tabs; root item 3001 gains Fotos; sub-item 3002 has no Itens tab.
        assertEquals("Itens,Checklists,Levantamentos,INFO", tabTitles(openWorkOrder(1001)));
        assertEquals("Itens,Checklists,Fotos,INFO", tabTitles(openItem(1001, 3001)));
        assertEquals("Checklists,Fotos,INFO", tabTitles(openItem(1001, 3002)));
        ItemActivity service = openService(1001, 301);
        assertEquals("Checklists", tabTitles(service));
        // Neither camera nor barcode is offered on a service.
        assertEquals(View.GONE, service.findViewById(R.id.cameraFloatButton).getVisibility());
        assertEquals(View.GONE, service.findViewById(R.id.barcodeFloatButton).getVisibility());
    }

    @Test
    public void itemAndTaskCompletion() throws Exception {
        // 1001: mandatory 501 on the chiller (with the optional 504 on its pump), 505 on the
        // panel, 503 on the work order, mandatory service 301.
        assertFalse(mDb.getTasksCompleted(1001, 3001, 0));
        // 3002 has no incomplete mandatory checklist of its own.
        assertTrue(mDb.getTasksCompleted(1001, 3002, 0));
        assertFalse(mDb.getItemIsCompleted(1001, 3001));
        assertTrue(mDb.getItemIsCompleted(1001, 3002));
        assertFalse(mDb.getItemIsCompleted(1001, 0));
        assertEquals(1, mDb.getCountMandatoryTasksIncomplete(1001, 3001, 1));
        assertEquals(0, mDb.getCountMandatoryTasksIncomplete(1001, 3002, 1));
        // The same item gives 0 or 1 depending on the third argument, so that argument is part of
        // what is checked.
        assertEquals(1, mDb.getCountMandatoryTasksIncomplete(1001, 3002, 0));

        answerMandatory(1001, 3001, 501, 0, 0);
        assertTrue(mDb.getTasksCompleted(1001, 3001, 0));
        assertTrue(mDb.getItemIsCompleted(1001, 3001));
        // Answering 501 completes the chiller, while the work order level, item 0, stays
        // incomplete.
        assertFalse(mDb.getItemIsCompleted(1001, 0));
        completeMandatoryTasks(1001);
        // Every task answered, yet the work order stays incomplete, because mandatory service 301
        // still has no sequence.
        assertFalse(mDb.getItemIsCompleted(1001, 0));
        addSequence(1001, 301);
        // The added sequence brings unanswered activities, so service 301 counts as incomplete
        // again.
        assertFalse(mDb.getTasksCompleted(1001, 0, 301));
        completeMandatoryTasks(1001);
        // Once that sequence is answered, service 301 and then the work order count as complete.
        assertTrue(mDb.getTasksCompleted(1001, 0, 301));
        assertTrue(mDb.getItemIsCompleted(1001, 0));
    }

    @Test
    public void checkOutOfflineIsQueuedForTheNextSync() throws Exception {
        completeMandatoryTasks(1003);
        ItemActivity screen = openWorkOrder(1003);
        // offline() returns the network that online() later needs to restore.
        android.net.NetworkInfo network = TestSupport.offline();

        screen.findViewById(R.id.checkoutFloatButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(screen::isFinishing);

        WOS wos = mDb.getWOSById(1003);
        assertEquals(WOSStatus.COMPLETE, wos.mStatus);
        // The status changes locally while mSync stays false.
        assertFalse(wos.mSync);
        Cursor queued = mDb.fetchAllDeviceLogByWosIdAndType(1003, DeviceLogType.CHECKOUT);
        // The check-out is kept as exactly one CHECKOUT device log until it can be sent.
        assertEquals(1, queued.getCount());
        // The backend still has the order as EXECUTING.
        assertEquals(WOSStatus.EXECUTING, BackendStandIn.workOrder(1003).getString("status"));

        // Back online, the list's sync sends the queued check-out.
        TestSupport.online(network);
        sync();
        assertEquals(WOSStatus.COMPLETE, BackendStandIn.workOrder(1003).getString("status"));
    }

    @Test
    public void aSequenceDeletionThatFailsAtCheckOutIsSentByTheNextSync() throws Exception {
        // The first sequence of service 302 is deleted as its delete button does, a second one answered.
        addSequence(1003, 302);
        // These two calls are what the delete button stores: a record of the deleted sequence,
        // then removal of its rows.
        mDb.createDeletedTaskService(1003, 302, 1);
        mDb.deleteServiceTaskBySequence(1003, 502, 1, 302);
        completeMandatoryTasks(1003);
        ItemActivity screen = openWorkOrder(1003);
        // The deletion request for service 302 sequence 1 answers 500 during check-out.
        BackendStandIn.answerHtml("/service/302/1", 500);

        screen.findViewById(R.id.checkoutFloatButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(screen::isFinishing);
        // The failed deletion keeps its record, so a later sync can send it.
        assertEquals(1, mDb.fetchAllDeletedTaskService().getCount());

        // Called with null and 0 before the sync, so the deletion request gets through this time.
        BackendStandIn.answerHtml(null, 0);
        sync();
        for (JSONObject c : BackendStandIn.collects(1003)) {
            assertFalse(c.toString(), c.optLong("service_id") == 302 && c.optLong("task_sequence") == 1);
        }
    }

    // ------------------------------------------------------------------ helpers

    private Intent workOrderIntent(long wosId) {
        // As WOSDetailActivity opens it after check-in / "continue".
        WOS wos = mDb.getWOSById(wosId);
        Intent i = new Intent(mApp, ItemActivity.class);
        i.putExtra("com.alnozo.confirm821.WOS_ID", wosId);
        // Title is "#" plus the id, with " - " and the description added when there is one: 1003
        // with description "X" gives "#1003 - X".
        i.putExtra("com.alnozo.confirm821.ITEM_NAME", wos.mDescription.isEmpty() ? "#" + wosId : "#" + wosId + " - " + wos.mDescription);
        i.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", "");
        // Both ids are put as long 0, so getLongExtra reads them and the screen opens at work
        // order level.
        i.putExtra("com.alnozo.confirm821.ITEM_ID", 0L);
        i.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", 0L);
        return i;
    }

    private ItemActivity openWorkOrder(long wosId) {
        return Robolectric.buildActivity(ItemActivity.class, workOrderIntent(wosId)).setup().get();
    }

    /** Opens an item as its parent's Itens tab does. */
    private ItemActivity openItem(long wosId, long itemId) throws Exception {
        // A root id of 0 means the item sits directly under the work order; otherwise the parent
        // item is opened first. For 3002 under 3001 that is: work order, click 3001, then click
        // 3002 in 3001's Itens tab.
        long rootId = mDb.getItemRootFromItem(wosId, itemId);
        ItemActivity parent = rootId == 0 ? openWorkOrder(wosId) : openItem(wosId, rootId);
        return openRow(parent, "Itens", PlaceholderFragmentItemList.class, R.id.itemListView, "item_id", itemId);
    }

    /** Opens a service as the work order's Levantamentos tab does. */
    private ItemActivity openService(long wosId, long serviceId) {
        return openRow(openWorkOrder(wosId), "Levantamentos", PlaceHolderFragmentServiceList.class, R.id.serviceListView, "service_id", serviceId);
    }

    /** Clicks the row of the tab's list whose column holds the id, and opens the screen it starts. */
    private static ItemActivity openRow(ItemActivity parent, String tab, Class<? extends Fragment> type, int listId, String column, long id) {
        // Each adapter item is a Cursor placed on row p, so the id column is read straight from
        // it.
        ListView rows = selectTab(parent, tab, type).getView().findViewById(listId);
        for (int p = 0; p < rows.getAdapter().getCount(); p++) {
            Cursor c = (Cursor) rows.getAdapter().getItem(p);
            if (c.getLong(c.getColumnIndex(column)) == id) {
                clickRow(rows, p);
                // The started intent is used as is, so the child opens with the extras the click
                // put.
                return Robolectric.buildActivity(ItemActivity.class, nextStarted(parent, ItemActivity.class)).setup().get();
            }
        }
        // Fails when no row holds the id.
        throw new AssertionError("no " + column + " " + id);
    }

    private void addSequence(long wosId, long serviceId) {
        // Only clicks the add button; it does not wait for the new sequence to appear.
        openService(wosId, serviceId).findViewById(R.id.addChecklistFloatButton).performClick();
    }

    private static String tabTitles(ItemActivity screen) {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a tab without text into "null" rather than failing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return String.join(",", titles);
    }

    private static int tabIcon(ItemActivity screen, int position) {
        Drawable icon = ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(position).getIcon();
        // Returns 0 for a tab with no icon, which no drawable id equals.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    private static <T extends Fragment> T selectTab(ItemActivity screen, String title, Class<T> type) {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                // Each tab whose text matches is selected.
                tabs.getTabAt(i).select();
            }
        }
        // Idling lets the pager create and attach the selected page before the fragments are
        // searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // The user-visible hint skips instances of the same type that are not the page on
            // show.
            if (type.isInstance(f) && f.getUserVisibleHint()) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no tab " + title);
    }

    private static View rowView(ListView list, int position) {
        // A null convertView makes the adapter build and bind a new row on each call.
        return list.getAdapter().getView(position, null, list);
    }

    private static void clickRow(ListView list, int position) {
        // The row's id comes from the adapter, as a real click would pass it.
        list.performItemClick(rowView(list, position), position, list.getAdapter().getItemId(position));
    }

    private static Intent nextStarted(Activity from, Class<?> target) {
        // The returned intent is consumed, so the next call sees the following one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Intent nextStartedForResult(Activity from, Class<?> target, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started", next);
        assertEquals(requestCode, next.requestCode);
        // A null target skips the class check, as takePhoto uses for the capture intent.
        if (target != null) {
            assertEquals(target.getName(), next.intent.getComponent().getClassName());
        }
        return next.intent;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> all = new ArrayList<>();
        // TextView subclasses such as EditText and buttons count as text; other non-group views
        // give nothing.
        if (view instanceof TextView) {
            all.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are walked depth-first, so the list keeps layout order.
                all.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }

    private static int shownBitmaps(GridView grid) {
        int shown = 0;
        // Only cells currently laid out as children are counted.
        for (int i = 0; i < grid.getChildCount(); i++) {
            Drawable d = ((ImageView) grid.getChildAt(i).findViewById(R.id.image)).getDrawable();
            // The placeholder is excluded even though it passes the BitmapDrawable check, so only
            // finished images count.
            if (d instanceof BitmapDrawable && !(d instanceof PhotosBitmapWorkerTask.AsyncDrawable)) {
                shown++;
            }
        }
        return shown;
    }

    private static String cellTitles(GridView grid) {
        List<String> titles = new ArrayList<>();
        // Titles follow the order of the laid-out cells.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(text(grid.getChildAt(i), R.id.text));
        }
        return String.join(",", titles);
    }

    /** The camera app's part: it writes a JPEG to the shared file and answers OK. */
    private void takePhoto(ItemActivity screen, String title, int color) throws Exception {
        screen.findViewById(R.id.cameraFloatButton).performClick();
        // No class check: the capture intent is identified by its action and request code 1.
        Intent capture = nextStartedForResult(screen, null, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The picture must be written to the content URI the screen gives; the screen reads it
        // from there.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // A 640x480 image of one colour, saved as JPEG at quality 90, keeps each photo easy to
        // tell apart.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(color);
        try (OutputStream out = mApp.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data, as the picture is already at the output URI.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);

        // The caption dialog appears after the result; its text becomes the photo's title.
        AlertDialog caption = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) caption.findViewById(R.id.pictureEditText)).setText(title);
        caption.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until exactly one photo of work order 1003 has the title, so takePhoto fits only
        // screens of 1003.
        TestSupport.waitFor(() -> countPhotos(screen, title) == 1);
    }

    private int countPhotos(ItemActivity screen, String title) {
        int n = 0;
        // Walks every photo of work order 1003 and counts those with the title, closing the cursor
        // afterwards.
        Cursor c = mDb.fetchPhotosByWosId(1003);
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            if (title.equals(c.getString(c.getColumnIndex("title")))) {
                n++;
            }
        }
        c.close();
        return n;
    }

    private String picture(long itemId) {
        // Reads the stored local_path of an item of work order 1001; the path is read from the
        // cursor without moving it first.
        Cursor c = mDb.fetchItem(1001, itemId);
        String path = c.getString(c.getColumnIndex("local_path"));
        c.close();
        return path;
    }

    private static Intent barcode(String value) {
        Barcode barcode = new Barcode();
        // Only displayValue is set, as that is the value the lookup uses.
        barcode.displayValue = value;
        return new Intent().putExtra("Barcode", barcode);
    }

    /** Refreshes the work-order list and waits for its sync chain to end. */
    private void sync() throws Exception {
        // Starts the list's sync chain through its refresh menu item.
        shadowOf(mList).clickMenuItem(R.id.action_refresh);
        // Waits until the list's syncing flag clears, then drains the remaining background tasks.
        TestSupport.waitFor(() -> !isSyncing());
        TestSupport.drainTasks();
    }

    private boolean isSyncing() {
        try {
            // The flag is private, so reflection reads it; a renamed field fails with an
            // AssertionError instead of a silent false.
            java.lang.reflect.Field f = WOSListActivity.class.getDeclaredField("_isSyncronizing");
            f.setAccessible(true);
            return f.getBoolean(mList);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What WOSDetailActivity's check-in stores when it cannot reach the backend. */
    private void checkInOffline(long wosId) {
        // Only the device log and the status change are stored, with no backend call, so the
        // check-in stays queued for the next sync or checkout.
        DeviceLog log = new DeviceLog();
        log.mWosId = wosId;
        log.mType = DeviceLogType.CHECKIN;
        log.mBattery = 80;
        log.mAppVersion = "2.0.1";
        log.mNetwork = "WIFI";
        mDb.createDeviceLog(log);
        mDb.updateWOSStatus(wosId, WOSStatus.EXECUTING);
    }

    /** Answers every mandatory checklist of the work order as the checklist screen saves them. */
    private void completeMandatoryTasks(long wosId) throws Exception {
        // Takes the four key columns of every task of the work order that is not complete; indices
        // 0 to 3 follow the order of that column list.
        Cursor tasks = mDb.mDb.query("task", new String[]{"item_id", "task_id", "service_id", "service_sequence"},
                "wos_id = ? AND is_complete = 0", new String[]{String.valueOf(wosId)}, null, null, null);
        List<long[]> keys = new ArrayList<>();
        for (boolean more = tasks.moveToFirst(); more; more = tasks.moveToNext()) {
            keys.add(new long[]{tasks.getLong(0), tasks.getLong(1), tasks.getLong(2), tasks.getLong(3)});
        }
        tasks.close();
        for (long[] k : keys) {
            // Each key is answered with its own item, task, service and sequence.
            answerMandatory(wosId, k[0], k[1], k[2], k[3]);
        }
    }

    private void answerMandatory(long wosId, long itemId, long taskId, long serviceId, long sequence) throws Exception {
        // Gets every activity of one task instance, keyed down to its service sequence.
        List<com.alnozo.confirm821.dao.Activity> activities = mDb.getActivities(wosId, itemId, taskId, serviceId, sequence);
        for (com.alnozo.confirm821.dao.Activity a : activities) {
            // All activities, mandatory or not, get a new timestamp and are marked unsynced, so
            // the next send includes them.
            a.mUpdatedAt = System.currentTimeMillis();
            a.mSync = false;
            if (!a.mMandatory) {
                continue;
            }
            if (!a.mOptions.isEmpty()) {
                // Picks the first option: an option with id 7 makes the value "7" and is marked
                // selected.
                Option first = a.mOptions.get(0);
                first.mIsSelected = true;
                a.mValue = String.valueOf(first.mId);
            } else if (!a.mSignatures.isEmpty()) {
                // Each signature gets its own new PNG file and timestamp.
                for (Signature s : a.mSignatures) {
                    s.mLocalPath = signatureFile();
                    s.mUpdatedAt = System.currentTimeMillis();
                }
            } else {
                // Plain fields get the fixed answer "resposta" that the checkout test looks for.
                a.mValue = "resposta";
            }
        }
        // Written back in one call, the way the checklist screen saves them.
        mDb.updateActivities(activities);
    }

    private String signatureFile() throws Exception {
        // A new file under the app's files dir, so every signature has a distinct path.
        File file = File.createTempFile("signature", ".png", mApp.getFilesDir());
        // A 200x100 black PNG at quality 100 is written, and its absolute path becomes the
        // signature's local path.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
