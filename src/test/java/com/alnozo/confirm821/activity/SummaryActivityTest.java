/*
 * Checks the work-order summary screen, which renders a work order as HTML in a WebView, and its
 * share action. setUp starts from a fresh app and a synced list, then keeps the application and
 * the tasks database adapter so tests can edit stored data directly. Tests reach SummaryActivity
 * in two ways: through the summary menu item of the checklist, detail or item screens
 * (summaryFrom), or directly with a work-order id (summary). They then read the HTML the WebView
 * last loaded and cut it into sections by label text to check values, escaping, nesting and
 * embedded Base64 PNG pictures. Sharing is checked both with the storage permission granted and
 * with it denied.
 */
package com.alnozo.confirm821.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.TestSupport;
import com.alnozo.confirm821.dao.Activity;
import com.alnozo.confirm821.db.DBAdapter;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.utils.PhotoUtils;

import org.junit.Before;
import org.junit.Test;
import com.alnozo.confirm821.AppTestRunner;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendStandIn;

@RunWith(AppTestRunner.class)
public class SummaryActivityTest {

    /**
     * Extra key that every screen here uses to pass the work-order id.
     */
    private static final String WOS_ID = "com.alnozo.confirm821.WOS_ID";
    /**
     * Captures the Base64 payload of a photo's img tag. The group stops at the closing quote.
     */
    private static final Pattern IMAGE = Pattern.compile("<img src=\"data:image/png;base64,([^\"]+)\"/>");
    /**
     * Signatures are embedded with a fixed height of 70 and width of 150, so they need their own
     * pattern; IMAGE does not match them.
     */
    private static final Pattern SIGNATURE = Pattern.compile("<img height=\"70\" width=\"150\" src=\"data:image/png;base64,([^\"]+)\"/>");

    private Application app;
    private DBAdapter db;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        // Loads the synced list so the database holds the orders, items, activities and answers
        // that the summaries read.
        TestSupport.syncedList();
        app = RuntimeEnvironment.getApplication();
        db = DBManager.getInstance().getTasksDbAdapter(app);
    }

    @Test
    public void summaryOfEachScreenShowsTheStoredAnswersPhotoAndSignature() throws Exception {
        // The stored photo and signature get their local file as the worker tasks give it after a download.
        db.updatePhoto(1003, 3005, 505, 0, 0, 5053, downloaded("foto-1003-quadro"), "KEY://foto-1003-quadro");
        // Both rows get a path written by downloaded, so the summary reads real picture files from
        // disk. assertPicture later decodes them back out of the HTML.
        db.updateSignature(1004, 0, 0, 503, 0, 0, 5033, 0, downloaded("assinatura-1004"), "KEY://assinatura-1004");

        // Checklist screen, with the extras its list fragment puts.
        Intent checklist = new Intent(app, ActicityListActivity.class)
                .putExtra(WOS_ID, 1003L)
                .putExtra("com.alnozo.confirm821.ITEM_ID", 3005L)
                .putExtra("com.alnozo.confirm821.TASK_ID", 505L)
                .putExtra("com.alnozo.confirm821.TASK_NAME", "Inspeção do quadro elétrico")
                .putExtra("com.alnozo.confirm821.ITEM_NAME", "Quadro elétrico da UTI")
                .putExtra("com.alnozo.confirm821.SERVICE_ID", 0L)
                .putExtra("com.alnozo.confirm821.TASK_SEQUENCE", 0L)
                .putExtra("com.alnozo.confirm821.READONLYMODE", false);
        // The checklist screen is fully set up so that its menu exists. summaryFrom then clicks
        // the summary item and starts SummaryActivity from the intent that click produced.
        String html = shownHtml(summaryFrom(Robolectric.buildActivity(ActicityListActivity.class, checklist).setup().get()));
        assertTrue(html.contains("<title>#1003 - Correção de aquecimento no quadro da UTI</title>"));
        assertTrue(html.contains("<div class=\"value\">Hospital Santa Clara</div>"));
        assertTrue(html.contains("<div class=\"value\">4-Urgente</div>"));
        assertTrue(html.contains("<div class=\"value\">381 V</div>"));
        // Only the selected options are listed.
        String inspected = section(html, "Itens inspecionados", "Foto do quadro aberto");
        assertTrue(inspected.contains(">Disjuntores<") && inspected.contains(">Aterramento<"));
        assertFalse(inspected.contains("Barramentos"));
        String photo = section(html, "Foto do quadro aberto", "Código do quadro");
        assertTrue(photo.contains("<div class=\"obs\">Barramento com oxidação</div>"));
        // The photo is checked by decoding it, not by text, because only a decodable bitmap shows
        // that the stored file was embedded.
        assertPicture(IMAGE, photo);

        // Detail screen: the signatures of the completed order.
        String detail = shownHtml(summaryFrom(Robolectric.buildActivity(WOSDetailActivity.class,
                new Intent(app, WOSDetailActivity.class).putExtra(WOS_ID, 1004L)).setup().get()));
        assertTrue(detail.contains("<div class=\"value\">2-Alta</div>"));
        assertTrue(section(detail, "Problema resolvido?", "Observações finais").contains("<div class=\"value\">Sim</div>"));
        // The signature section ends at the next signature label, so the name and picture found
        // belong to the first signer.
        String signature = section(detail, "Assinatura do responsável", "Assinatura da equipe");
        assertTrue(signature.contains("<div class=\"value\">Luciana Prado</div>"));
        assertPicture(SIGNATURE, signature);

        // Item screen.
        Intent item = new Intent(app, ItemActivity.class)
                .putExtra(WOS_ID, 1003L)
                .putExtra("com.alnozo.confirm821.ITEM_NAME", "Quadro elétrico da UTI")
                .putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", "#1003")
                .putExtra("com.alnozo.confirm821.ITEM_ID", 3005L)
                .putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", 0L);
        // The item screen reaches the same order through item 3005, so the same value and photo
        // must appear here too.
        String fromItem = shownHtml(summaryFrom(Robolectric.buildActivity(ItemActivity.class, item).setup().get()));
        assertTrue(fromItem.contains("<div class=\"value\">381 V</div>"));
        assertPicture(IMAGE, section(fromItem, "Foto do quadro aberto", "Código do quadro"));
    }

    @Test
    public void shareSendsTheShownSummaryAsADatedFileThroughTheFileProvider() throws Exception {
        SummaryActivity summary = summary(1004);
        // The permission is granted before the click, so sharing goes straight to writing the file
        // instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // clickMenuItem returns false when no such item is in the menu, which fails the test here.
        assertTrue(shadowOf(summary).clickMenuItem(R.id.action_email));

        Intent chooser = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        assertEquals("OS 1004", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without the read grant, the receiving app could not open the content uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.alnozo.confirm821.fileprovider", uri.getAuthority());
        // The file name is the order id followed by six groups of digits joined by underscores,
        // with a four-digit group in third place.
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().matches("1004_\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.html"));
        // The file must exist in the app's external Documents directory under the uri's last path
        // segment.
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), uri.getLastPathSegment()).isFile());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Reading back through the content resolver shows that the shared file holds exactly
            // the HTML the WebView displayed.
            assertEquals(shownHtml(summary), read(in));
        }
    }

    @Test
    public void shareWithoutTheStoragePermissionAsksForItFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Asked straight away.
        SummaryActivity summary = summary(1004);
        shadowOf(summary).clickMenuItem(R.id.action_email);
        // No rationale flag is set yet, so the request goes out at once without a snackbar.
        assertAskedOnly(summary);

        // After a refusal the snackbar explains first, and its OK asks.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        summary = summary(1004);
        shadowOf(summary).clickMenuItem(R.id.action_email);
        // The snackbar is posted to the main looper. Idling the looper lets it show before its
        // views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // No permission request yet: the explanation must come first.
        assertNull(shadowOf(summary).getLastRequestedPermission());
        TextView text = summary.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Este aplicativo precisa de permissão de Armazenamento para acessar a galeria", text.getText().toString());
        // The snackbar's action button is what finally sends the request.
        summary.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertAskedOnly(summary);
    }

    @Test
    public void storedTextIsEscaped() {
        // The stored text contains &, < and >, so the test can see each one turned into an entity.
        db.updateWOSObs(1003, "Retornar & medir <fase R>");
        List<Activity> activities = db.getActivities(1003, 3005, 505, 0, 0);
        // Index 4 is expected to be the anomalies activity, and the id check fails the test if
        // getActivities returns them in another order.
        Activity anomalies = activities.get(4);
        assertEquals(5055, anomalies.mId);
        anomalies.mValue = "Ponto quente > 90 °C";
        anomalies.mObs = "Ver \"laudo\" <anexo>";
        db.updateActivities(activities);

        String html = shownHtml(summary(1003));
        assertTrue(html.contains("<div class=\"value\">Retornar &amp; medir &lt;fase R&gt;</div>"));
        // The rendered value ends with a space inside the div, so the expected text keeps that
        // space.
        assertTrue(html.contains("<div class=\"value\">Ponto quente &gt; 90 °C </div>"));
        assertTrue(html.contains("<div class=\"obs\">Ver &quot;laudo&quot; &lt;anexo&gt;</div>"));
        // No raw tag taken from the stored text may remain anywhere in the page.
        assertFalse(html.contains("<fase R>") || html.contains("<anexo>"));
    }

    @Test
    public void subItemsNestInsideTheirParentItem() {
        String html = shownHtml(summary(1001));
        // Each heading is searched together with the tag end just before the name. That way it
        // matches the item heading and not a later mention such as the Raiz value 3001 Chiller 01.
        int parent = html.indexOf("/>Chiller 01</div>");
        int child = html.indexOf("/>Bomba de água gelada</div>");
        int sibling = html.indexOf("/>Quadro elétrico do chiller</div>");
        assertTrue(parent > 0 && child > parent && sibling > child);
        // depth counts the divs still open, so the child sits exactly one level inside its parent
        // and the sibling sits at the parent's level.
        assertEquals(depth(html, parent) + 1, depth(html, child));
        assertEquals(depth(html, parent), depth(html, sibling));
        // Only the sub-item has a Raiz line naming its root item's id and name; the top-level item
        // has none.
        assertTrue(section(html, "/>Bomba de água gelada</div>", "Quadro elétrico do chiller")
                .contains("<div class=\"label\"><b>Raiz</b></div><div class=\"value\">3001 Chiller 01</div>"));
        assertFalse(section(html, "/>Chiller 01</div>", "Bomba de água gelada").contains("<b>Raiz</b>"));
    }

    /** Clicks the screen's summary menu item and starts the summary it asks for. */
    private SummaryActivity summaryFrom(android.app.Activity screen) {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_summary));
        // getNextStartedActivity removes the intent it returns, so each screen's summary intent is
        // read once.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SummaryActivity.class, next).setup().get();
    }

    /** Starts the summary as its callers do, and forgets the activities started before it. */
    private SummaryActivity summary(long wosId) {
        Intent intent = new Intent(app, SummaryActivity.class).putExtra(WOS_ID, wosId);
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        // Each call removes one started intent, so this empty loop ends once the queue is empty.
        while (shadowOf(summary).getNextStartedActivity() != null) {
        }
        return summary;
    }

    private static String shownHtml(SummaryActivity summary) {
        WebView webView = summary.findViewById(R.id.webview);
        // The summary loads its page with loadDataWithBaseURL, and the shadow keeps the data from
        // the last load, which is the HTML under test.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Writes the stand-in's image to a new picture file, as a download does, and gives its path. */
    private String downloaded(String key) throws Exception {
        File file = PhotoUtils.createImageFile(app);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(BackendStandIn.photo(key));
        }
        return file.getAbsolutePath();
    }

    private static void assertPicture(Pattern pattern, String html) {
        Matcher m = pattern.matcher(html);
        // The HTML is passed as the failure message, so a missing tag shows the whole section.
        assertTrue(html, m.find());
        byte[] bytes = Base64.decode(m.group(1), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(bitmap);
        // Requiring more than one pixel in each direction rejects a 1 by 1 image.
        assertTrue(bitmap.getWidth() > 1 && bitmap.getHeight() > 1);
    }

    /** The storage permission was requested, and nothing but the system's permission screen was started (no chooser). */
    private static void assertAskedOnly(SummaryActivity summary) {
        ShadowActivity.PermissionsRequest request = shadowOf(summary).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(541, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        List<String> started = new ArrayList<>();
        // Drains every started intent and keeps its action, so the checks below see both the
        // permission screen and any chooser.
        for (Intent i; (i = shadowOf(summary).getNextStartedActivity()) != null; ) {
            started.add(i.getAction());
        }
        assertTrue(started.toString(), started.contains("android.content.pm.action.REQUEST_PERMISSIONS"));
        assertFalse(started.contains(Intent.ACTION_CHOOSER));
    }

    /** The html from the label that starts with this title up to the next occurrence of the end text. */
    private static String section(String html, String title, String end) {
        int start = html.indexOf(title);
        assertTrue(title, start >= 0);
        // The search for the end text starts after the title, so an earlier occurrence of the end
        // text is skipped. Each assertion fails the test when its text is missing.
        int stop = html.indexOf(end, start + title.length());
        assertTrue(end, stop > start);
        return html.substring(start, stop);
    }

    /** How many divs are open at this index. */
    private static int depth(String html, int index) {
        String before = html.substring(0, index);
        // Split with limit -1 keeps trailing empty pieces, so each count is the number of matches
        // plus one, and the difference is opens minus closes. For example, "<div a><div b></div>"
        // splits into 3 and 2 pieces, giving depth 1.
        return before.split("<div", -1).length - before.split("</div>", -1).length;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at end of stream, copying only the n bytes each call filled.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Decoded as UTF-8 so that accented text compares equal to the string the WebView was
        // given.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
