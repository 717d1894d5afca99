/*
 * Builds an HTML report of one work order read from the local database, shows it in a WebView, and
 * lets the user share it as a file. onCreate loads the record by the id in the launching intent
 * and decodes two status icons. It then calls wosToHtml, which writes the page head and the client
 * and order sections, then nests items, tasks and photos through itemToHtml, taskToHtml and
 * photosToHtml. itemToHtml recurses into child items, so the report follows the item tree. The
 * finished page is kept in htmlSummary; the share menu action writes it to a file through
 * getHtmlUri once storage permission is granted, and requests the permission otherwise.
 */
package com.alnozo.confirm821.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.dao.Activity;
import com.alnozo.confirm821.dao.ActivityType;
import com.alnozo.confirm821.dao.Item;
import com.alnozo.confirm821.dao.ItemProperty;
import com.alnozo.confirm821.dao.Option;
import com.alnozo.confirm821.dao.Photo;
import com.alnozo.confirm821.dao.Service;
import com.alnozo.confirm821.dao.Task;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.utils.PhotoUtils;
import com.alnozo.confirm821.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The icon fields must be filled before wosToHtml runs, because every status header embeds one of
 * them; onCreate keeps that order.
 */
public class SummaryActivity extends AppCompatActivity {

    /**
     * Request code sent with each storage permission request, both the direct one and the one made
     * from the snackbar action, so the permission result can be matched to it.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 541;

    /**
     * Set once in onCreate and never rebuilt, so a shared file holds the report as it was when the
     * screen opened.
     */
    String htmlSummary;
    /**
     * Starts as "<id>.html" in onCreate and is replaced by the full file path only after a
     * successful write in getHtmlUri.
     */
    String htmlFileName;
    /**
     * Copied from the loaded record rather than from the intent extra, and used in the file name
     * and the share subject.
     */
    long _wosId;

    /**
     * Decoded once in onCreate and re-encoded to base64 PNG at every header that shows them, so
     * each status header carries its own copy of the image bytes.
     */
    Bitmap completeIcon;
    Bitmap alertIcon;

    /**
     * Writes the current summary to a new file in the app's external Documents folder and returns
     * a URI another app can read, or null when the file cannot be written. The name has one-second
     * resolution: with id 42, two calls in the same second build the same "42_…html" name, and the
     * second write replaces the first.
     */
    private Uri getHtmlUri() {
        Date date = new Date(System.currentTimeMillis());
        // Fields are day, month, four-digit year, 24-hour hour, minute and second joined by
        // underscores, which keeps slashes and colons out of the file name.
        String dateStr = DateFormat.format("dd_MM_yyyy_HH_mm_ss", date.getTime()).toString();

        String fileName = _wosId + "_" + dateStr + ".html";

        File filePath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File newFile = new File(filePath, fileName);

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(newFile);
            try {
                // On Android the default charset of getBytes is UTF-8, which matches the charset
                // declared in the page's meta tag.
                stream.write(htmlSummary.getBytes());
            } finally {
                // The inner finally closes the stream even when the write throws; the exception
                // still reaches the outer catch blocks.
                stream.close();
            }

            // htmlFileName is updated only after a complete write. On any exception the stack
            // trace is printed and null is returned.
            htmlFileName = newFile.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getApplicationContext(), "com.alnozo.confirm821.fileprovider", newFile);
        } else {
            // Older versions accept a plain file URI for the same file.
            uri = Uri.fromFile(newFile);
        }

        return uri;
    }

    /**
     * String.valueOf turns null into the text "null", which is then shown as-is. htmlEncode
     * escapes markup characters, e.g. "A&B <x>" becomes "A&amp;B &lt;x&gt;". Numeric ids are
     * concatenated without this because a long can't hold markup.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Lists the items of the order whose parent is itemId. wosToHtml calls it with 0 for the top
     * level, and it calls itself with each item's id for its children. The recursion stops when a
     * query returns no items, and an empty result returns "" so no empty container div is written.
     */
    private String itemToHtml(long wosId, long itemId) {
        String html = "";
        List<Item> items = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getItens(wosId, itemId);
        if (items.size() > 0) {

            // One container div wraps all items at this level; the recursive call at the end of
            // the loop places children's containers inside it, so div nesting depth matches tree
            // depth.
            html += "<div class=\"container item\">";

            List<ItemProperty> properties = null;

            for (Item item : items) {
               // The header icon reflects the item's own completion flag: the complete icon when
               // set, otherwise the alert icon.
               if (item.mIsCompleted) {
                    html += "<div class=\"headerB\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(completeIcon) + "\"/>" + escapeHtml(item.mName) + "</div>";
                } else {
                    html += "<div class=\"headerB\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(alertIcon) + "\"/>" + escapeHtml(item.mName) + "</div>";
                }

                // Properties are queried again for each item and replace the previous list.
                properties = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getItemProperties(item.mWosId, item.mId);

                html += "<div class=\"label\"><b>Código</b></div>";
                html += "<div class=\"value\">" + item.mId + "</div>";
                // The root row appears only for a positive root id, and the root's name comes from
                // a separate lookup by that id.
                if(item.mRootId > 0) {
                    html += "<div class=\"label\"><b>Raiz</b></div>";
                    html += "<div class=\"value\">" + item.mRootId + " " + escapeHtml(DBManager.getInstance().
                            getTasksDbAdapter(getApplicationContext()).getItemRootNameFromItem(item.mWosId, item.mRootId)) + "</div>";
                }

                html += "<div class=\"label\"><b>Identificação</b></div>";
                html += "<div class=\"value\">" + escapeHtml(item.mName) + "</div>";
                html += "<div class=\"label\"><b>Tipo</b></div>";
                html += "<div class=\"value\">" + escapeHtml(item.mType) + "</div>";
                html += "<div class=\"label\"><b>TAG</b></div>";
                html += "<div class=\"value\">" + escapeHtml(item.mTag) + "</div>";
                html += "<div class=\"label\"><b>Informações</b></div>";
                html += "<div class=\"value\">" + escapeHtml(item.mInfo) + "</div>";

                // Each property adds a title and value pair after the fixed fields, in the order
                // the query returns them.
                for (ItemProperty property : properties) {
                    html += "<div class=\"label\"><b>" + escapeHtml(property.mTitle) + "</b></div>";
                    html += "<div class=\"value\">" + escapeHtml(property.mValue) + "</div>";
                }

                // Order within an item: its photos not tied to a task (task id 0), then its tasks
                // with service id 0, then its child items.
                html += photosToHtml(item.mWosId, item.mId, 0);
                html += taskToHtml(item.mWosId, item.mId, 0);
                html += itemToHtml(item.mWosId, item.mId);

            }

            html += "</div>";
        }
        return html;
    }

    /**
     * Returns "" when the query finds no photos, so no empty "Fotos" block is written. Otherwise
     * each photo adds a title row and either "---" for an empty local path or the decoded image
     * embedded as base64.
     */
    private String photosToHtml(long wosId, long itemId, long taskId) {
        String html = "";
        // The third, fifth and sixth filter arguments are always 0 here; only the order, item and
        // task ids vary between callers.
        List<Photo> photos = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getPhotos(
                wosId,
                itemId,
                0L,
                taskId,
                0L,
                0L
        );

        if (photos.size() > 0) {

            html += "<div>";

            html += "<div class=\"headerC\">Fotos</div>";
            for (Photo photo : photos) {
                html += "\t\t<div class=\"label\">" + escapeHtml(photo.mTitle) + "</div>";

                if (photo.mLocalPath.isEmpty())
                    html += "\t\t<div class=\"value\">---</div>";
                else
                    html += "\t\t<div class=\"value\"><img src=\"data:image/png;base64," + PhotoUtils.encodeTobase64(PhotoUtils.decodeBitmapFromFile(photo.mLocalPath, 70, 70)) + "\"/></div>";
            }

            html += "</div>";
        }

        return html;
    }

    /**
     * shouldShowRequestPermissionRationale returns false the first time and after the user has
     * chosen not to be asked again, so in those cases the system dialog is requested at once.
     */
    private void requestStoragePermission() {
        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Inside the anonymous listener, this refers to the listener, so the activity is captured
        // here for the later requestPermissions call.
        final SummaryActivity thisActivity = this;

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_WRITE_EXTERNAL_STORAGE);
            return;
        }

        // Explains to the user why the permission is needed before asking again
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        };

        // The snackbar stays until the user acts on it; only tapping OK sends the permission
        // request again.
        Snackbar.make(findViewById(android.R.id.content),
                "Este aplicativo precisa de permissão de Armazenamento para acessar a galeria",
                Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, listener
        ).show();
    }

    private File saveHtmlFile(){
        File filePath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

        Date date = new Date(System.currentTimeMillis());
        String dateStr = DateFormat.format("dd_MM_yyyy_HH_mm_ss", date.getTime()).toString();

        String fileName = _wosId + "_" + dateStr + ".html";

        File newFile = new File(filePath, fileName);

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(newFile);
            stream.write(htmlSummary.getBytes());
            stream.close();

            htmlFileName = newFile.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return newFile;
    }

    /**
     * Renders the tasks matching one filter. The three callers are: item tasks (itemId, 0), order
     * tasks (0, 0) and service tasks (0, serviceId). Each task gets its own container div with a
     * status header and one block per activity. With no tasks it returns "".
     */
    private String taskToHtml(long wosId, long itemId, long serviceId){
        String html = "";
        List<Task> tasks = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getTasks(wosId, itemId, serviceId);
        if (tasks.size() > 0){

            for (Task task : tasks){

                html += "\t<div class=\"container task\">";

                if (task.mIsCompleted){
                    // The header class is headerB only for order-level tasks (both ids 0) and
                    // headerC when the task sits under an item or a service, e.g. (0, 7) gives
                    // headerC.
                    html += "\t\t<div class=\"" + (itemId == 0 && serviceId == 0 ? "headerB" : "headerC" ) + "\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(completeIcon) + "\"/>" + escapeHtml(task.mName) + "</div>";
                } else {
                    html += "\t\t<div class=\"" + (itemId == 0 && serviceId == 0 ? "headerB" : "headerC" ) + "\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(alertIcon) + "\"/>" + escapeHtml(task.mName) + "</div>";
                }

                // Activities are filtered by the task's service sequence as well as the task id,
                // so the same task id can list different activities per service.
                List<Activity> activities = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getActivities(wosId, itemId, task.mId, serviceId, task.mServiceSequence);
                for (Activity activity : activities){

                    // Title and note rows are written for every activity; the type branches below
                    // only add value rows, and a type matching none of them shows only these two
                    // rows.
                    html += "\t\t<div class=\"label\"><b>" + escapeHtml(activity.mTitle) + "</b></div>    ";
                    html += "\t\t<div class=\"obs\">" + escapeHtml(activity.mObs) + "</div>               ";

                    if (activity.mType.equalsIgnoreCase(ActivityType.TEXT)
                            || activity.mType.equalsIgnoreCase(ActivityType.TEXTAREA)
                            || activity.mType.equalsIgnoreCase(ActivityType.BARCODE)
                            || activity.mType.equalsIgnoreCase(ActivityType.NUMERIC)
                            ){

                        // An empty value shows "---"; otherwise value and unit are joined by a
                        // space, e.g. value "12" and unit "kg" give "12 kg".
                        if (activity.mValue.isEmpty())
                            html += "\t\t<div class=\"value\">---</div>";
                        else
                            html += "\t\t<div class=\"value\">" + escapeHtml(activity.mValue) + " " + escapeHtml(activity.mUnit) + "</div>";

                    } else if (activity.mType.equalsIgnoreCase(ActivityType.CHECKBOX)
                            || activity.mType.equalsIgnoreCase(ActivityType.RADIO)
                            || activity.mType.equalsIgnoreCase(ActivityType.SELECT)
                            ){
                        // Writes one value row per selected option, e.g. two of three options
                        // selected give two rows; if none is selected, a single "---" row is
                        // written.
                        boolean has = false;
                        for (Option option : activity.mOptions){
                            if (option.mIsSelected){
                                has = true;
                                html += "\t\t<div class=\"value\">"+ escapeHtml(option.mTitle) +"</div>";
                            }
                        }

                        if (!has){
                            html += "\t\t<div class=\"value\">---</div>";
                        }

                    }else if (activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE) || activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){

                        // Only the first signature is shown: the signer's name, then the image
                        // with the 70 and 150 size arguments, displayed at height 70 and width
                        // 150.
                        if (activity.mSignatures.size() > 0){
                            html += "\t\t<div class=\"value\">" + escapeHtml(activity.mSignatures.get(0).mUserName) + "</div>";

                            if (activity.mSignatures.get(0).mLocalPath.isEmpty())
                                html += "\t\t<div class=\"value\">---</div>";
                            else
                                html += "\t\t<div class=\"value\"><img height=\"70\" width=\"150\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64(PhotoUtils.decodeBitmapFromFile(activity.mSignatures.get(0).mLocalPath, 70, 150)) + "\"/></div>";
                        } else {
                            html += "\t\t<div class=\"value\">---</div>";
                        }

                    }else if (activity.mType.equalsIgnoreCase(ActivityType.PHOTO)){
                        // Every attached photo gets a title row and an image row, or "---" when
                        // its local path is empty; an activity with no photos gets one "---" row.
                        if (activity.mPhotos.size() > 0){
                            for (Photo photo : activity.mPhotos){
                                html += "\t\t<div class=\"value\">" + escapeHtml(photo.mTitle) + "</div>";

                                if (photo.mLocalPath.isEmpty())
                                    html += "\t\t<div class=\"value\">---</div>";
                                else
                                    html += "\t\t<div class=\"value\"><img src=\"data:image/png;base64," + PhotoUtils.encodeTobase64(PhotoUtils.decodeBitmapFromFile(photo.mLocalPath, 70, 70)) + "\"/></div>";
                            }

                        } else {
                            html += "\t\t<div class=\"value\">---</div>";
                        }
                    }
                }

                html += "\t</div>";
            }
        }

        return html;
    }

    /**
     * Builds the whole page: head with inline CSS for the header, label, value and note classes,
     * then the client and order sections, then three checklist sections for items, order-level
     * tasks and services. The padding spaces in many literals only add whitespace to the output.
     */
    private String wosToHtml(WOS wos){
        String html = "";
        html += "<html>";
        html += "<head>";
        html += "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />";
        html += "    <meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />";
        html += "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">";
        html += "                                                  ";
        html += "    <style>                                       ";
        html += "\t\tbody {                                     ";
        html += "\t\t\tpadding:0;                             ";
        html += "\t\t\tmargin:0;                              ";
        html += "\t\t}                                          ";
        html += "                                                  ";
        html += "\t\tdiv.headerA {                              ";
        html += "\t\t\tborder: 1px solid #DDDDDD;             ";
        html += "\t\t\tbackground-color: #a70000;             ";
        html += "\t\t\tcolor: white;                          ";
        html += "\t\t\ttext-align: left;                      ";
        html += "\t\t\tfont-weight: normal;                   ";
        html += "\t\t\tpadding: 5px;                          ";
        html += "\t\t}                                          ";
        html += "                                                  ";
        html += "\t\tdiv.headerB {                              ";
        html += "\t\t\tborder: 1px solid #DDDDDD;             ";
        html += "\t\t\tbackground-color: #e21e13;             ";
        html += "\t\t\tcolor: white;                          ";
        html += "\t\t\ttext-align: left;                      ";
        html += "\t\t\tfont-weight: normal;                   ";
        html += "\t\t\tpadding: 5px;                          ";
        html += "\t\t}                                          ";
        html += "                                                  ";
        html += "\t\tdiv.headerC {                              ";
        html += "\t\t\tborder: 1px solid #DDDDDD;             ";
        html += "\t\t\tbackground-color: #ff5d3d;             ";
        html += "\t\t\tcolor: white;                          ";
        html += "\t\t\ttext-align: left;                      ";
        html += "\t\t\tfont-weight: normal;                   ";
        html += "\t\t\tpadding: 5px;                          ";
        html += "\t\t}                                          ";
        html += "                                                  ";
        html += "\t\tdiv.label {                                ";
        html += "\t\t\tborder: 1px solid #DDDDDD;             ";
        html += "\t\t\tbackground: #efefef;                   ";
        html += "\t\t\tpadding: 0 5px;                        ";
        html += "\t\t\tfont-weight: 700;                      ";
        html += "\t\t}                                          ";
        html += "                                                  ";
        html += "\t\tdiv.value {                                ";
        html += "\t\t\tborder: 1px solid #DDDDDD;             ";
        html += "\t\t\tpadding: 5px;                          ";
        html += "\t\t}                                          ";
        html += "                                                  ";
        html += "\t\tdiv.obs {                                  ";
        html += "\t\t\tborder: 1px solid #DDDDDD;             ";
        html += "\t\t\tpadding: 0 5px;                        ";
        html += "\t\t\tfont-weight: normal;                   ";
        html += "\t\t\tfont-style: italic;                    ";
        html += "\t\t}                                          ";
        html += "    </style>                                      ";
        // The order id is a long and is concatenated unescaped; the description goes through
        // escapeHtml.
        html += "    <title>#" + wos.mId + " - " + escapeHtml(wos.mDescription) + "</title>";
        html += "</head>";
        html += "<body>";
        html += "<div class=\"container\">";

        html += "<div class=\"container client\">";
        html += "<div class=\"headerA\">Cliente</div>                                            ";
        html += "                                                                              ";
        html += "<div class=\"label\"><b>Razão Social</b></div>                                  ";
        html += "<div class=\"value\">" + escapeHtml(wos.mClientName) + "</div>                                        ";
        html += "                                                                              ";
        // Trade name and contact block are optional and skipped when empty; phones and e-mail are
        // shown only inside the contact block.
        if (!wos.mClientTradename.isEmpty()) {
            html += "<div class=\"label\"><b>Nome Fantasia</b></div>                                 ";
            html += "<div class=\"value\">" + escapeHtml(wos.mClientTradename) + "</div>                                   ";
        }
        if (!wos.mClientContactName.isEmpty()) {
            html += "<div class=\"label\"><b>Contato</b></div>                                       ";
            html += "<div class=\"value\">                                                           ";
            html += "\t<div>" + escapeHtml(wos.mClientContactName) + "</div>                                           ";
            // The phone line appears when either phone is set, and the " | " separator is always
            // written, so a single phone shows as "5555 | ".
            if (!wos.mClientPhone1.isEmpty() || !wos.mClientPhone2.isEmpty()) {
                html += "\t<div>" + escapeHtml(wos.mClientPhone1) + " | " + escapeHtml(wos.mClientPhone2) + "</div>                                 ";
            }
            if (!wos.mClientEmail.isEmpty()) {
                html += "\t<div>" + escapeHtml(wos.mClientEmail) + "</div>                                 ";
            }
            html += "</div>                                                                        ";
        }
        html += "                                                                              ";
        html += "<div class=\"label\"><b>Localização</b></div>                                   ";
        html += "<div class=\"value\">                                                           ";
        html += "\t<div>" + escapeHtml(wos.mClientAddress) + " " + escapeHtml(wos.mClientAddressNumber) + " " + escapeHtml(wos.mClientAddressComplement) + "</div>            ";
        html += "\t<div>" + escapeHtml(wos.mClientDistrict) + " " + escapeHtml(wos.mClientCity) + " " + escapeHtml(wos.mClientState) + " " + escapeHtml(wos.mClientZipcode) + "</div>";
        html += "</div>";
        html += "</div>";

        html += "<div class=\"container order\">                  ";
        html += "\t<div class=\"headerA\">Ordem de Serviço</div> ";
        html += "\t<div class=\"label\"><b>Código</b></div>      ";
        html += "\t<div class=\"value\">#" + wos.mId + "</div>         ";
        html += "\t<div class=\"label\"><b>Descrição</b></div>   ";
        html += "\t<div class=\"value\">" + escapeHtml(wos.mDescription) + "</div>";

        // Stored dates are parsed as local time in the "yyyy-MM-dd'T'HH:mm:ss" form and printed as
        // day/month/year hour:minute, which drops the seconds.
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat sdf_br = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Date date = null;
        // Start and end share one try block: if the start fails to parse, neither row is written;
        // if only the end fails, the start row is already in place.
        try {
            date = sdf.parse(wos.mStartDate);
            html += "\t<div class=\"label\"><b>Data Inicial</b></div>";
            html += "\t<div class=\"value\">" + sdf_br.format(date) + "</div> ";

            // The end row is shown only when its text differs from the start, compared ignoring
            // case.
            if (!wos.mEndDate.equalsIgnoreCase(wos.mStartDate)) {
                date = sdf.parse(wos.mEndDate);
                html += "\t<div class=\"label\"><b>Data Final</b></div>  ";
                html += "\t<div class=\"value\">" + sdf_br.format(date) + "</div> ";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        html += "\t<div class=\"label\"><b>Status</b></div>      ";
        html += "\t<div class=\"value\">" + escapeHtml(wos.mStatusDescription) + "</div>     ";

        html += "\t<div class=\"label\"><b>Prioridade</b></div>  ";
        // The raw priority is followed by a label looked up by resource name, e.g. priority 2
        // looks up "priority_2" through Utils.getStringResourceByName.
        html += "\t<div class=\"value\">" + escapeHtml(wos.mPriority) + "-" + Utils.getStringResourceByName(getApplicationContext() ,"priority_" + wos.mPriority) + "</div>   ";

        // Check-in and check-out are each null- and empty-checked and parsed in their own try, so
        // a bad value hides only its own row.
        if (wos.mCheckin_at != null && !wos.mCheckin_at.isEmpty()){
            try {
                date = sdf.parse(wos.mCheckin_at);
                html += "\t<div class=\"label\"><b>Check-in</b></div>    ";
                html += "\t<div class=\"value\">" + sdf_br.format(date) + "</div>    ";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (wos.mCheckout_at != null && !wos.mCheckout_at.isEmpty()){
            try {
                date = sdf.parse(wos.mCheckout_at);
                html += "\t<div class=\"label\"><b>Check-out</b></div>   ";
                html += "\t<div class=\"value\">" + sdf_br.format(date) + "</div>    ";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (!wos.mInfo.isEmpty()) {
            html += "\t<div class=\"label\"><b>Informações</b></div> ";
            html += "\t<div class=\"value\">" + escapeHtml(wos.mInfo) + "</div>       ";
        }

        if (!wos.mObs.isEmpty()) {
            html += "\t<div class=\"label\"><b>Observações</b></div> ";
            html += "\t<div class=\"value\">" + escapeHtml(wos.mObs) + "</div>        ";
        }

        html += "</div>";

        // This closes the outer container opened after body, so the three checklist sections below
        // sit outside it.
        html += "</div>";

        html += "<div class=\"container orderitemstasks\">";
        // The items section header uses the completion result for the order's top-level items
        // (parent 0).
        if (DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getItemIsCompleted(wos.mId, 0)){
            html += "\t<div class=\"headerA\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(completeIcon) + "\"/>Checklists [Itens]</div>";
        } else {
            html += "\t<div class=\"headerA\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(alertIcon) + "\"/>Checklists [Itens]</div>";
        }

        // Top-level items; itemToHtml recurses from here through the whole item tree.
        html += itemToHtml(wos.mId, 0);

        html += "</div>";

        html += "<div class=\"container ordertasks\">";
        // Order-level tasks are those with both item and service ids 0, matching the taskToHtml
        // call below.
        if (DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getTasksCompleted(wos.mId, 0, 0)){
            html += "\t<div class=\"headerA\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(completeIcon) + "\"/>Checklists [OS]</div>";
        } else {
            html += "\t<div class=\"headerA\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(alertIcon) + "\"/>Checklists [OS]</div>";
        }

        html += taskToHtml(wos.mId, 0, 0);
        html += "</div>";

        html += "<div class=\"container orderservices\">";
        // The section header shows overall service completion, while each service below gets its
        // own header from its task completion.
        if (DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getServicesCompleted(wos.mId)){
            html += "\t<div class=\"headerA\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(completeIcon) + "\"/>Checklists [Levantamentos]</div>";
        } else {
            html += "\t<div class=\"headerA\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(alertIcon) + "\"/>Checklists [Levantamentos]</div>";
        }

        List<Service> items = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getServices(wos.mId);
        for (Service item : items){
            if (DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getTasksCompleted(wos.mId, 0, item.mId)){
                html += "\t<div class=\"headerB\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(completeIcon) + "\"/>" + escapeHtml(item.mName) + "</div>";
            } else {
                html += "\t<div class=\"headerB\"><img align=\"left\" height=\"20\" width=\"20\" src=\"data:image/png;base64," + PhotoUtils.encodeTobase64PNG(alertIcon) + "\"/>" + escapeHtml(item.mName) + "</div>";
            }

            // Service tasks are rendered with headerC, one level below each service's headerB.
            html += taskToHtml(wos.mId, 0, item.mId);
        }

        html += "</div>";

        html += "</body>";
        html += "</html>";

        return html;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        // With no extra, the id defaults to 0 and is still used for the lookup.
        long wosId = getIntent().getLongExtra("com.alnozo.confirm821.WOS_ID", 0);

        completeIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_complete_status);

        alertIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_alert);

        // inicializa o objeto webview
        WebView webview = (WebView)findViewById(R.id.webview);

        // permitir a utilização de zoom
        webview.getSettings().setBuiltInZoomControls(true);
        // JavaScript is turned on, though the generated page contains no script.
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setScrollbarFadingEnabled(false);

        // The icons are decoded above this point, before wosToHtml embeds them.
        WOS wos = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getWOSById(wosId);

        htmlFileName = wos.mId + ".html";

        // Coloca o HTML para rodar no objeto webview
        htmlSummary = wosToHtml(wos);
        _wosId = wos.mId;

        // Relative URLs in the page would resolve against the app's drawable resources; the
        // generated page embeds all its images as data URIs.
        webview.loadDataWithBaseURL ( "file:///android_res/drawable/" ,htmlSummary, "text/html", "utf-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_summary, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the e-mail action is handled here; every other item falls through to the
        // superclass.
        int id = item.getItemId();

        if (id == R.id.action_email) {

            // Permission is checked on each tap, so after a grant the next tap goes straight to
            // sharing.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { // permissão já concedida
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);

                // Assign title
                String shareSubject = "OS " + _wosId;
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);

                // Attach the summary file
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Each share writes a new time-stamped file; a null result stops before the
                // chooser opens.
                Uri htmlUri = getHtmlUri();
                if (htmlUri == null) {
                    Snackbar.make(findViewById(android.R.id.content), "Não foi possível gravar o resumo.", Snackbar.LENGTH_LONG).show();
                    return true;
                }
                sharingIntent.putExtra(Intent.EXTRA_STREAM, htmlUri);
                sharingIntent.setType("text/html");

                // The chooser has an empty title; the read-URI flag set above lets the chosen app
                // open the content URI.
                startActivity(Intent.createChooser(sharingIntent, ""));

            } else { // Se não tiver permissão então solicita ao usuário
                requestStoragePermission();
            }

            // Returns true whether sharing started or permission was requested, so the action is
            // consumed either way.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
