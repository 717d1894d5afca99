/*
 * Turns stored work-order data and device status into JSON strings for sending. collectToJson
 * reads the work order, its activities, each activity's signatures and its photos through the
 * tasks database adapter. It builds them into one ordered list of Collect entries, drops the empty
 * ones and serializes the rest under a "collect" array. Each entry gets the device's current
 * location at the time of serialization. deviceLogToJson wraps a DeviceLog's fields in a
 * "device_log" object. Both methods use the stored Context, which reaches the database manager and
 * the location manager.
 */
package com.alnozo.confirm821.message;

import android.content.Context;
import android.database.Cursor;

import com.alnozo.confirm821.dao.ActivityType;
import com.alnozo.confirm821.dao.Collect;
import com.alnozo.confirm821.dao.DeviceLog;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.location.UpdateLocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageSerialize {

    /**
     * Passed on every call to the DB manager and to the location manager, so it must stay valid
     * for the life of this serializer.
     */
    Context _context;

    public MessageSerialize(Context context) {
        _context = context;
    }

    // Json de uma collection para ser enviado
    public String collectToJson(long wosId) throws JSONException {
        // Stays null unless at least one Collect is gathered, so callers can tell "nothing to
        // send" from an empty payload.
        String json = null;
        // The pattern has no zone designator and no milliseconds, so every collect_at is a local
        // wall-clock time to the second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        List<Collect> tCollectList = new ArrayList<Collect>();

        // Buscar a observação geral:
        WOS tWOS = DBManager.getInstance().getTasksDbAdapter(_context).getWOSById(wosId);
        // This general-observation entry sets no IDs, so all the ID keys are omitted when it is
        // serialized. Its collect_at is the moment of serialization, not a stored time.
        if (tWOS != null && tWOS.mObs != null && !tWOS.mObs.isEmpty()) {
            Collect tCollect = new Collect();
            Date now = new Date();
            tCollect.mCollectAt = dateFormat.format(now);
            tCollect.mObs = tWOS.mObs;
            tCollectList.add(tCollect);
        }

        // Buscar as atividades para serem feitas o sync
        Cursor tActCursor = DBManager.getInstance().getTasksDbAdapter(_context).fetchActivitiesByWosIdAndSync(wosId, false);
        // The count check guards the do/while loop, which reads the first row before testing
        // moveToNext and would fail on an empty cursor.
        if (tActCursor != null && tActCursor.getCount() > 0) {
            tActCursor.moveToFirst();
            do {
                String actType = tActCursor.getString(tActCursor.getColumnIndex("type"));
                long itemId = tActCursor.getLong(tActCursor.getColumnIndex("item_id"));
                long actId = tActCursor.getLong(tActCursor.getColumnIndex("activity_id"));
                long taskId = tActCursor.getLong(tActCursor.getColumnIndex("task_id"));
                long servId = tActCursor.getLong(tActCursor.getColumnIndex("service_id"));
                long servSeq = tActCursor.getLong(tActCursor.getColumnIndex("service_sequence"));
                String obs = tActCursor.getString(tActCursor.getColumnIndex("obs"));

                Collect tCollect = new Collect();

                // A null type column would throw here, since equalsIgnoreCase is called on actType
                // itself. Photo activities leave collect_at unset in this branch.
                if (actType.equalsIgnoreCase(ActivityType.PHOTO)) {
                    String photoKey = tActCursor.getString(tActCursor.getColumnIndex("value"));
                    // Collect the Photo
                    tCollect.mItemId = itemId;
                    tCollect.mActivityId = actId;
                    tCollect.mTaskId = taskId;
                    tCollect.mServiceId = servId;
                    tCollect.mTaskSequence = servSeq;
                    tCollect.mObs = obs;

                    tCollect.mPhotoKey = photoKey;

                } else if (actType.equalsIgnoreCase(ActivityType.TEXT) ||
                        actType.equalsIgnoreCase(ActivityType.TEXTAREA) ||
                        actType.equalsIgnoreCase(ActivityType.NUMERIC) ||
                        actType.equalsIgnoreCase(ActivityType.CHECKBOX) ||
                        actType.equalsIgnoreCase(ActivityType.RADIO) ||
                        actType.equalsIgnoreCase(ActivityType.SELECT) ||
                        actType.equalsIgnoreCase(ActivityType.BARCODE)) {
                    // Only these value types copy updated_at. It goes through new Date(long), so
                    // the column is taken as epoch milliseconds.
                    String value = tActCursor.getString(tActCursor.getColumnIndex("value"));
                    tCollect.mItemId = itemId;

                    tCollect.mActivityId = actId;
                    tCollect.mTaskId = taskId;
                    tCollect.mServiceId = servId;
                    tCollect.mTaskSequence = servSeq;
                    tCollect.mObs = obs;
                    tCollect.mValue = value;
                    long updateDate = tActCursor.getLong(tActCursor.getColumnIndex("updated_at"));
                    Date updatedAt = new Date(updateDate);
                    tCollect.mCollectAt = dateFormat.format(updatedAt);
                } else {
                    // Outros tipos levam apenas os IDs e a observação
                    tCollect.mItemId = itemId;
                    tCollect.mActivityId = actId;
                    tCollect.mTaskId = taskId;
                    tCollect.mServiceId = servId;
                    tCollect.mTaskSequence = servSeq;
                    tCollect.mObs = obs;
                }

                // It is added before its signatures are looked up, so each signature entry lands
                // directly after the activity it belongs to.
                tCollectList.add(tCollect);

                // Assinaturas desta atividade, adicionadas logo após ela na lista
                Cursor tSignCursor = DBManager.getInstance().getTasksDbAdapter(_context).fetchSignaturesBySync(wosId, tCollect.mItemId, tCollect.mTaskId, tCollect.mServiceId, tCollect.mTaskSequence, tCollect.mActivityId, false);
                // Signatures are matched on the work order plus every ID of the activity entry
                // just built, with false as the sync flag.
                if (tSignCursor != null && tSignCursor.getCount() > 0) {
                    tSignCursor.moveToFirst();
                    do {
                        String signatureKey = tSignCursor.getString(tSignCursor.getColumnIndex("service_key"));
                        long userId = tSignCursor.getLong(tSignCursor.getColumnIndex("user_id"));
                        String userName = tSignCursor.getString(tSignCursor.getColumnIndex("user_name"));
                        long signUpdatedAt = tSignCursor.getLong(tSignCursor.getColumnIndex("updated_at"));
                        long serviceId = tSignCursor.getLong(tSignCursor.getColumnIndex("service_id"));
                        long serviceSequence = tSignCursor.getLong(tSignCursor.getColumnIndex("service_sequence"));

                        // Rows with a null or empty key are skipped and produce no entry.
                        if (signatureKey != null && !signatureKey.isEmpty()) {
                            Collect tSignCollect = new Collect();
                            tSignCollect.mPhotoKey = signatureKey;
                            tSignCollect.mItemId = tCollect.mItemId;
                            // Service ID and sequence come from the signature row, while item,
                            // activity and task IDs come from the parent activity.
                            tSignCollect.mServiceId = serviceId;
                            tSignCollect.mTaskSequence = serviceSequence;
                            tSignCollect.mActivityId = tCollect.mActivityId;
                            tSignCollect.mTaskId = tCollect.mTaskId;

                            // Identificar que é uma assinatura
                            tSignCollect.mSignatureUserId = userId;
                            // The signer's name travels in obs, and signature_user_id marks the
                            // entry as a signature when it is serialized.
                            tSignCollect.mObs = userName;

                            Date signed = new Date(signUpdatedAt);
                            tSignCollect.mCollectAt = dateFormat.format(signed);

                            tCollectList.add(tSignCollect);
                        }
                    } while (tSignCursor.moveToNext());
                }
                // Each activity's signature cursor is closed inside the loop, so one cursor is
                // opened and closed per activity row.
                if (tSignCursor != null) {
                    tSignCursor.close();
                }
            } while (tActCursor.moveToNext());
        }//end select activities
        if (tActCursor != null) {
            tActCursor.close();
        }

        // Buscar as fotos para serem feitas o sync
        Cursor tPhotoCursor = DBManager.getInstance().getTasksDbAdapter(_context).fetchPhotosByWosIdAndSync(wosId, false);
        // Photos are added after all activities and signatures, so they always come last in the
        // payload.
        if (tPhotoCursor != null && tPhotoCursor.getCount() > 0) {
            tPhotoCursor.moveToFirst();
            do {
                String photoKey = tPhotoCursor.getString(tPhotoCursor.getColumnIndex("service_key"));
                long itemId = tPhotoCursor.getLong(tPhotoCursor.getColumnIndex("item_id"));
                long taskId = tPhotoCursor.getLong(tPhotoCursor.getColumnIndex("task_id"));
                long actId = tPhotoCursor.getLong(tPhotoCursor.getColumnIndex("activity_id"));
                // The photo title becomes the obs caption.
                String obs = tPhotoCursor.getString(tPhotoCursor.getColumnIndex("title"));
                long updatedAt = tPhotoCursor.getLong(tPhotoCursor.getColumnIndex("updated_at"));
                long serviceId = tPhotoCursor.getLong(tPhotoCursor.getColumnIndex("service_id"));
                long serviceSequence = tPhotoCursor.getLong(tPhotoCursor.getColumnIndex("service_sequence"));

                if (photoKey != null && !photoKey.isEmpty()) {
                    Collect tCollect = new Collect();
                    tCollect.mPhotoKey = photoKey;
                    tCollect.mItemId = itemId;
                    tCollect.mServiceId = serviceId;
                    tCollect.mTaskSequence = serviceSequence;
                    tCollect.mActivityId = actId;
                    tCollect.mTaskId = taskId;
                    // Zero keeps signature_user_id out of the JSON, marking this as a plain photo
                    // rather than a signature.
                    tCollect.mSignatureUserId = 0;
                    // Caption da foto
                    tCollect.mObs = obs;

                    Date photoTaken = new Date(updatedAt);
                    tCollect.mCollectAt = dateFormat.format(photoTaken);

                    tCollectList.add(tCollect);
                }
            } while (tPhotoCursor.moveToNext());
        }
        if (tPhotoCursor != null) {
            tPhotoCursor.close();
        }

        // Montar o json com os coletados
        JSONObject jsonToSend = new JSONObject();
        JSONArray jsonCollectArray = new JSONArray();

        // An entry is kept only if it has at least one non-empty photo key, value or obs. For
        // example, an ID-only activity with null obs is dropped.
        for (Collect tCollect : tCollectList) {
            // Verificar se a mensagem deve ou não ser enviada, pois algumas podem estar vazias
            if (
                    (tCollect.mPhotoKey != null && !tCollect.mPhotoKey.isEmpty()) ||
                            (tCollect.mValue != null && !tCollect.mValue.isEmpty()) ||
                            (tCollect.mObs != null && !tCollect.mObs.isEmpty())) {
                JSONObject jsonCollect = new JSONObject();
                // task_sequence is written only together with service_id, and only when the
                // service ID is positive.
                if (tCollect.mServiceId > 0) {
                    jsonCollect.put("service_id", tCollect.mServiceId);
                    jsonCollect.put("task_sequence", tCollect.mTaskSequence);
                }
                // Zero IDs are treated as absent and left out of the JSON.
                if (tCollect.mItemId != 0) {
                    jsonCollect.put("item_id", tCollect.mItemId);
                }
                if (tCollect.mTaskId != 0) {
                    jsonCollect.put("task_id", tCollect.mTaskId);
                }
                if (tCollect.mActivityId != 0) {
                    jsonCollect.put("activity_id", tCollect.mActivityId);
                }
                // A photo key wins over a value, so an entry never carries both. substring(6)
                // throws StringIndexOutOfBoundsException for a key shorter than six characters.
                if (tCollect.mPhotoKey != null && !tCollect.mPhotoKey.isEmpty()) {
                    // Envia a key sem os 6 primeiros caracteres
                    jsonCollect.put("photo_key", tCollect.mPhotoKey.substring(6));
                    if (tCollect.mSignatureUserId != 0) {
                        jsonCollect.put("signature_user_id", tCollect.mSignatureUserId);
                    }
                } else if (tCollect.mValue != null && !tCollect.mValue.isEmpty()) {
                    jsonCollect.put("value", tCollect.mValue);
                }

                if (tCollect.mObs != null && !tCollect.mObs.isEmpty()) {
                    jsonCollect.put("obs", tCollect.mObs);
                }

                // collect_at is written for every kept entry, including photo activities whose
                // time was never set above.
                jsonCollect.put("collect_at", tCollect.mCollectAt);

                /*
                 Adicionar a posição na última atualização
                  */
                double latitude = 0;
                double longitude = 0;

                // Location is read fresh for every entry at serialization time, not when the data
                // was collected. If there is no current location, the position key is omitted.
                if (UpdateLocationManager.getInstance(_context).mCurrentLocation != null) {
                    latitude = UpdateLocationManager.getInstance(_context).mCurrentLocation.getLatitude();
                    longitude = UpdateLocationManager.getInstance(_context).mCurrentLocation.getLongitude();

                    // Criar objeto de posicao
                    JSONObject jsonPosition = new JSONObject();
                    // Coordinates are sent as decimal strings, not JSON numbers.
                    jsonPosition.put("latitude", Double.toString(latitude));
                    jsonPosition.put("longitude", Double.toString(longitude));

                    jsonCollect.put("position", jsonPosition);
                }

                jsonCollectArray.put(jsonCollect);
            }
        }

        // The "collect" key is always present, even when every entry was filtered out.
        jsonToSend.put("collect", jsonCollectArray);

        // Montar a string do json a ser enviada
        if (tCollectList.size() > 0) {
            json = jsonToSend.toString();
        }

        return json;
    }

    /**
     * Serializes a single DeviceLog. Unlike collectToJson, it always returns a non-null string.
     */
    public String deviceLogToJson(DeviceLog deviceLog) throws JSONException {
        String json = null;

        JSONObject jsonLog = new JSONObject();

        JSONObject jsonLogInfo = new JSONObject();
        jsonLogInfo.put("latitude", deviceLog.mLatitude);
        jsonLogInfo.put("longitude", deviceLog.mLongitude);
        jsonLogInfo.put("battery", deviceLog.mBattery);
        jsonLogInfo.put("network", deviceLog.mNetwork);
        // The timestamp is formatted by DeviceLog itself, not by this class's date pattern.
        jsonLogInfo.put("updated_at", deviceLog.getUpdatedAtString());
        jsonLogInfo.put("app_version", deviceLog.mAppVersion);

        jsonLog.put("device_log", jsonLogInfo);

        json = jsonLog.toString();

        return json;
    }
}
