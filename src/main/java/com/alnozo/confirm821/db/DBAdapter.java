/*
 * Stores a field-service work tree in a local SQLite database and reads it back: client groups
 * hold work orders (wos), which hold users, services, items, tasks, activities, and the options,
 * photos and signatures under each activity. open must run before any other method, since every
 * method goes through mDb, and close releases the helper afterwards. The bulk create methods use
 * InsertHelper and descend the tree, so one call on a parent inserts all its children. createTasks
 * then recomputes completion through updateTaskStatus, which writes the task and service flags and
 * climbs the item chain through updateItensStatus. Fetch methods return cursors already moved to
 * the first row, and the get methods turn those cursors into model objects and close them. Child
 * rows repeat the key columns of every parent level (wos, service, sequence, item, root item,
 * task, activity), so lookups, updates and deletes all filter on those columns.
 */
package com.alnozo.confirm821.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alnozo.confirm821.dao.Activity;
import com.alnozo.confirm821.dao.ClientGroup;
import com.alnozo.confirm821.dao.DeviceLog;
import com.alnozo.confirm821.dao.Domain;
import com.alnozo.confirm821.dao.Item;
import com.alnozo.confirm821.dao.ItemProperty;
import com.alnozo.confirm821.dao.Option;
import com.alnozo.confirm821.dao.Photo;
import com.alnozo.confirm821.dao.Service;
import com.alnozo.confirm821.dao.Signature;
import com.alnozo.confirm821.dao.Station;
import com.alnozo.confirm821.dao.Task;
import com.alnozo.confirm821.dao.TaskJson;
import com.alnozo.confirm821.dao.User;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.dao.WOSStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("UseSparseArrays")
public final class DBAdapter {

    /**
     * Kept only so open can build the DBHelper; the constructor itself does no database work.
     */
    private final Context mContext;
    /**
     * Null until open runs. Every query, insert, update and delete below dereferences it, so
     * calling any of them first throws NullPointerException. It is public, so the same connection
     * is reachable from outside this class.
     */
    public SQLiteDatabase mDb;
    /**
     * Set by open; close checks it for null, so closing an adapter that was never opened does
     * nothing.
     */
    private DBHelper mDbHelper;

    /**
     * Only records the context; the database is opened later by open.
     */
    public DBAdapter(Context ctx) {
        mContext = ctx;
    }

    /**
     * Closes the helper, which closes the database it handed out. mDb still refers to that closed
     * database, so open has to run again before any further call.
     */
    public void close() {
        if (mDbHelper != null){
            mDbHelper.close();
        }
    }

    /**
     * Inserts each activity row and, right after it, that activity's options, photos and
     * signatures, so one call stores a whole activity subtree. Column indexes are looked up once
     * before the loop and reused for every row. Boolean fields are stored as 1 or 0, matching the
     * == 1 checks that getActivities uses to read them back.
     */
    public void createActivities(List<Activity> activityList) {
        // The helper builds its insert statement for the activity table once; the finally block
        // closes it whether the loop ends normally or throws.
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb, "activity");
        try {
            final int wosIdColumn = inserter.getColumnIndex("wos_id");
            final int serviceIdColumn = inserter.getColumnIndex("service_id");
            final int serviceSequenceColumn = inserter.getColumnIndex("service_sequence");
            final int itemIdColumn = inserter.getColumnIndex("item_id");
            final int itemRootIdColumn = inserter.getColumnIndex("item_root_id");
            final int taskIdColumn = inserter.getColumnIndex("task_id");
            final int idColumn = inserter.getColumnIndex("activity_id");
            final int titleColumn = inserter.getColumnIndex("title");
            final int typeColumn = inserter.getColumnIndex("type");
            final int unitColumn = inserter.getColumnIndex("unit");
            final int defaultValueColumn = inserter.getColumnIndex("default_value");
            final int valueColumn = inserter.getColumnIndex("value");
            final int hasObsColumn = inserter.getColumnIndex("has_obs");
            final int obsColumn = inserter.getColumnIndex("obs");
            final int mandatoryColumn = inserter.getColumnIndex("mandatory");
            final int infoColumn = inserter.getColumnIndex("indo");
            final int fillOrderColumn = inserter.getColumnIndex("fill_order");
            final int updatedAtColumn = inserter.getColumnIndex("updated_at");
            final int syncColumn = inserter.getColumnIndex("sync");
            final int localPathColumn = inserter.getColumnIndex("local_path");
            final int serviceKeyColumn = inserter.getColumnIndex("service_key");
            final int photoGalleryColumn = inserter.getColumnIndex("photo_gallery");

            for (Activity activity : activityList) {
                // prepareForInsert starts a fresh row, so each row gets only the values bound
                // below and earlier rows leave nothing behind.
                inserter.prepareForInsert();

                inserter.bind(wosIdColumn, activity.mWosId);
                inserter.bind(serviceIdColumn, activity.mServiceId);
                inserter.bind(serviceSequenceColumn, activity.mTaskServiceSequence);
                inserter.bind(itemIdColumn, activity.mItemId);
                inserter.bind(itemRootIdColumn, activity.mItemRootId);
                inserter.bind(taskIdColumn, activity.mTaskId);
                inserter.bind(idColumn, activity.mId);
                inserter.bind(titleColumn, activity.mTitle);
                inserter.bind(typeColumn, activity.mType);
                inserter.bind(unitColumn, activity.mUnit);
                inserter.bind(defaultValueColumn, activity.mDefaultValue);
                inserter.bind(valueColumn, activity.mValue);
                inserter.bind(hasObsColumn, activity.mHasObs ? 1 : 0);
                inserter.bind(obsColumn, activity.mObs);
                inserter.bind(mandatoryColumn, activity.mMandatory ? 1 : 0);
                inserter.bind(infoColumn, activity.mInfo);
                inserter.bind(fillOrderColumn, activity.mFillOrder);
                inserter.bind(updatedAtColumn, activity.mUpdatedAt);
                inserter.bind(syncColumn, activity.mSync ? 1 : 0);
                inserter.bind(localPathColumn, activity.mLocalPath);
                inserter.bind(serviceKeyColumn, activity.mServiceKey);
                inserter.bind(photoGalleryColumn, activity.mPhotoGallery ? 1 : 0);

                // execute returns the new row id or -1; -1 becomes an exception so that the catch
                // stops the rest of the list instead of silently skipping a row.
                if (inserter.execute() == -1) throw new SQLException("insert failed");

                // Children are inserted only after their parent row went in. Each of these calls
                // opens its own InsertHelper on its own table, while this one stays open for the
                // next activity.
                if (activity.mOptions.size() > 0){
                    createOptions(activity.mOptions);
                }
                if (activity.mPhotos.size() > 0){
                    createPhotos(activity.mPhotos);
                }
                if (activity.mSignatures.size() > 0){
                    createSignatures(activity.mSignatures);
                }
            }
        } catch (Exception e) {
            // Any exception or failed insert stops the remaining rows of this list and reaches the
            // caller. Rows already executed stay unless the caller's transaction rolls back. The
            // same pattern holds for every create method built on InsertHelper.
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Inserts client groups and, after each one, its work orders through createWOSList. Unlike the
     * other child lists, createWOSList is called even when the list is empty, in which case its
     * loop inserts nothing.
     */
    public void createClientGroupList(List<ClientGroup> clientGroupList) {
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb, "clientgroup");
        try {
            final int idColumn = inserter.getColumnIndex("client_group_id");
            final int clientNameColumn = inserter.getColumnIndex("client_group_name");
            final int clientTradenameColumn = inserter.getColumnIndex("client_group_tradename");
            final int clientAddressColumn = inserter.getColumnIndex("client_group_address");
            final int clientAddressComplementColumn = inserter.getColumnIndex("client_group_address_complement");
            final int clientAddressNumberColumn = inserter.getColumnIndex("client_group_address_number");
            final int clientDistrictColumn = inserter.getColumnIndex("client_group_district");
            final int clientCityColumn = inserter.getColumnIndex("client_group_city");
            final int clientStateColumn = inserter.getColumnIndex("client_group_state");

            for (ClientGroup clientGroup : clientGroupList) {
                inserter.prepareForInsert();

                inserter.bind(idColumn, clientGroup.mId);
                inserter.bind(clientNameColumn, clientGroup.mClientName);
                inserter.bind(clientTradenameColumn, clientGroup.mClientTradename);
                inserter.bind(clientAddressColumn, clientGroup.mClientAddress);
                inserter.bind(clientAddressComplementColumn, clientGroup.mClientAddressComplement);
                inserter.bind(clientAddressNumberColumn, clientGroup.mClientAddressNumber);
                inserter.bind(clientDistrictColumn, clientGroup.mClientDistrict);
                inserter.bind(clientCityColumn, clientGroup.mClientCity);
                inserter.bind(clientStateColumn, clientGroup.mClientState);

                if (inserter.execute() == -1) throw new SQLException("insert failed");

                createWOSList(clientGroup.mWOSList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Records a photo key removed from a work order; fetchAllDeletedPhotoKey and
     * fetchAllDeletedPhotoKeyByWosId read these rows back. Returns the new row id, or -1 when
     * insert fails, because SQLiteDatabase.insert reports errors by its return value instead of
     * throwing.
     */
    public long createDeletedPhotoKey(long wosId, String photoKey) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("wos_id", wosId);
        initialValues.put("photo_key", photoKey);

        return mDb.insert("deletedphotokey", null, initialValues);
    }

    /**
     * Keeps the wos, service and sequence of a removed task occurrence for
     * fetchAllDeletedTaskService. Returns the row id, or -1 in the same way as insert.
     */
    public long createDeletedTaskService(long wosId, long serviceId, long serviceSequence) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("wos_id", wosId);
        initialValues.put("service_id", serviceId);
        initialValues.put("service_sequence", serviceSequence);

        return mDb.insert("deletedtaskservice", null, initialValues);
    }

    /**
     * Stores one device log entry. updated_at is taken from getUpdatedAtString, not from a raw
     * field of the model. These rows are read by type through fetchAllDeviceLogByType or
     * fetchAllDeviceLogByWosIdAndType and removed one at a time with deleteDeviceLogById.
     */
    public long createDeviceLog(DeviceLog deviceLog) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("wos_id", deviceLog.mWosId);
        initialValues.put("type", deviceLog.mType);
        initialValues.put("latitude", deviceLog.mLatitude);
        initialValues.put("longitude", deviceLog.mLongitude);
        initialValues.put("battery", deviceLog.mBattery);
        initialValues.put("network", deviceLog.mNetwork);
        initialValues.put("app_version", deviceLog.mAppVersion);
        initialValues.put("updated_at", deviceLog.getUpdatedAtString());

        return mDb.insert("devicelog", null, initialValues);
    }

    /**
     * Writes the domain row that fetchDomain and getDomain read. The model's mServiceKey goes into
     * the logo_image_key column, and getDomain maps that column back to mServiceKey, so the two
     * must change together.
     */
    public long createDomain(Domain domain) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", domain.mName);
        initialValues.put("client_name", domain.mClientName);
        initialValues.put("host", domain.mHost);
        initialValues.put("port", domain.mPort);
        initialValues.put("logo_image_key", domain.mServiceKey);
        initialValues.put("local_path", domain.mLocalPath);

        return mDb.insert("domain", null, initialValues);
    }

    /**
     * Inserts the title and value pairs of an item, keyed by wos, item and root item, which are
     * the keys that fetchItemProperties filters on (without the root).
     */
    public void createItemProperties(List<ItemProperty> itemPropertyList) {
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb, "itemproperty");
        try {
            final int wosIdColumn = inserter.getColumnIndex("wos_id");
            final int itemIdColumn = inserter.getColumnIndex("item_id");
            final int itemRootIdColumn = inserter.getColumnIndex("item_root_id");
            final int titleColumn = inserter.getColumnIndex("title");
            final int valueColumn = inserter.getColumnIndex("value");

            for (ItemProperty itemProperty : itemPropertyList) {
                inserter.prepareForInsert();

                inserter.bind(wosIdColumn, itemProperty.mWosId);
                inserter.bind(itemIdColumn, itemProperty.mItemId);
                inserter.bind(itemRootIdColumn, itemProperty.mItemRootId);
                inserter.bind(titleColumn, itemProperty.mTitle);
                inserter.bind(valueColumn, itemProperty.mValue);

                if (inserter.execute() == -1) throw new SQLException("insert failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Inserts items depth first: each item row, then its properties, its nested items through a
     * recursive call, its photos and its tasks. A deep tree therefore opens one InsertHelper per
     * level, and each one is closed in its own finally. Nested items go in before the item's
     * tasks, so when createTasks recomputes completion up the item chain, the child item rows that
     * getItemIsCompleted checks are already present.
     */
    public void createItens(List<Item> itemList) {
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb, "item");
        try {
            final int wosIdColumn = inserter.getColumnIndex("wos_id");
            final int itemIdColumn = inserter.getColumnIndex("item_id");
            final int rootIdColumn = inserter.getColumnIndex("root_id");
            final int orderColumn = inserter.getColumnIndex("item_order");
            final int brandColumn = inserter.getColumnIndex("brand");
            final int infoColumn = inserter.getColumnIndex("info");
            final int modelColumn = inserter.getColumnIndex("model");
            final int nameColumn = inserter.getColumnIndex("name");
            final int qrCodeColumn = inserter.getColumnIndex("qrcode");
            final int serialNumberColumn = inserter.getColumnIndex("serial_number");
            final int typeColumn = inserter.getColumnIndex("type");
            final int updatedAtColumn = inserter.getColumnIndex("updated_at");
            final int isCompleteColumn = inserter.getColumnIndex("is_complete");
            final int tagColumn = inserter.getColumnIndex("tag");
            final int capacityColumn = inserter.getColumnIndex("capacity");
            final int warrantyColumn = inserter.getColumnIndex("warranty");
            final int localPathColumn = inserter.getColumnIndex("local_path");
            final int serviceKeyColumn = inserter.getColumnIndex("service_key");

            for (Item item : itemList) {
                Log.w("Confirm8", "createItens [" + item.mWosId + "]");
                inserter.prepareForInsert();

                inserter.bind(wosIdColumn, item.mWosId);
                inserter.bind(itemIdColumn, item.mId);
                inserter.bind(rootIdColumn, item.mRootId);
                inserter.bind(orderColumn, item.mOrder);
                inserter.bind(brandColumn, item.mBrand);
                inserter.bind(infoColumn, item.mInfo);
                inserter.bind(modelColumn, item.mModel);
                inserter.bind(nameColumn, item.mName);
                inserter.bind(qrCodeColumn, item.mQrCode);
                inserter.bind(serialNumberColumn, item.mSerialNumber);
                inserter.bind(typeColumn, item.mType);
                inserter.bind(updatedAtColumn, item.mUpdatedAt);
                inserter.bind(isCompleteColumn, item.mIsCompleted ? 1 : 0);
                inserter.bind(tagColumn, item.mTag);
                inserter.bind(capacityColumn, item.mCapacity);
                inserter.bind(warrantyColumn, item.mWarranty);
                inserter.bind(localPathColumn, item.mLocalPath);
                inserter.bind(serviceKeyColumn, item.mServiceKey);

                // A failed item stops this level and, through the rethrow, every level above it.
                if (inserter.execute() == -1) throw new SQLException("insert failed");

                if (item.mProperties.size() > 0){
                    createItemProperties(item.mProperties);
                }
                if (item.mItens.size() > 0){
                    // Recursion ends when an item's mItens is empty; nesting depth is bounded only
                    // by the data passed in.
                    createItens(item.mItens);
                }
                if (item.mPhotos.size() > 0){
                    createPhotos(item.mPhotos);
                }
                if (item.mTasks.size() > 0){
                    createTasks(item.mTasks);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Inserts the options of one activity. is_selected is stored as 1 or 0 and is later changed
     * only by updateOptions, which matches on all eight key columns.
     */
    public void createOptions(List<Option> optionList) {
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb, "option");
        try {
            final int wosIdColumn = inserter.getColumnIndex("wos_id");
            final int serviceIdColumn = inserter.getColumnIndex("service_id");
            final int serviceSequenceColumn = inserter.getColumnIndex("service_sequence");
            final int itemIdColumn = inserter.getColumnIndex("item_id");
            final int itemRootIdColumn = inserter.getColumnIndex("item_root_id");
            final int taskIdColumn = inserter.getColumnIndex("task_id");
            final int activityIdIdColumn = inserter.getColumnIndex("activity_id");
            final int idColumn = inserter.getColumnIndex("option_id");
            final int titleColumn = inserter.getColumnIndex("title");
            final int isSelectedColumn = inserter.getColumnIndex("is_selected");

            for (Option option : optionList) {
                inserter.prepareForInsert();

                inserter.bind(wosIdColumn, option.mWosId);
                inserter.bind(serviceIdColumn, option.mServiceId);
                inserter.bind(serviceSequenceColumn, option.mTaskServiceSequence);
                inserter.bind(itemIdColumn, option.mItemId);
                inserter.bind(itemRootIdColumn, option.mItemRootId);
                inserter.bind(taskIdColumn, option.mTaskId);
                inserter.bind(activityIdIdColumn, option.mActivityId);
                inserter.bind(idColumn, option.mId);
                inserter.bind(titleColumn, option.mTitle);
                inserter.bind(isSelectedColumn, option.mIsSelected ? 1 : 0);

                if (inserter.execute() == -1) throw new SQLException("insert failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Single-row counterpart of createPhotos using ContentValues instead of InsertHelper; returns
     * the new row id or -1. The local_path and service_key stored here are the values that
     * updatePhoto, updatePhotoServiceKey and the without-key fetches later match on.
     */
    public long createPhoto(Photo photo) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("wos_id", photo.mWosId);
        initialValues.put("service_id", photo.mServiceId);
        initialValues.put("service_sequence", photo.mTaskServiceSequence);
        initialValues.put("item_id", photo.mItemId);
        initialValues.put("item_root_id", photo.mItemRootId);
        initialValues.put("task_id", photo.mTaskId);
        initialValues.put("activity_id", photo.mActivityId);
        initialValues.put("title", photo.mTitle);
        initialValues.put("local_path", photo.mLocalPath);
        initialValues.put("service_key", photo.mServiceKey);
        initialValues.put("updated_at", photo.mUpdatedAt);
        initialValues.put("sync", photo.mSync ? 1 : 0);

        return mDb.insert("photo", null, initialValues);
    }

    /**
     * Bulk insert of photos, called from createActivities and createItens. It binds the same
     * twelve columns that createPhoto puts.
     */
    public void createPhotos(List<Photo> photoList) {
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb, "photo");
        try {
            final int wosIdColumn = inserter.getColumnIndex("wos_id");
            final int serviceIdColumn = inserter.getColumnIndex("service_id");
            final int serviceSequenceColumn = inserter.getColumnIndex("service_sequence");
            final int itemIdColumn = inserter.getColumnIndex("item_id");
            final int itemRootIdColumn = inserter.getColumnIndex("item_root_id");
            final int taskIdColumn = inserter.getColumnIndex("task_id");
            final int activityIdColumn = inserter.getColumnIndex("activity_id");
            final int titleColumn = inserter.getColumnIndex("title");
            final int localPathColumn = inserter.getColumnIndex("local_path");
            final int serviceKeyColumn = inserter.getColumnIndex("service_key");
            final int updatedAtColumn = inserter.getColumnIndex("updated_at");
            final int syncColumn = inserter.getColumnIndex("sync");

            for (Photo photo : photoList) {
                inserter.prepareForInsert();

                inserter.bind(wosIdColumn, photo.mWosId);
                inserter.bind(serviceIdColumn, photo.mServiceId);
                inserter.bind(serviceSequenceColumn, photo.mTaskServiceSequence);
                inserter.bind(itemIdColumn, photo.mItemId);
                inserter.bind(itemRootIdColumn, photo.mItemRootId);
                inserter.bind(taskIdColumn, photo.mTaskId);
                inserter.bind(activityIdColumn, photo.mActivityId);
                inserter.bind(titleColumn, photo.mTitle);
                inserter.bind(localPathColumn, photo.mLocalPath);
                inserter.bind(serviceKeyColumn, photo.mServiceKey);
                inserter.bind(updatedAtColumn, photo.mUpdatedAt);
                inserter.bind(syncColumn, photo.mSync ? 1 : 0);

                if (inserter.execute() == -1) throw new SQLException("insert failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Inserts each service and then its tasks. createTasks ends in updateTaskStatus, which
     * rewrites the service's is_complete for the task's service id, so the value bound here can be
     * replaced during the same call.
     */
    public void createServices(List<Service> serviceList) {
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb, "service");
        try {
            final int wosIdColumn = inserter.getColumnIndex("wos_id");
            final int idColumn = inserter.getColumnIndex("service_id");
            final int taskIdColumn = inserter.getColumnIndex("task_id");
            final int nameColumn = inserter.getColumnIndex("name");
            final int infoColumn = inserter.getColumnIndex("info");
            final int mandatoryColumn = inserter.getColumnIndex("mandatory");
            final int isCompleteColumn = inserter.getColumnIndex("is_complete");

            for (Service service : serviceList) {
                inserter.prepareForInsert();

                inserter.bind(wosIdColumn, service.mWosId);
                inserter.bind(taskIdColumn, service.mTaskId);
                inserter.bind(idColumn, service.mId);
                inserter.bind(nameColumn, service.mName);
                inserter.bind(infoColumn, service.mInfo);
                inserter.bind(mandatoryColumn, service.mMandatory ? 1 : 0);
                inserter.bind(isCompleteColumn, service.mIsCompleted ? 1 : 0);

                if (inserter.execute() == -1) throw new SQLException("insert failed");

                if (service.mTasks.size() > 0){
                    createTasks(service.mTasks);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Inserts the signatures of one activity with their user, file path, remote key and sync flag.
     * updateSignature and updateSignatures later locate a row by the seven keys plus user_id.
     */
    public void createSignatures(List<Signature> signatureList) {
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb, "signature");
        try {
            final int wosIdColumn = inserter.getColumnIndex("wos_id");
            final int serviceIdColumn = inserter.getColumnIndex("service_id");
            final int serviceSequenceColumn = inserter.getColumnIndex("service_sequence");
            final int itemIdColumn = inserter.getColumnIndex("item_id");
            final int itemRootIdColumn = inserter.getColumnIndex("item_root_id");
            final int taskIdColumn = inserter.getColumnIndex("task_id");
            final int activityIdIdColumn = inserter.getColumnIndex("activity_id");
            final int userIdIdColumn = inserter.getColumnIndex("user_id");
            final int userNameColumn = inserter.getColumnIndex("user_name");
            final int localPathColumn = inserter.getColumnIndex("local_path");
            final int serviceKeyColumn = inserter.getColumnIndex("service_key");
            final int updatedAtColumn = inserter.getColumnIndex("updated_at");
            final int syncColumn = inserter.getColumnIndex("sync");

            for (Signature signature : signatureList) {
                inserter.prepareForInsert();

                inserter.bind(wosIdColumn, signature.mWosId);
                inserter.bind(serviceIdColumn, signature.mServiceId);
                inserter.bind(serviceSequenceColumn, signature.mTaskServiceSequence);
                inserter.bind(itemIdColumn, signature.mItemId);
                inserter.bind(itemRootIdColumn, signature.mItemRootId);
                inserter.bind(taskIdColumn, signature.mTaskId);
                inserter.bind(activityIdIdColumn, signature.mActivityId);
                inserter.bind(userIdIdColumn, signature.mUserId);
                inserter.bind(userNameColumn, signature.mUserName);
                inserter.bind(localPathColumn, signature.mLocalPath);
                inserter.bind(serviceKeyColumn, signature.mServiceKey);
                inserter.bind(updatedAtColumn, signature.mUpdatedAt);
                inserter.bind(syncColumn, signature.mSync ? 1 : 0);

                if (inserter.execute() == -1) throw new SQLException("insert failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Inserts a station row. The station update methods have no where clause and change every row,
     * and getStation reads only the first row the query returns, so a second row would receive the
     * same updates while never being read.
     */
    public long createStation(Station station) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("device_token", station.mDeviceToken);
        initialValues.put("device_token_status", station.mDeviceTokenStatus);
        initialValues.put("username", station.mUserName);
        initialValues.put("info", station.mInfo);
        initialValues.put("type", station.mType);
        initialValues.put("sync", station.mSync ? 1 : 0);
        initialValues.put("last_sync", station.mLastSync);
        initialValues.put("filter_date_begin", station.mFilterDateBegin);
        initialValues.put("filter_date_end", station.mFilterDateEnd);
        initialValues.put("loggedout", station.mLoggedOut ? 1 : 0);
        initialValues.put("domain", station.mDomain);

        return mDb.insert("station", null, initialValues);
    }

    /**
     * Inserts each task, then its activities, then calls updateTaskStatus so the task's
     * is_complete reflects the activities just stored; that call also sets the service status and
     * walks up the item chain. The task row has to exist before that call, because
     * updateTaskStatus reads its mandatory flag through fetchTask. With no activities,
     * updateTaskStatus returns at once and the is_complete bound here stays.
     */
    public void createTasks(List<Task> taskList) {
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb, "task");
        try {
            final int wosIdColumn = inserter.getColumnIndex("wos_id");
            final int serviceIdColumn = inserter.getColumnIndex("service_id");
            final int serviceSequenceColumn = inserter.getColumnIndex("service_sequence");
            final int itemIdColumn = inserter.getColumnIndex("item_id");
            final int itemRootIdColumn = inserter.getColumnIndex("item_root_id");
            final int taskIdColumn = inserter.getColumnIndex("task_id");
            final int nameColumn = inserter.getColumnIndex("name");
            final int typeColumn = inserter.getColumnIndex("type");
            final int infoColumn = inserter.getColumnIndex("info");
            final int mandatoryColumn = inserter.getColumnIndex("mandatory");
            final int isCompleteColumn = inserter.getColumnIndex("is_complete");

            for (Task task : taskList) {
                inserter.prepareForInsert();

                inserter.bind(wosIdColumn, task.mWosId);
                inserter.bind(serviceIdColumn, task.mServiceId);
                // Task uses mServiceSequence, while activities, options, photos and signatures use
                // mTaskServiceSequence; both fill the same service_sequence column that every
                // lookup filters on.
                inserter.bind(serviceSequenceColumn, task.mServiceSequence);
                inserter.bind(itemIdColumn, task.mItemId);
                inserter.bind(itemRootIdColumn, task.mItemRootId);
                inserter.bind(taskIdColumn, task.mId);
                inserter.bind(nameColumn, task.mName);
                inserter.bind(typeColumn, task.mType);
                inserter.bind(infoColumn, task.mInfo);
                inserter.bind(mandatoryColumn, task.mMandatory ? 1 : 0);
                inserter.bind(isCompleteColumn, task.mIsCompleted ? 1 : 0);

                if (inserter.execute() == -1) throw new SQLException("insert failed");

                if (task.mActivities.size() > 0){
                    createActivities(task.mActivities);
                }

                updateTaskStatus(task.mActivities);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Stores one JSON text per task of a work order; getTaskJson reads it back by wos and task id.
     */
    public void createTasksJson(List<TaskJson> taskJsonList) {
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb, "taskjson");
        try {
            final int wosIdColumn = inserter.getColumnIndex("wos_id");
            final int taskIdColumn = inserter.getColumnIndex("task_id");
            final int jsonColumn = inserter.getColumnIndex("json");

            for (TaskJson taskJson : taskJsonList) {
                inserter.prepareForInsert();

                inserter.bind(wosIdColumn, taskJson.mWosId);
                inserter.bind(taskIdColumn, taskJson.mTaskId);
                inserter.bind(jsonColumn, taskJson.mJson);

                if (inserter.execute() == -1) throw new SQLException("insert failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Inserts the users of a work order, with lead stored as 1 or 0.
     */
    public void createUsers(List<User> userList) {
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb,     "user");
        try {
            final int wosIdColumn = inserter.getColumnIndex("wos_id");
            final int idColumn = inserter.getColumnIndex("user_id");
            final int usernameColumn = inserter.getColumnIndex("user_name");
            final int leadColumn = inserter.getColumnIndex("lead");

            for (User user : userList) {
                inserter.prepareForInsert();

                inserter.bind(wosIdColumn, user.mWosId);
                inserter.bind(idColumn, user.mId);
                inserter.bind(usernameColumn, user.mUsername);
                inserter.bind(leadColumn, user.mLead ? 1 : 0);

                if (inserter.execute() == -1) throw new SQLException("insert failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Inserts work order rows only and does not descend into users, services, items or tasks;
     * updateWOS inserts those for one work order. Columns such as obs, checkin_at and the client_
     * fields are not bound here and are filled by updateWOS.
     */
    public void createWOSList(List<WOS> wosList) {
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDb, "wos");
        try {
            final int clientGroupIdColumn = inserter.getColumnIndex("client_group_id");
            final int idColumn = inserter.getColumnIndex("wos_id");
            final int infoColumn = inserter.getColumnIndex("info");
            final int descriptionColumn = inserter.getColumnIndex("description");
            final int leadColumn = inserter.getColumnIndex("lead");
            final int toleranceBeforeMinutesColumn = inserter.getColumnIndex("tolerance_before_minutes");
            final int toleranceAfterMinutesColumn = inserter.getColumnIndex("tolerance_after_minutes");
            final int startDateColumn = inserter.getColumnIndex("start_date");
            final int startDateToleranceBeforeSecondsColumn = inserter.getColumnIndex("start_date_tolerance_before_seconds");
            final int startDateToleranceAfterSecondsColumn = inserter.getColumnIndex("start_date_tolerance_after_seconds");
            final int startDateSecondsColumn = inserter.getColumnIndex("start_date_seconds");
            final int endDateColumn = inserter.getColumnIndex("end_date");
            final int endDateSecondsColumn = inserter.getColumnIndex("end_date_seconds");
            final int statusColumn = inserter.getColumnIndex("status");
            final int statusDescriptionColumn = inserter.getColumnIndex("status_description");
            final int updatedAtColumn = inserter.getColumnIndex("updated_at");
            final int clientNameColumn = inserter.getColumnIndex("client_name");
            final int priorityColumn = inserter.getColumnIndex("priority");
            final int syncColumn = inserter.getColumnIndex("sync");
            final int syncingColumn = inserter.getColumnIndex("syncing");

            for (WOS wos : wosList) {
                inserter.prepareForInsert();

                inserter.bind(clientGroupIdColumn, wos.mClientGroupId);
                inserter.bind(idColumn, wos.mId);
                inserter.bind(infoColumn, wos.mInfo);
                inserter.bind(descriptionColumn, wos.mDescription);
                inserter.bind(leadColumn, wos.mLead ? 1 : 0);
                inserter.bind(toleranceBeforeMinutesColumn, wos.mToleranceBeforeMinutes);
                inserter.bind(toleranceAfterMinutesColumn, wos.mToleranceAfterMinutes);
                // start_date is stored as given, while the _seconds columns hold the numbers that
                // fetchAllWOS and fetchWOSByClientGroupId sort on and that fetchWOSByStatusQrCode
                // compares with.
                inserter.bind(startDateColumn, wos.mStartDate);
                inserter.bind(startDateToleranceBeforeSecondsColumn, wos.mStartDateToleranceBeforeSeconds);
                inserter.bind(startDateToleranceAfterSecondsColumn, wos.mStartDateToleranceAfterSeconds);
                inserter.bind(startDateSecondsColumn, wos.mStartDateSeconds);
                inserter.bind(endDateColumn, wos.mEndDate);
                inserter.bind(endDateSecondsColumn, wos.mEndDateSeconds);
                inserter.bind(statusColumn, wos.mStatus);
                inserter.bind(statusDescriptionColumn, wos.mStatusDescription);
                inserter.bind(updatedAtColumn, wos.mUpdated_at);
                inserter.bind(clientNameColumn, wos.mClientName);
                inserter.bind(priorityColumn, wos.mPriority);
                inserter.bind(syncColumn, wos.mSync ? 1 : 0);
                inserter.bind(syncingColumn, wos.mSyncing ? 1 : 0);

                if (inserter.execute() == -1) throw new SQLException("insert failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("insert failed", e);
        } finally {
            inserter.close();
        }
    }

    /**
     * Each deleteAll method empties one table with a null where clause and logs what delete
     * returns. None of them cascades, so clearing a work order tree takes one call per table:
     * activities, options, photos and signatures are separate tables.
     */
    public boolean deleteAllActivities() {
        int childResult = mDb.delete("activity", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    /**
     * Clears client groups only; their work orders stay in wos until deleteAllWOS runs.
     */
    public boolean deleteAllClientGroup() {
        int childResult = mDb.delete("clientgroup", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    /**
     * Empties the list of removed photo keys that fetchAllDeletedPhotoKey returns.
     */
    public boolean deleteAllDeletedPhotoKey() {
        int childResult = mDb.delete("deletedphotokey", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    /**
     * Empties the removed task occurrences that fetchAllDeletedTaskService returns.
     */
    public boolean deleteAllDeletedTaskService() {
        int childResult = mDb.delete("deletedtaskservice", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    /**
     * Removes every device log row of every type; deleteDeviceLogById removes a single row.
     */
    public boolean deleteAllDeviceLog() {
        int childResult = mDb.delete("devicelog", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    /**
     * Removes the domain row that getDomain reads, after which getDomain returns null.
     */
    public boolean deleteAllDomains() {
        int childResult = mDb.delete("domain", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    public boolean deleteAllItemProperties() {
        int childResult = mDb.delete("itemproperty", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    public boolean deleteAllItens() {
        int childResult = mDb.delete("item", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    public boolean deleteAllOptions() {
        int childResult = mDb.delete("option", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    public boolean deleteAllPhotos() {
        int childResult = mDb.delete("photo", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    public boolean deleteAllServices() {
        int childResult = mDb.delete("service", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    public boolean deleteAllSignatures() {
        int childResult = mDb.delete("signature", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    /**
     * Removes the station row, after which getStation returns null.
     */
    public boolean deleteAllStations() {
        int childResult = mDb.delete("station", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    public boolean deleteAllTasks() {
        int childResult = mDb.delete("task", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    public boolean deleteAllTasksJson() {
        int childResult = mDb.delete("taskjson", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    public boolean deleteAllUsers() {
        int childResult = mDb.delete("user", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    /**
     * Removes every work order row but none of the users, services, items or tasks stored under
     * them.
     */
    public boolean deleteAllWOS() {
        int childResult = mDb.delete("wos", null, null);
        Log.w("Confirm8", Integer.toString(childResult));
        return (childResult > 0);
    }

    /**
     * Removes one device log row by its _id, the key that every fetch method returns in its first
     * column.
     */
    public boolean deleteDeviceLogById(int deviceLogId) {
        String where = "_id = " + deviceLogId;

        int result = mDb.delete("devicelog", where, null);
        Log.w("Confirm8", Integer.toString(result));
        return (result > 0);
    }

    /**
     * Deletes activities by wos, task, sequence and service, then their options, signatures and
     * photos. The result reflects only the activity table, so false is possible while child rows
     * were still removed.
     */
    public boolean deleteServiceTaskActivitiesBySequence(long wosId, long taskId, long serviceSequence, long serviceId) {
        // The three numeric ids are written into the SQL text, while service_id is passed as a
        // bound argument; both forms compare the same values.
        String where = "wos_id = " + wosId + " AND task_id = " + taskId + " AND service_sequence = " + serviceSequence + " AND service_id = ?";

        int result = mDb.delete("activity", where, new String[]{String.valueOf(serviceId)});
        Log.w("Confirm8", Integer.toString(result));
        // The child deletes use the same four keys and no activity_id, so every option, signature
        // and photo under any activity of that task occurrence is removed, for every item.
        deleteServiceTaskActivitiesOptionsBySequence(wosId, taskId, serviceSequence, serviceId);
        deleteServiceTaskActivitiesSignaturesBySequence(wosId, taskId, serviceSequence, serviceId);
        deleteServiceTaskActivitiesPhotosBySequence(wosId, taskId, serviceSequence, serviceId);
        return (result > 0);
    }

    /**
     * Removes the options of one task occurrence for all activities and items. Returns true only
     * if at least one option row was removed.
     */
    public boolean deleteServiceTaskActivitiesOptionsBySequence(long wosId, long taskId, long serviceSequence, long serviceId) {
        String where = "wos_id = " + wosId + " AND task_id = " + taskId + " AND service_sequence = " + serviceSequence + " AND service_id = ?";

        int result = mDb.delete("option", where, new String[]{String.valueOf(serviceId)});
        Log.w("Confirm8", Integer.toString(result));
        return (result > 0);
    }

    /**
     * Removes the photos of one task occurrence for all activities and items, with the same
     * four-key match.
     */
    public boolean deleteServiceTaskActivitiesPhotosBySequence(long wosId, long taskId, long serviceSequence, long serviceId) {
        String where = "wos_id = " + wosId + " AND task_id = " + taskId + " AND service_sequence = " + serviceSequence + " AND service_id = ?";

        int result = mDb.delete("photo", where, new String[]{String.valueOf(serviceId)});
        Log.w("Confirm8", Integer.toString(result));
        return (result > 0);
    }

    /**
     * Removes the signatures of one task occurrence for all activities and items, with the same
     * four-key match.
     */
    public boolean deleteServiceTaskActivitiesSignaturesBySequence(long wosId, long taskId, long serviceSequence, long serviceId) {
        String where = "wos_id = " + wosId + " AND task_id = " + taskId + " AND service_sequence = " + serviceSequence + " AND service_id = ?";

        int result = mDb.delete("signature", where, new String[]{String.valueOf(serviceId)});
        Log.w("Confirm8", Integer.toString(result));
        return (result > 0);
    }

    /**
     * Deletes the task rows for one wos, task, sequence and service, then the activities, options,
     * signatures and photos under the same four keys. item_id does not narrow this, so every
     * item's copy of that task and sequence goes. The return value reports only task rows.
     */
    public boolean deleteServiceTaskBySequence(long wosId, long taskId, long serviceSequence, long serviceId) {
        String where = "wos_id = " + wosId + " AND task_id = " + taskId + " AND service_sequence = " + serviceSequence + " AND service_id = ?";

        int result = mDb.delete("task", where, new String[]{String.valueOf(serviceId)});
        Log.w("Confirm8", Integer.toString(result));
        // Runs after the task delete; the activity delete in turn removes options, signatures and
        // photos, so one call clears four levels.
        deleteServiceTaskActivitiesBySequence(wosId, taskId, serviceSequence, serviceId);
        return (result > 0);
    }

    /**
     * Activities of one task occurrence, matched on all five ids and ordered by fill_order, so
     * getActivities returns them in fill order. item_root_id is not part of the match.
     */
    public Cursor fetchActivities(long wosId, long itemId, long taskId, long serviceId, long serviceSequence) {
        String[] columns = getActivityTableColumns();

        String where = "wos_id = " + wosId + " AND item_id = " + itemId + " AND task_id = " + taskId + " AND service_id = " + serviceId + " AND service_sequence = " + serviceSequence;
        String sort = "fill_order ASC";

        Cursor c = mDb.query("activity", columns, where, null, null, null, sort);
        // Every fetch method positions the cursor like this and leaves it open. On an empty
        // result, moveToFirst simply returns false, so callers check getCount before reading and
        // must close the cursor themselves.
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * The boolean becomes 1 or 0, matching how the create and update methods store sync.
     */
    public Cursor fetchActivitiesByWosIdAndSync(long wosId, boolean sync) {
        String[] columns = getActivityTableColumns();

        String where = "wos_id = " + wosId + " AND sync = " + (sync ? 1 : 0);

        Cursor c = mDb.query("activity", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Returns every client group in table order, with no sort.
     */
    public Cursor fetchAllClientGroups() {
        String[] columns = getClientGroupTableColumns();

        Cursor c = mDb.query("clientgroup", columns, null, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    public Cursor fetchAllDeletedPhotoKey() {
        String[] columns = getDeletedPhotoKeyTableColumns();

        Cursor c = mDb.query("deletedphotokey", columns, null, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Limits the removed photo keys to one work order.
     */
    public Cursor fetchAllDeletedPhotoKeyByWosId(long wosId) {
        String[] columns = getDeletedPhotoKeyTableColumns();

        String where = "wos_id = " + wosId;

        Cursor c = mDb.query("deletedphotokey", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    public Cursor fetchAllDeletedTaskService() {
        String[] columns = getDeletedTaskServiceTableColumns();

        Cursor c = mDb.query("deletedtaskservice", columns, null, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * type is passed as a bound argument. String.valueOf turns a null type into the text null
     * rather than SQL NULL, so a null type matches only rows whose type is that text.
     */
    public Cursor fetchAllDeviceLogByType(String type) {
        String[] columns = getDeviceLogTableColumns();

        String where = "type = ?";
        String[] wArgs = new String[]{String.valueOf(type)};

        Cursor c = mDb.query("devicelog", columns, where, wArgs, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Same as fetchAllDeviceLogByType, narrowed to one work order, whose id is written into the
     * SQL text.
     */
    public Cursor fetchAllDeviceLogByWosIdAndType(long wosId, String type) {
        String[] columns = getDeviceLogTableColumns();

        String where = "wos_id = " + wosId + " AND type = ?";
        String[] wArgs = new String[]{String.valueOf(type)};

        Cursor c = mDb.query("devicelog", columns, where, wArgs, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Sorted by start_date_seconds ascending, so the work order with the smallest value comes
     * first.
     */
    public Cursor fetchAllWOS() {
        String[] columns = getWOSTableColumns();

        String sort = "start_date_seconds ASC";

        Cursor c = mDb.query("wos", columns, null, null, null, null, sort);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Reads every domain row; getDomain uses only the first.
     */
    public Cursor fetchDomain() {
        String[] columns = getDomainTableColumns();

        Cursor c = mDb.query("domain", columns, null, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * One item of a work order; getItemRootFromItem and getItemRootNameFromItem run this same
     * query directly instead of calling this method.
     */
    public Cursor fetchItem(long wosId, long itemId) {
        String[] columns = getItemTableColumns();

        String where = "wos_id = " + wosId + " AND item_id = " + itemId;

        Cursor c = mDb.query("item", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * qrCode is bound as an argument, while the wos id is written into the SQL text.
     */
    public Cursor fetchItemByQrCode(long wosId, String qrCode) {
        String[] columns = getItemTableColumns();

        String where = "wos_id = " + wosId + " AND qrcode = ? ";
        String[] wArgs = new String[]{String.valueOf(qrCode)};

        Cursor c = mDb.query("item", columns, where, wArgs, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Finds items with the given QR code across several work orders at once. The ids are joined
     * into a comma-separated IN list; for example, ids 5 and 9 give wos_id IN (5,9).
     */
    public Cursor fetchItemByQrCodeAndWOSIds(String qrCode, List<WOS> wosList) {
        String[] columns = getItemTableColumns();

        String idList = "";

        // A comma follows every id except the last; with an empty list the string stays empty.
        for (int i=0; i<wosList.size(); i++){
            idList += wosList.get(i).mId;
            if (i<(wosList.size()-1)){
                idList += ",";
            }
        }

        String where = "wos_id IN (" + idList + ") AND qrcode = ? ";
        String[] wArgs = new String[]{String.valueOf(qrCode)};

        Cursor c = mDb.query("item", columns, where, wArgs, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Properties of one item; getItemProperties copies the wos and item ids from its arguments and
     * reads the rest from these rows.
     */
    public Cursor fetchItemProperties(long wosId, long itemId) {
        String[] columns = getItemPropertyTableColumns();

        String where = "wos_id = " + wosId + " AND item_id = " + itemId;

        Cursor c = mDb.query("itemproperty", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Returns the direct children of rootId only, not deeper descendants. rootId 0 selects the
     * items stored with root_id 0, which getItemIsCompleted checks when called with item id 0.
     */
    public Cursor fetchItens(long wosId, long rootId) {
        String[] columns = getItemTableColumns();

        String where = "wos_id = " + wosId + " AND root_id = " + rootId;

        Cursor c = mDb.query("item", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Options of one activity, matched on all six ids; item_root_id is not part of the match.
     */
    public Cursor fetchOptions(long wosId, long itemId, long taskId, long serviceId, long serviceSequence, long activityId) {
        String[] columns = getOptionTableColumns();

        String where = "wos_id = " + wosId + " AND item_id = " + itemId + " AND task_id = " + taskId + " AND service_id = " + serviceId + " AND service_sequence = " + serviceSequence + " AND activity_id = " + activityId;

        Cursor c = mDb.query("option", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Photos of one activity, matched on the same six ids as fetchOptions.
     */
    public Cursor fetchPhotos(long wosId, long itemId, long taskId, long serviceId, long serviceSequence, long activityId) {
        String[] columns = getPhotoTableColumns();

        String where = "wos_id = " + wosId + " AND item_id = " + itemId + " AND task_id = " + taskId + " AND service_id = " + serviceId + " AND service_sequence = " + serviceSequence + " AND activity_id = " + activityId;

        Cursor c = mDb.query("photo", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Photos across all work orders with the given sync flag.
     */
    public Cursor fetchPhotosBySync(boolean sync) {
        String[] columns = getPhotoTableColumns();

        String where = "sync = " + (sync ? 1 : 0);

        Cursor c = mDb.query("photo", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Every photo of one work order, whatever its sync state or activity.
     */
    public Cursor fetchPhotosByWosId(long wosId) {
        String[] columns = getPhotoTableColumns();

        String where = "wos_id = " + wosId;

        Cursor c = mDb.query("photo", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Photos of one work order with the given sync flag.
     */
    public Cursor fetchPhotosByWosIdAndSync(long wosId, boolean sync) {
        String[] columns = getPhotoTableColumns();

        String where = "wos_id = " + wosId + " AND sync = " + (sync ? 1 : 0);

        Cursor c = mDb.query("photo", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * A photo counts as lacking a key when service_key is NULL or the empty string; both tests are
     * needed because SQL comparison with '' never matches NULL. The parentheses keep the OR from
     * escaping the wos_id filter.
     */
    public Cursor fetchPhotosByWosIdWithoutServiceKey(long wosId) {
        String[] columns = getPhotoTableColumns();

        String where = "wos_id = " + wosId + " AND (service_key IS NULL OR service_key = '')";

        Cursor c = mDb.query("photo", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * The same test across all work orders; with no other condition, no parentheses are needed.
     */
    public Cursor fetchPhotosWithoutServiceKey() {
        String[] columns = getPhotoTableColumns();

        String where = "service_key IS NULL OR service_key = ''";

        Cursor c = mDb.query("photo", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Unlike most fetch methods, this one moves to the first row only when rows exist, so an empty
     * cursor is returned unmoved.
     */
    public Cursor fetchServices(long wosId) {
        String[] columns = getServiceTableColumns();

        String where = "wos_id = " + wosId;

        Cursor c = mDb.query("service", columns, where, null, null, null, null);
        if (c != null && c.getCount()>0){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Signatures of one activity, matched on all six ids; fetchSignaturesBySync adds the sync
     * flag.
     */
    public Cursor fetchSignatures(long wosId, long itemId, long taskId, long serviceId, long serviceSequence, long activityId) {
        String[] columns = getSignatureTableColumns();

        String where = "wos_id = " + wosId + " AND item_id = " + itemId + " AND task_id = " + taskId + " AND service_id = " + serviceId + " AND service_sequence = " + serviceSequence + " AND activity_id = " + activityId;

        Cursor c = mDb.query("signature", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    public Cursor fetchSignaturesBySync(long wosId, long itemId, long taskId, long serviceId, long serviceSequence, long activityId, boolean sync) {
        String[] columns = getSignatureTableColumns();

        String where = "wos_id = " + wosId + " AND item_id = " + itemId + " AND task_id = " + taskId + " AND service_id = " + serviceId + " AND service_sequence = " + serviceSequence + " AND activity_id = " + activityId + " AND sync = " + (sync ? 1 : 0);

        Cursor c = mDb.query("signature", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Signatures of one work order with the given sync flag, across all of its activities.
     */
    public Cursor fetchSignaturesByWosIdAndSyncStatus(long wosId, boolean sync) {
        String[] columns = getSignatureTableColumns();

        String where = "wos_id = " + wosId + " AND sync = " + (sync ? 1 : 0);

        Cursor c = mDb.query("signature", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Signatures of one work order whose service_key is NULL or empty, with the same two-part test
     * as the photo query.
     */
    public Cursor fetchSignaturesByWosIdAndWithOutServiceKey(long wosId) {

        String[] columns = getSignatureTableColumns();

        String where = "wos_id = " + wosId + " AND (service_key is NULL OR service_key = '') ";

        Cursor c = mDb.query("signature", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Lists the station columns inline instead of through a column helper; getStation reads them
     * by name.
     */
    public Cursor fetchStation() {
        String[] columns = new String[] {"_id", "device_token", "device_token_status", "username", "info", "type", "sync", "last_sync", "filter_date_begin", "filter_date_end", "loggedout", "domain"};

        Cursor c = mDb.query("station", columns, null, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Matches one task occurrence by all six keys, including item_root_id, which fetchTasks does
     * not use. updateTaskStatus reads the mandatory flag from the first row this returns.
     */
    public Cursor fetchTask(long wosId, long itemId, long itemRootId, long taskId, long serviceId, long serviceSequence) {
        String[] columns = getTaskTableColumns();

        String where = "wos_id = " + wosId + " AND item_id = " + itemId + " AND item_root_id = " + itemRootId + " AND service_id = " + serviceId + " AND service_sequence = " + serviceSequence + " AND task_id = " + taskId;
        String sort = null;

        Cursor c = mDb.query("task", columns, where, null, null, null, sort);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Returns the JSON rows for one task of one work order; getTaskJson reads only the first.
     */
    public Cursor fetchTaskJsonByWosIdAndTaskId(long wosId, long taskId) {
        String[] columns = getTaskJsonTableColumns();

        String where = "wos_id = " + wosId + " AND task_id = " + taskId;

        Cursor c = mDb.query("taskjson", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * serviceId 0 selects the tasks stored with service_id 0, which getItemIsCompleted treats as
     * the item's own tasks. Every service_sequence is included, so repeated occurrences of a task
     * all come back.
     */
    public Cursor fetchTasks(long wosId, long itemId, long serviceId) {
        String[] columns = getTaskTableColumns();

        String where = "wos_id = " + wosId + " AND item_id = " + itemId +  " AND service_id = " + serviceId;

        Cursor c = mDb.query("task", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Users of one work order, in table order.
     */
    public Cursor fetchUsers(long wosId) {
        String[] columns = getUserTableColumns();

        String where = "wos_id = " + wosId;

        Cursor c = mDb.query("user", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Work orders of one client group, sorted like fetchAllWOS.
     */
    public Cursor fetchWOSByClientGroupId(long clientGroupId) {
        String[] columns = getWOSTableColumns();

        String where = "client_group_id = " + clientGroupId;

        String sort = "start_date_seconds ASC";

        Cursor c = mDb.query("wos", columns, where, null, null, null, sort);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Moves to the first row only when the work order exists, like fetchServices.
     */
    public Cursor fetchWOSById(long wosId) {
        String[] columns = getWOSTableColumns();

        String where = "wos_id = " + wosId;

        Cursor c = mDb.query("wos", columns, where, null, null, null, null);
        if (c != null && c.getCount()>0){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Selects the work orders that a QR scan may open: synced ones (sync = 1) whose status is
     * executing or scheduled, and which either have both tolerances set to -1, taken here as no
     * time window, or have stored window bounds that surround now. For example, a scheduled,
     * synced work order with tolerances -1 and -1 matches at any time.
     */
    public Cursor fetchWOSByStatusQrCode() {
        String[] columns = getWOSTableColumns();

        // now is milliseconds since the epoch, from Date.getTime, and enters the comparison as is
        // against the stored start_date_tolerance values.
        long now = new Date().getTime();

        // The WOSStatus constants are quoted into the SQL text, so status is compared as a string.
        String where =
                "((" +
                "tolerance_before_minutes = -1 AND tolerance_after_minutes = -1" +
                ") OR (" +
                "start_date_tolerance_before_seconds <= " + now + " AND start_date_tolerance_after_seconds >= " + now +
                ")) AND sync = 1" +
                " AND (status = '" + WOSStatus.EXECUTING + "'" + " OR status = '" + WOSStatus.SCHEDULED + "'" + ") ";

        Cursor c = mDb.query("wos", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Work orders across all client groups with the given sync flag.
     */
    public Cursor fetchWOSBySync(boolean sync) {
        String[] columns = getWOSTableColumns();

        String where = "sync = " + (sync ? 1 : 0);

        Cursor c = mDb.query("wos", columns, where, null, null, null, null);
        if (c != null){
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Builds Activity objects for one task occurrence in fill order. The five key ids are copied
     * from the arguments and the rest from each row, then the activity's options, signatures and
     * photos are attached with one query each. For n activities this runs 1 + 3n queries.
     */
    public List<Activity> getActivities(long wosId, long itemId, long taskId, long serviceId, long serviceSequence){
        List<Activity> list = new ArrayList<Activity>();

        Cursor c = fetchActivities(wosId, itemId, taskId, serviceId, serviceSequence);
        if ( c != null && c.getCount()>0){
            // Repeats the move already made in fetchActivities; the do-while needs the cursor on a
            // row before the first read.
            c.moveToFirst();
            do {
                Activity activity = new Activity();

                activity.mWosId = wosId;
                activity.mItemId = itemId;
                activity.mTaskId = taskId;
                activity.mServiceId = serviceId;
                activity.mTaskServiceSequence = serviceSequence;
                // item_root_id is not a query key here, so it is the one key read from the row.
                activity.mItemRootId = c.getLong(c.getColumnIndex("item_root_id"));
                activity.mId = c.getLong(c.getColumnIndex("activity_id"));
                activity.mTitle = c.getString(c.getColumnIndex("title"));
                activity.mType = c.getString(c.getColumnIndex("type"));
                activity.mUnit = c.getString(c.getColumnIndex("unit"));
                activity.mDefaultValue = c.getString(c.getColumnIndex("default_value"));
                activity.mValue = c.getString(c.getColumnIndex("value"));
                activity.mHasObs = (c.getInt(c.getColumnIndex("has_obs")) == 1);
                activity.mObs = c.getString(c.getColumnIndex("obs"));
                activity.mMandatory = (c.getInt(c.getColumnIndex("mandatory")) == 1);
                // The info text is stored in the column named indo, the same name createActivities
                // binds, so reads and writes agree.
                activity.mInfo = c.getString(c.getColumnIndex("indo"));
                activity.mFillOrder = c.getInt(c.getColumnIndex("fill_order"));
                activity.mUpdatedAt = c.getLong(c.getColumnIndex("updated_at"));
                activity.mSync = (c.getInt(c.getColumnIndex("sync")) == 1);
                activity.mLocalPath = c.getString(c.getColumnIndex("local_path"));
                activity.mServiceKey = c.getString(c.getColumnIndex("service_key"));
                activity.mPhotoGallery = (c.getInt(c.getColumnIndex("photo_gallery")) == 1);

                // The lists are appended to, not replaced, so each holds whatever a new Activity
                // starts with plus these rows.
                activity.mOptions.addAll(getOptions(wosId, itemId, taskId,serviceId, serviceSequence, activity.mId));
                activity.mSignatures.addAll(getSignatures(wosId, itemId, taskId, serviceId, serviceSequence, activity.mId));
                activity.mPhotos.addAll(getPhotos(wosId, itemId, taskId, serviceId, serviceSequence, activity.mId));

                list.add(activity);

            } while (c.moveToNext());
        }

        // Closed on both the empty and the filled path; the children were already read through
        // their own cursors.
        if (c != null){
            c.close();
        }

        return list;
    }

    /**
     * Column list shared by the activity queries. getActivities looks columns up by name, so the
     * order does not matter, but a name missing from this array makes getColumnIndex return -1.
     */
    String[] getActivityTableColumns(){
        return new String[] {"_id", "wos_id", "service_id", "service_sequence", "item_id", "item_root_id", "task_id", "activity_id", "title", "type", "unit", "default_value", "value", "has_obs", "obs", "mandatory", "indo", "fill_order", "updated_at", "sync", "local_path", "service_key", "photo_gallery"};
    }

    /**
     * Columns read for client groups; no method here maps them back into ClientGroup objects.
     */
    String[] getClientGroupTableColumns(){
        return new String[] {"_id", "client_group_id", "client_group_name", "client_group_tradename", "client_group_address", "client_group_address_complement", "client_group_address_number", "client_group_city", "client_group_district", "client_group_state" };
    }

    /**
     * Counts the direct children of an item. COUNT always yields one row, so the result is 0 only
     * when no child matches, never because the row was missing.
     */
    public int getCountItemsByWosIdAndItemRootId(long wosId, long itemRootId){
        int count = 0;

        String[] params = { String.valueOf(wosId), String.valueOf(itemRootId) };

        String sql = "SELECT COUNT (*) FROM item " +
                             "WHERE wos_id=? " +
                             "AND root_id=? ";

        Cursor c = mDb.rawQuery(sql, params);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();

            count = c.getInt(0);
        }

        if (c != null){
            c.close();
        }

        return count;
    }

    /**
     * Counts the tasks of one item whose mandatory column equals the given value (1 for mandatory,
     * 0 for optional), across every service and sequence; is_complete is not part of the filter.
     */
    public int getCountMandatoryTasksIncomplete(long wosId, long itemId, long mandatory){
        int count = 0;

        String[] params = { String.valueOf(wosId), String.valueOf(itemId), String.valueOf(mandatory) };

        String sql = "SELECT COUNT (*) FROM task " +
                             "WHERE wos_id=? " +
                             "AND item_id=? " +
                             "AND mandatory=? ";

        Cursor c = mDb.rawQuery(sql, params);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();

            count = c.getInt(0);
        }

        if (c != null){
            c.close();
        }

        return count;
    }

    /**
     * Counts the services of one work order; getItemIsCompleted and getServicesCompleted check
     * their is_complete values.
     */
    public int getCountServicesByWosId(long wosId){
        int count = 0;

        String[] params = { String.valueOf(wosId) };

        String sql = "SELECT COUNT (*) FROM service " +
                             "WHERE wos_id=? ";

        Cursor c = mDb.rawQuery(sql, params);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();

            count = c.getInt(0);
        }

        if (c != null){
            c.close();
        }

        return count;
    }

    /**
     * Binds 0 as the service id, so only the item's tasks stored with service_id 0 are counted,
     * the same set fetchTasks returns for service 0.
     */
    public int getCountTasksByWosIdAndItemId(long wosId, long itemId){
        int count = 0;

        String[] params = { String.valueOf(wosId), String.valueOf(itemId), String.valueOf(0) };

        String sql = "SELECT COUNT (*) FROM task " +
                             "WHERE wos_id=? " +
                             "AND item_id=? " +
                             "AND service_id=? ";

        Cursor c = mDb.rawQuery(sql, params);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();

            count = c.getInt(0);
        }

        if (c != null){
            c.close();
        }

        return count;
    }

    /**
     * Queries the service table, not task, so it counts the service rows that match both ids.
     */
    public int getCountTasksByWosIdAndServiceId(long wosId, long serviceId){
        int count = 0;

        String[] params = { String.valueOf(wosId), String.valueOf(serviceId) };

        String sql = "SELECT COUNT (*) FROM service " +
                             "WHERE wos_id=? " +
                             "AND service_id=? ";

        Cursor c = mDb.rawQuery(sql, params);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();

            count = c.getInt(0);
        }

        if (c != null){
            c.close();
        }

        return count;
    }

    /**
     * Counts work orders, across the whole table, whose syncing flag equals the given boolean.
     */
    public int getCountWosIsSyncing(boolean syncing){
        int count = 0;

        String[] params = { String.valueOf(syncing ? 1 : 0) };

        String sql = "SELECT COUNT (*) FROM wos " +
                             "WHERE syncing=? ";

        Cursor c = mDb.rawQuery(sql, params);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();

            count = c.getInt(0);
        }

        if (c != null){
            c.close();
        }

        return count;
    }

    /**
     * Columns of deletedphotokey, as written by createDeletedPhotoKey.
     */
    String[] getDeletedPhotoKeyTableColumns(){
        return new String[] {"_id", "wos_id", "photo_key"};
    }

    /**
     * Columns of deletedtaskservice, as written by createDeletedTaskService.
     */
    String[] getDeletedTaskServiceTableColumns(){
        return new String[] {"_id", "wos_id", "service_id", "service_sequence"};
    }

    /**
     * Columns of devicelog, as written by createDeviceLog.
     */
    String[] getDeviceLogTableColumns(){
        return new String[] {"_id", "wos_id", "type", "latitude", "longitude", "battery", "network", "app_version", "updated_at"};
    }

    /**
     * Reads the first domain row without moving the cursor, relying on fetchDomain having moved
     * it, and returns null when the table is empty.
     */
    public Domain getDomain(){
        Domain domain = null;

        Cursor c = fetchDomain();
        if ( c != null && c.getCount()>0) {
            domain = new Domain();
            domain.mName = c.getString(c.getColumnIndex("name"));
            domain.mClientName = c.getString(c.getColumnIndex("client_name"));
            domain.mHost = c.getString(c.getColumnIndex("host"));
            domain.mPort = c.getInt(c.getColumnIndex("port"));
            domain.mServiceKey = c.getString(c.getColumnIndex("logo_image_key"));
            domain.mLocalPath = c.getString(c.getColumnIndex("local_path"));
            c.close();
        }else{
            if (c != null && !c.isClosed()){
                c.close();
            }
        }
        return domain;
    }

    String[] getDomainTableColumns(){
        return new String[] {"_id", "name", "client_name", "host", "port", "logo_image_key", "local_path"};
    }

    /**
     * Decides whether an item is complete from three checks in order: every child item, every task
     * the item has under service_id 0, and, for item id 0 only, every service of the work order.
     * The first row with is_complete 0 returns false at once; when nothing is found to check, the
     * result stays true. For example, an item with two complete children and one incomplete task
     * gets false from the second check.
     */
    public boolean getItemIsCompleted(long wosId, long itemId) {
        boolean isCompleted = true;

        // Verifica os Itens do Item
        Cursor c;
        c = fetchItens(wosId, itemId);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                isCompleted = (c.getInt( c.getColumnIndex( "is_complete" ) ) == 1);

                // The cursor is closed before the early return, since the close below is skipped
                // on this path.
                if (!isCompleted){
                    c.close();
                    return isCompleted;
                }

            } while (c.moveToNext());
        }

        if (c != null){
            c.close();
        }

        // Verifica as Tasks do Item
        c = fetchTasks(wosId, itemId, 0);
        // Only tasks with service_id 0 count here; tasks under a real service are judged through
        // the service rows instead.
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                isCompleted = (c.getInt(c.getColumnIndex("is_complete")) == 1);

                if (!isCompleted){
                    c.close();
                    return isCompleted;
                }

            } while (c.moveToNext());
        }

        if (c != null){
            c.close();
        }

        // The walk in updateItensStatus ends with a call for item id 0, and only that last step
        // folds in the services of the work order.
        if (itemId == 0){
            // Verifica os Services
            c = fetchServices(wosId);
            if ( c != null && c.getCount()>0){
                c.moveToFirst();
                do {
                    isCompleted = (c.getInt( c.getColumnIndex( "is_complete" ) ) == 1);

                    if (!isCompleted){
                        c.close();
                        return isCompleted;
                    }

                } while (c.moveToNext());
            }

            if (c != null){
                c.close();
            }
        }

        return isCompleted;
    }

    /**
     * Properties of one item as objects, with wos and item ids from the arguments and root id,
     * title and value from each row.
     */
    public List<ItemProperty> getItemProperties(long wosId, long itemId){
        List<ItemProperty> list = new ArrayList<ItemProperty>();

        Cursor c = fetchItemProperties(wosId, itemId);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                ItemProperty property = new ItemProperty();

                property.mWosId = wosId;
                property.mItemId = itemId;
                property.mItemRootId = c.getLong(c.getColumnIndex("item_root_id"));
                property.mTitle = c.getString(c.getColumnIndex("title"));
                property.mValue = c.getString(c.getColumnIndex("value"));

                list.add(property);

            } while (c.moveToNext());
        }

        if (c != null){
            c.close();
        }

        return list;
    }

    String[] getItemPropertyTableColumns(){
        return new String[] {"_id", "wos_id", "item_id", "item_root_id", "title", "value"};
    }

    /**
     * Returns the root_id of the item, or 0 when the item is missing. That 0 is what brings
     * updateItensStatus's climb to item id 0 and so to its end.
     */
    public long getItemRootFromItem(long wosId, long itemId) {
        String[] columns = getItemTableColumns();

        String where = "wos_id = " + wosId + " AND item_id = " + itemId;
        Cursor c = mDb.query("item", columns, where, null, null, null, null);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            long rootId = c.getLong(c.getColumnIndex("root_id"));
            c.close();
            return rootId;
        }

        if (c != null){
            c.close();
        }

        return 0;
    }

    /**
     * Returns the name column of the row for itemId itself, or an empty string when no row
     * matches.
     */
    public String getItemRootNameFromItem(long wosId, long itemId) {
        String[] columns = getItemTableColumns();

        String where = "wos_id = " + wosId + " AND item_id = " + itemId;
        Cursor c = mDb.query("item", columns, where, null, null, null, null);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            String name = c.getString(c.getColumnIndex("name"));
            c.close();
            return name;
        }

        if (c != null){
            c.close();
        }

        return "";
    }

    /**
     * Item columns shared by fetchItem, fetchItens and the QR lookups.
     */
    String[] getItemTableColumns(){
        return new String[] {"_id", "wos_id", "item_id", "root_id", "item_order", "brand", "info", "model", "name", "qrcode", "serial_number", "type", "updated_at", "is_complete", "tag", "capacity", "warranty", "local_path", "service_key"};
    }

    /**
     * True only when rootId has at least one child and all of them are complete. No children gives
     * false, unlike getItemIsCompleted, which treats nothing to check as complete.
     */
    public boolean getItemsCompleted(long wosId, long rootId) {
        boolean isCompleted = true;

        Cursor c = fetchItens(wosId, rootId);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                isCompleted = (c.getInt( c.getColumnIndex( "is_complete" ) ) == 1);

                if (!isCompleted){
                    if (c != null){
                        c.close();
                    }
                    return isCompleted;
                }

            } while (c.moveToNext());

            if (c != null){
                c.close();
            }

            return isCompleted;
        }

        if (c != null){
            c.close();
        }

        return false;
    }

    /**
     * Direct children of rootId as Item objects; their own children, properties, photos and tasks
     * are not loaded.
     */
    public List<Item> getItens(long wosId, long rootId){
        List<Item> list = new ArrayList<Item>();

        Cursor c = fetchItens(wosId, rootId);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                Item item = new Item();

                item.mWosId = wosId;
                item.mRootId = rootId;
                item.mId = c.getLong(c.getColumnIndex("item_id"));
                item.mOrder = c.getInt(c.getColumnIndex("item_order"));
                item.mBrand = c.getString(c.getColumnIndex("brand"));
                item.mInfo = c.getString(c.getColumnIndex("info"));
                item.mModel = c.getString(c.getColumnIndex("model"));
                item.mName = c.getString(c.getColumnIndex("name"));
                item.mQrCode = c.getString(c.getColumnIndex("qrcode"));
                item.mSerialNumber = c.getString(c.getColumnIndex("serial_number"));
                item.mType = c.getString(c.getColumnIndex("type"));
                // Items read updated_at as a string, while activities and signatures read theirs
                // as a long.
                item.mUpdatedAt = c.getString(c.getColumnIndex("updated_at"));
                item.mTag = c.getString(c.getColumnIndex("tag"));
                item.mCapacity = c.getString(c.getColumnIndex("capacity"));
                item.mWarranty = c.getString(c.getColumnIndex("warranty"));
                item.mLocalPath = c.getString(c.getColumnIndex("local_path"));
                item.mServiceKey = c.getString(c.getColumnIndex("service_key"));

                item.mIsCompleted = (c.getInt(c.getColumnIndex("is_complete")) == 1);

                list.add(item);

            } while (c.moveToNext());
        }

        if (c != null){
            c.close();
        }

        return list;
    }

    /**
     * Highest service_sequence used by a service's tasks in one work order. MAX yields one row
     * even when no task matches, and its NULL reads as 0 through getLong. For example, sequences
     * 1, 2 and 4 give 4, and no tasks give 0.
     */
    public long getLastTaskSequence(long wosId, long serviceId){
        long lastTaskSequence = 0;

        String[] params = { String.valueOf(wosId), String.valueOf(serviceId) };

        String sql = "SELECT MAX(service_sequence) FROM task " +
                     "WHERE wos_id=? " +
                     "AND service_id=? ";


        Cursor c = mDb.rawQuery(sql, params);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();

            lastTaskSequence = c.getLong(0);
        }

        if (c != null){
            c.close();
        }

        return lastTaskSequence;
    }

    /**
     * Option columns, including is_selected, which getOptions reads as a boolean.
     */
    String[] getOptionTableColumns(){
        return new String[] {"_id", "wos_id", "service_id", "service_sequence", "item_id", "item_root_id", "task_id", "activity_id", "option_id", "title", "is_selected"};
    }

    /**
     * Options of one activity as objects, with the six keys from the arguments and the root id,
     * option id, title and selection from each row.
     */
    public List<Option> getOptions(long wosId, long itemId, long taskId, long serviceId, long serviceSequence, long activityId){
        List<Option> list = new ArrayList<Option>();

        Cursor c = fetchOptions(wosId, itemId, taskId, serviceId, serviceSequence, activityId);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                Option option = new Option();

                option.mWosId = wosId;
                option.mItemId = itemId;
                option.mTaskId = taskId;
                option.mActivityId = activityId;
                option.mServiceId = serviceId;
                option.mTaskServiceSequence = serviceSequence;
                option.mItemRootId = c.getLong(c.getColumnIndex("item_root_id"));
                option.mId = c.getLong(c.getColumnIndex("option_id"));
                option.mTitle = c.getString(c.getColumnIndex("title"));
                option.mIsSelected = (c.getInt(c.getColumnIndex("is_selected")) == 1);

                list.add(option);

            } while (c.moveToNext());
        }

        if (c != null){
            c.close();
        }

        return list;
    }

    /**
     * Photo columns shared by every photo query.
     */
    String[] getPhotoTableColumns(){
        return new String[] {"_id", "wos_id", "service_id", "service_sequence", "item_id", "item_root_id", "task_id", "activity_id", "title", "local_path", "service_key", "updated_at", "sync"};
    }

    /**
     * Photos of one activity as objects; the keys come from the arguments and the title, path,
     * remote key and sync flag from each row. updated_at is selected but not copied into the
     * Photo.
     */
    public List<Photo> getPhotos(long wosId, long itemId, long taskId, long serviceId, long serviceSequence, long activityId){
        List<Photo> list = new ArrayList<Photo>();

        Cursor c = fetchPhotos(wosId, itemId, taskId, serviceId, serviceSequence, activityId);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                Photo photo = new Photo();

                photo.mWosId = wosId;
                photo.mItemId = itemId;
                photo.mTaskId = taskId;
                photo.mActivityId = activityId;
                photo.mServiceId = serviceId;
                photo.mTaskServiceSequence = serviceSequence;
                photo.mItemRootId = c.getLong(c.getColumnIndex("item_root_id"));
                photo.mTitle = c.getString(c.getColumnIndex("title"));
                photo.mLocalPath = c.getString(c.getColumnIndex("local_path"));
                photo.mServiceKey = c.getString(c.getColumnIndex("service_key"));
                photo.mSync = (c.getInt(c.getColumnIndex("sync")) == 1);

                list.add(photo);

            } while (c.moveToNext());
        }

        if (c != null){
            c.close();
        }

        return list;
    }

    /**
     * Service columns, including the is_complete flag written by updateServiceStatus.
     */
    String[] getServiceTableColumns(){
        return new String[] {"_id", "wos_id", "service_id", "task_id", "name", "info", "mandatory", "is_complete"};
    }

    /**
     * Services of one work order as objects; their tasks are not loaded.
     */
    public List<Service> getServices(long wosId){
        List<Service> list = new ArrayList<Service>();

        Cursor c = fetchServices(wosId);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                Service service = new Service();

                service.mWosId = wosId;
                service.mId = c.getLong(c.getColumnIndex("service_id"));
                service.mTaskId = c.getLong(c.getColumnIndex("task_id"));
                service.mName = c.getString(c.getColumnIndex("name"));
                service.mInfo = c.getString(c.getColumnIndex("info"));
                service.mMandatory = (c.getInt(c.getColumnIndex("mandatory")) == 1);
                service.mIsCompleted = (c.getInt(c.getColumnIndex("is_complete")) == 1);

                list.add(service);

            } while (c.moveToNext());
        }

        if (c != null){
            c.close();
        }

        return list;
    }

    /**
     * Same rule as getItemsCompleted: false when the work order has no services, otherwise true
     * only if every service is complete.
     */
    public boolean getServicesCompleted(long wosId) {
        boolean isCompleted = true;

        Cursor c = fetchServices(wosId);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                isCompleted = (c.getInt( c.getColumnIndex( "is_complete" ) ) == 1);

                if (!isCompleted){
                    if (c != null){
                        c.close();
                    }
                    return isCompleted;
                }

            } while (c.moveToNext());

            if (c != null){
                c.close();
            }

            return isCompleted;
        }

        if (c != null){
            c.close();
        }

        return false;
    }

    /**
     * Signature columns shared by every signature query.
     */
    String[] getSignatureTableColumns(){
        return new String[] {"_id", "wos_id", "service_id", "service_sequence", "item_id", "item_root_id", "task_id", "activity_id", "user_id", "user_name", "local_path", "service_key", "updated_at", "sync"};
    }

    /**
     * Signatures of one activity as objects, with the six keys from the arguments and the user,
     * path, remote key, timestamp and sync flag from each row.
     */
    public List<Signature> getSignatures(long wosId, long itemId, long taskId, long serviceId, long serviceSequence, long activityId){
        List<Signature> list = new ArrayList<Signature>();

        Cursor c = fetchSignatures(wosId, itemId, taskId, serviceId, serviceSequence, activityId);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                Signature signature = new Signature();

                signature.mWosId = wosId;
                signature.mItemId = itemId;
                signature.mTaskId = taskId;
                signature.mActivityId = activityId;
                signature.mServiceId = serviceId;
                signature.mTaskServiceSequence = serviceSequence;
                signature.mItemRootId = c.getLong(c.getColumnIndex("item_root_id"));
                signature.mUserId = c.getLong(c.getColumnIndex("user_id"));
                signature.mUserName = c.getString(c.getColumnIndex("user_name"));
                signature.mLocalPath = c.getString(c.getColumnIndex("local_path"));
                signature.mServiceKey = c.getString(c.getColumnIndex("service_key"));
                signature.mUpdatedAt = c.getLong(c.getColumnIndex("updated_at"));
                signature.mSync = (c.getInt(c.getColumnIndex("sync")) == 1);

                list.add(signature);

            } while (c.moveToNext());
        }

        if (c != null){
            c.close();
        }

        return list;
    }

    /**
     * Maps the first station row, already positioned by fetchStation, into a Station; returns null
     * when the table is empty.
     */
    public Station getStation(){
        Cursor c = fetchStation();
        if ( c != null && c.getCount()>0) {
            Station station = new Station();

            station.mDeviceToken = c.getString(c.getColumnIndex("device_token"));
            station.mDeviceTokenStatus = c.getInt(c.getColumnIndex("device_token_status"));
            station.mUserName = c.getString(c.getColumnIndex("username"));
            station.mInfo = c.getString(c.getColumnIndex("info"));
            station.mType = c.getString(c.getColumnIndex("type"));
            station.mSync = (c.getInt(c.getColumnIndex("sync")) == 1);
            station.mLastSync = c.getLong(c.getColumnIndex("last_sync"));
            station.mFilterDateBegin = c.getLong(c.getColumnIndex("filter_date_begin"));
            station.mFilterDateEnd = c.getLong(c.getColumnIndex("filter_date_end"));
            station.mLoggedOut = (c.getInt(c.getColumnIndex("loggedout")) == 1);
            station.mDomain = c.getString(c.getColumnIndex("domain"));

            c.close();
            return station;
        }else{
            if (c != null && !c.isClosed()){
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns the first JSON row for the wos and task pair, or null when none exists.
     */
    public TaskJson getTaskJson(long wosId, long taskId){
        TaskJson taskJson = null;

        Cursor c = fetchTaskJsonByWosIdAndTaskId(wosId, taskId);
        if ( c != null && c.getCount()>0){
            taskJson = new TaskJson();
            taskJson.mWosId = wosId;
            taskJson.mTaskId = taskId;
            taskJson.mJson = c.getString(c.getColumnIndex("json"));

            c.close();
            return taskJson;
        }else{
            if (c != null && !c.isClosed()){
                c.close();
            }
        }
        return taskJson;
    }

    /**
     * Omits wos_id, so getTaskJson takes the work order id from its argument.
     */
    String[] getTaskJsonTableColumns(){
        return new String[] {"_id", "task_id", "json"};
    }

    /**
     * Task columns shared by fetchTask and fetchTasks.
     */
    String[] getTaskTableColumns(){
        return new String[] {"_id", "wos_id", "service_id", "service_sequence", "item_id", "item_root_id", "task_id", "name", "type", "info", "mandatory", "is_complete"};
    }

    /**
     * Every occurrence of an item's tasks under one service. Each Task carries its own
     * service_sequence and root id from the row; the activities are not loaded.
     */
    public List<Task> getTasks(long wosId, long itemId, long serviceId){
        List<Task> list = new ArrayList<Task>();

        Cursor c = fetchTasks(wosId, itemId, serviceId);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                Task task = new Task();

                task.mWosId = wosId;
                task.mServiceId = serviceId;
                task.mItemId = itemId;
                task.mServiceSequence = c.getLong(c.getColumnIndex("service_sequence"));
                task.mId = c.getLong(c.getColumnIndex("task_id"));
                task.mItemRootId = c.getLong(c.getColumnIndex("item_root_id"));
                task.mName = c.getString(c.getColumnIndex("name"));
                task.mType = c.getString(c.getColumnIndex("type"));
                task.mInfo = c.getString(c.getColumnIndex("info"));
                task.mMandatory = (c.getInt(c.getColumnIndex("mandatory")) == 1);
                task.mIsCompleted = (c.getInt(c.getColumnIndex("is_complete")) == 1);

                list.add(task);

            } while (c.moveToNext());
        }

        if (c != null){
            c.close();
        }

        return list;
    }

    /**
     * With rows present, true only when all are complete. With no rows, serviceId 0 gives false
     * while any other service id gives true. For example, item 4 with no tasks under service 0
     * gives false, and under service 7 gives true.
     */
    public boolean getTasksCompleted(long wosId, long itemId, long serviceId) {
        boolean isCompleted = true;

        Cursor c = fetchTasks(wosId, itemId, serviceId);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                isCompleted = (c.getInt( c.getColumnIndex( "is_complete" ) ) == 1);

                if (!isCompleted){
                    if (c != null){
                        c.close();
                    }
                    return isCompleted;
                }

            } while (c.moveToNext());

            if (c != null){
                c.close();
            }

            return isCompleted;
        }else{
            if (serviceId == 0){
                if (c != null){
                    c.close();
                }

                return false;
            }
        }

        if (c != null){
            c.close();
        }

        return isCompleted;
    }

    String[] getUserTableColumns(){
        return new String[] {"_id", "wos_id", "user_id", "user_name", "lead"};
    }

    /**
     * Maps every wos column, including those filled only by updateWOS, into a WOS; returns null
     * when the id is unknown. The read works without a move because fetchWOSById positions
     * non-empty cursors.
     */
    public WOS getWOSById(long wosId) {
        WOS wos = null;

        Cursor c = fetchWOSById(wosId);
        if ( c != null && c.getCount()>0) {
            wos = new WOS();
            wos.mId = c.getLong(c.getColumnIndex("wos_id"));
            wos.mInfo = c.getString(c.getColumnIndex("info"));
            wos.mObs = c.getString(c.getColumnIndex("obs"));
            wos.mDescription = c.getString(c.getColumnIndex("description"));
            wos.mCheckin_at = c.getString(c.getColumnIndex("checkin_at"));
            wos.mCheckout_at = c.getString(c.getColumnIndex("checkout_at"));
            wos.mStartDate = c.getString(c.getColumnIndex("start_date"));
            wos.mStartDateSeconds = c.getLong(c.getColumnIndex("start_date_seconds"));
            wos.mToleranceBeforeMinutes = c.getLong(c.getColumnIndex("tolerance_before_minutes"));
            wos.mStartDateToleranceBeforeSeconds = c.getLong(c.getColumnIndex("start_date_tolerance_before_seconds"));
            wos.mEndDate = c.getString(c.getColumnIndex("end_date"));
            wos.mEndDateSeconds = c.getLong(c.getColumnIndex("end_date_seconds"));
            wos.mToleranceAfterMinutes = c.getLong(c.getColumnIndex("tolerance_after_minutes"));
            wos.mStartDateToleranceAfterSeconds = c.getLong(c.getColumnIndex("start_date_tolerance_after_seconds"));
            wos.mLead = (c.getInt(c.getColumnIndex("lead")) == 1);
            wos.mStatus = c.getString(c.getColumnIndex("status"));
            wos.mStatusDescription = c.getString(c.getColumnIndex("status_description"));
            wos.mUpdated_at = c.getString(c.getColumnIndex("updated_at"));
            wos.mClientAddress = c.getString(c.getColumnIndex("client_address"));
            wos.mClientAddressComplement = c.getString(c.getColumnIndex("client_address_complement"));
            wos.mClientAddressNumber = c.getString(c.getColumnIndex("client_address_number"));
            wos.mClientCity = c.getString(c.getColumnIndex("client_city"));
            wos.mClientId = c.getLong(c.getColumnIndex("client_id"));
            wos.mClientCnpj = c.getString(c.getColumnIndex("client_cnpj"));
            wos.mClientContactName = c.getString(c.getColumnIndex("client_contact_name"));
            wos.mClientDistrict = c.getString(c.getColumnIndex("client_district"));
            wos.mClientEmail = c.getString(c.getColumnIndex("client_email"));
            wos.mClientHeadquarters = c.getInt(c.getColumnIndex("client_headquarters"));
            wos.mClientInfo = c.getString(c.getColumnIndex("client_info"));
            wos.mClientLandmarks = c.getString(c.getColumnIndex("client_landmarks"));
            // Coordinates are read as doubles, matching the double values updateWOS puts.
            wos.mClientLatitude = c.getDouble(c.getColumnIndex("client_latitude"));
            wos.mClientLongitude = c.getDouble(c.getColumnIndex("client_longitude"));
            wos.mClientName = c.getString(c.getColumnIndex("client_name"));
            wos.mClientPhone1 = c.getString(c.getColumnIndex("client_phone1"));
            wos.mClientPhone2 = c.getString(c.getColumnIndex("client_phone2"));
            wos.mClientState = c.getString(c.getColumnIndex("client_state"));
            wos.mClientTradename = c.getString(c.getColumnIndex("client_tradename"));
            wos.mClientZipcode = c.getString(c.getColumnIndex("client_zipcode"));
            wos.mPriority = c.getInt(c.getColumnIndex("priority"));
            wos.mSync = (c.getInt(c.getColumnIndex("sync")) == 1);
            wos.mSyncing = (c.getInt(c.getColumnIndex("syncing")) == 1);
            wos.mError = (c.getInt(c.getColumnIndex("error")) == 1);

            c.close();
            return wos;
        }else{
            if (c != null && !c.isClosed()){
                c.close();
            }
        }
        return wos;
    }

    /**
     * Reads the error flag written by updateWOSSyncStatus; false when the work order does not
     * exist.
     */
    public boolean getWOSErrorStatusById(long wosId){
        boolean error = false;

        String[] columns = getWOSTableColumns();

        String where = "wos_id = " + wosId;

        Cursor c = mDb.query("wos", columns, where, null, null, null, null);
        if ( c != null && c.getCount()>0) {
            c.moveToFirst();
            error = (c.getInt(c.getColumnIndex("error")) == 1);
        }

        if (c != null){
            c.close();
        }

        return error;
    }

    /**
     * Column list for every wos query; getWOSById and getWOSErrorStatusById rely on error, syncing
     * and the client_ columns being present here.
     */
    String[] getWOSTableColumns(){
        return new String[] {"_id", "client_group_id", "wos_id", "info", "obs", "description", "checkin_at", "checkout_at", "start_date", "start_date_seconds", "tolerance_before_minutes", "start_date_tolerance_before_seconds", "end_date", "end_date_seconds", "tolerance_after_minutes", "start_date_tolerance_after_seconds", "lead", "status", "status_description", "updated_at", "client_address", "client_address_complement", "client_address_number", "client_city", "client_id", "client_cnpj", "client_contact_name", "client_district", "client_email", "client_headquarters", "client_info", "client_landmarks", "client_latitude", "client_longitude", "client_name", "client_phone1", "client_phone2", "client_state", "client_tradename", "client_zipcode", "priority", "sync", "syncing", "error"};
    }

    /**
     * Resolves a scanned QR code to work orders. It first collects the id, dates and status of the
     * work orders that fetchWOSByStatusQrCode allows, then finds items with that code among them.
     * One WOS is returned per matching item, holding just that item, so two matching items in one
     * work order give two entries with the same id.
     */
    public List<WOS> getWOSListByQrCode(String qrCode){
        List<WOS> list = new ArrayList<WOS>();
        List<WOS> wosListValid = new ArrayList<WOS>();

        Cursor c = fetchWOSByStatusQrCode();
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                WOS wos = new WOS();

                wos.mId = c.getLong(c.getColumnIndex("wos_id"));
                wos.mStartDate = c.getString(c.getColumnIndex("start_date"));
                wos.mEndDate = c.getString(c.getColumnIndex("end_date"));
                wos.mStatus = c.getString(c.getColumnIndex("status"));

                wosListValid.add(wos);

            } while (c.moveToNext());
        }

        if (c != null){
            c.close();
        }

        // With no allowed work orders, the list passed on is empty and the IN list holds no ids.
        c = fetchItemByQrCodeAndWOSIds(qrCode, wosListValid);
        if ( c != null && c.getCount()>0){
            c.moveToFirst();
            do {
                WOS wos = new WOS();

                wos.mId = c.getLong(c.getColumnIndex("wos_id"));
                // Copies dates and status from the allowed list, because the item cursor carries
                // only item columns; every item found here belongs to one of those ids.
                for (WOS w : wosListValid) {
                    if (wos.mId == w.mId){
                        wos.mStartDate = w.mStartDate;
                        wos.mEndDate = w.mEndDate;
                        wos.mStatus = w.mStatus;
                    }
                }

                Item item = new Item();
                item.mId = c.getLong(c.getColumnIndex("item_id"));
                item.mRootId = c.getLong(c.getColumnIndex("root_id"));
                item.mName = c.getString(c.getColumnIndex("name"));

                wos.mItens.add(item);

                list.add(wos);

            } while (c.moveToNext());
        }

        if (c != null){
            c.close();
        }

        return list;
    }

    /**
     * True when the work order row has syncing set to 1; an unknown id gives false.
     */
    public boolean getWosIdIsSyncing(long wosId){
        boolean result = false;

        String[] params = { String.valueOf(wosId) };

        String sql = "SELECT * FROM wos " +
                "WHERE wos_id=? " +
                "AND syncing= 1 ";


        Cursor c = mDb.rawQuery(sql, params);
        if ( c != null && c.getCount()>0){
            result = true;
        }

        if (c != null){
            c.close();
        }

        return result;
    }

    /**
     * Creates the helper and opens a writable database, returning this so construction and opening
     * can be chained. It has to run before any other method.
     */
    public DBAdapter open() throws SQLException {
        mDbHelper = new DBHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Writes each activity's value, obs, updated_at and sync, matched on all seven keys, then
     * updates its options' selection and its signatures. updateTaskStatus runs once at the end
     * with the whole list: the status is computed over every activity passed in but written to the
     * task occurrence of the first, so the list should hold one occurrence's activities.
     */
    public void updateActivities(List<Activity> activityList) {
        for (Activity activity : activityList) {
            ContentValues args = new ContentValues();
            args.put("value", activity.mValue);
            args.put("obs", activity.mObs);
            args.put("updated_at", activity.mUpdatedAt);
            args.put("sync", (activity.mSync ? 1 : 0));

            String where = "wos_id = ? AND item_id = ? AND item_root_id = ? AND task_id = ? AND activity_id = ? AND service_id = ? AND service_sequence = ? ";
            String[] wArgs = new String[]{String.valueOf(activity.mWosId), String.valueOf(activity.mItemId), String.valueOf(activity.mItemRootId), String.valueOf(activity.mTaskId), String.valueOf(activity.mId), String.valueOf(activity.mServiceId), String.valueOf(activity.mTaskServiceSequence)};
            // A count of 0 means no row matched the keys; nothing is inserted in that case, only
            // logged.
            int result = mDb.update("activity", args, where, wArgs);
            Log.d("Confirm8", "Update Activity [" + result + "]");

            // Photos are not touched here; they change through updatePhoto and
            // updatePhotoServiceKey.
            updateOptions(activity.mOptions);
            updateSignatures(activity.mSignatures);
        }

        updateTaskStatus(activityList);
    }

    /**
     * Sets local_path for one activity matched on six ids; item_root_id is not part of the match.
     */
    public void updateActivityLocalPath(long wosId, long itemId, long taskId, long serviceId, long serviceSequence, long activityId, String localPath) {
        ContentValues args = new ContentValues();
        args.put("local_path", localPath);

        String where = "wos_id = " + wosId + " AND item_id = " + itemId + " AND task_id = " + taskId + " AND service_id = " + serviceId + " AND service_sequence = " + serviceSequence + " AND activity_id = " + activityId;
        String[] wArgs = null;
        int result = mDb.update("activity", args, where, wArgs);
        Log.d("Confirm8", "Update updateActivityLocalPath [" + result + "]");
    }

    /**
     * Sets local_path for one item of a work order, matched on wos and item id.
     */
    public void updateItemLocalPath(long wosId, long itemId, String localPath) {
        ContentValues args = new ContentValues();
        args.put("local_path", localPath);

        String where = "wos_id = ? AND item_id = ? ";
        String[] wArgs = new String[]{String.valueOf(wosId), String.valueOf(itemId)};
        int result = mDb.update("item", args, where, wArgs);
        Log.d("Confirm8", "Update updateItemLocalPath [" + result + "]");
    }

    /**
     * Writes an item's computed completion; updateItensStatus is its only caller here.
     */
    void updateItemStatus(long wosId, long itemId, boolean isCompleted) {
        ContentValues args = new ContentValues();
        args.put("is_complete", isCompleted ? 1 : 0);

        String where = "wos_id = ? AND item_id = ? ";
        String[] wArgs = new String[]{String.valueOf(wosId), String.valueOf(itemId)};
        int result = mDb.update("item", args, where, wArgs);
        Log.d("Confirm8", "Update ItemStatus [" + result + "]");
    }

    /**
     * Recomputes completion for an item and then for each ancestor up to item id 0. For example,
     * item 7 under root 3, with 3 under root 0: the first call writes 7 and recurses with (3, 0),
     * that call writes 3 and recurses with (0, 0), and the call for 0 also checks the services and
     * stops.
     */
    void updateItensStatus(long wosId, long itemId, long itemRootId) {
        // recursivo enquanto tiver Item Root Id
        boolean isCompleted = getItemIsCompleted(wosId, itemId);
        // The grandparent id is looked up before any update, so the next recursive call receives
        // both levels' ids.
        long itemRootRootId = getItemRootFromItem(wosId, itemRootId);

        // The status is written before climbing, so the parent's check through getItemIsCompleted
        // sees this item's new value.
        updateItemStatus(wosId, itemId, isCompleted);

        // Stops after the call made with item id 0; that call still recomputes and writes a row
        // keyed by item 0.
        if (itemId != 0){
            updateItensStatus(wosId, itemRootId, itemRootRootId);
        }
    }

    /**
     * Writes only is_selected for each option, matched on all eight key columns.
     */
    void updateOptions(List<Option> optionList) {
        for (Option option : optionList) {
            ContentValues args = new ContentValues();
            args.put("is_selected", (option.mIsSelected ? 1 : 0));

            String where = "wos_id = ? AND item_id = ? AND item_root_id = ? AND task_id = ? AND service_id = ? AND service_sequence = ? AND activity_id = ? AND option_id = ? ";
            String[] wArgs = new String[]{String.valueOf(option.mWosId), String.valueOf(option.mItemId), String.valueOf(option.mItemRootId), String.valueOf(option.mTaskId), String.valueOf(option.mServiceId), String.valueOf(option.mTaskServiceSequence), String.valueOf(option.mActivityId), String.valueOf(option.mId)};
            int result = mDb.update("option", args, where, wArgs);
            Log.d("Confirm8", "Update Option [" + result + "]");
        }
    }

    /**
     * Matches the photo by its six keys plus its service_key and writes local_path, so a photo
     * that has a remote key can be tied to the downloaded file.
     */
    public void updatePhoto(long wosId, long itemId, long taskId, long serviceId, long serviceSequence, long activityId, String localPath, String serviceKey) {
        ContentValues args = new ContentValues();
        // A null localPath is not put, so the update never sets local_path to NULL.
        if (localPath != null){
            args.put("local_path", localPath);
        }

        String where = "wos_id = ? AND item_id = ? AND task_id = ? AND service_id = ? AND service_sequence = ? AND activity_id = ? AND service_key = ? ";
        String[] wArgs = new String[]{String.valueOf(wosId), String.valueOf(itemId), String.valueOf(taskId), String.valueOf(serviceId), String.valueOf(serviceSequence), String.valueOf(activityId), serviceKey};

        int result = mDb.update("photo", args, where, wArgs);
        Log.w("Confirm8", "Update updatePhoto [" + result + "]");
    }

    /**
     * The reverse of updatePhoto: matches by local_path and writes service_key, so a photo taken
     * on the device receives its remote key.
     */
    public void updatePhotoServiceKey(long wosId, long itemId, long taskId, long serviceId, long serviceSequence, long activityId, String localPath, String serviceKey) {
        ContentValues args = new ContentValues();
        // A null or empty key is not put, so an existing key is never blanked by this method.
        if (serviceKey != null && !serviceKey.isEmpty()){
            args.put("service_key", serviceKey);
        }

        String where = "wos_id = ? AND item_id = ? AND task_id = ? AND service_id = ? AND service_sequence = ? AND activity_id = ? AND local_path = ? ";
        String[] wArgs = new String[]{String.valueOf(wosId), String.valueOf(itemId), String.valueOf(taskId), String.valueOf(serviceId), String.valueOf(serviceSequence), String.valueOf(activityId), localPath};

        int result = mDb.update("photo", args, where, wArgs);
        Log.w("Confirm8", "Update updatePhotoServiceKey [" + result + "]");
    }

    /**
     * Sets is_complete on every row of the service in the work order; updateTaskStatus passes the
     * completion of the task it just evaluated.
     */
    public void updateServiceStatus(long wosId, long serviceId, boolean isCompleted) {
        ContentValues args = new ContentValues();
        args.put("is_complete", isCompleted ? 1 : 0);

        String where = "wos_id = ? AND service_id = ? ";
        String[] wArgs = new String[]{String.valueOf(wosId), String.valueOf(serviceId)};
        int result = mDb.update("service", args, where, wArgs);
        Log.d("Confirm8", "Update ServiceStatus [" + result + "]");
    }

    /**
     * A null localPath or serviceKey leaves that column unchanged, while an empty string
     * overwrites it. The row is matched on the seven keys plus user_id.
     */
    public void updateSignature(long wosId, long itemId, long itemRootId, long taskId, long serviceId, long serviceSequence, long activityId, long userId, String localPath, String serviceKey) {
        ContentValues args = new ContentValues();
        if (localPath != null){
            args.put("local_path", localPath);
        }
        if (serviceKey != null){
            args.put("service_key", serviceKey);
        }

        String where = "wos_id = ? AND item_id = ? AND item_root_id = ? AND task_id = ? AND activity_id = ? AND service_id = ? AND service_sequence = ? AND user_id = ? ";
        String[] wArgs = new String[]{String.valueOf(wosId), String.valueOf(itemId), String.valueOf(itemRootId), String.valueOf(taskId), String.valueOf(activityId), String.valueOf(serviceId), String.valueOf(serviceSequence), String.valueOf(userId)};

        int result = mDb.update("signature", args, where, wArgs);
        Log.w("Confirm8", "Update updateSignature [" + result + "]");
    }

    /**
     * Unlike updateSignature, this writes all five columns as given, so a null field in the model
     * is stored as NULL.
     */
    void updateSignatures(List<Signature> signatureList) {
        for (Signature signature : signatureList) {
            ContentValues args = new ContentValues();
            args.put("user_name", signature.mUserName);
            args.put("local_path", signature.mLocalPath);
            args.put("service_key", signature.mServiceKey);
            args.put("updated_at", signature.mUpdatedAt);
            args.put("sync", (signature.mSync ? 1 : 0));

            String where = "wos_id = ? AND item_id = ? AND item_root_id = ? AND task_id = ? AND service_id = ? AND service_sequence = ? AND activity_id = ? AND user_id = ? ";
            String[] wArgs = new String[]{String.valueOf(signature.mWosId), String.valueOf(signature.mItemId), String.valueOf(signature.mItemRootId), String.valueOf(signature.mTaskId), String.valueOf(signature.mServiceId), String.valueOf(signature.mTaskServiceSequence), String.valueOf(signature.mActivityId), String.valueOf(signature.mUserId)};

            int result = mDb.update("signature", args, where, wArgs);
            Log.d("Confirm8", "Update signature [" + result + "]");
        }
    }

    /**
     * Writes loggedout as 1 or 0 on every station row.
     */
    public void updateStationLoogedOut(boolean loggedOut) {
        ContentValues args = new ContentValues();
        args.put("loggedout", (!loggedOut ? 0 : 1));

        int result = mDb.update("station", args, null, null);
        Log.d("Confirm8", "Update Station LoggedOut [" + result + "]");
    }

    /**
     * Writes the sync flag on every station row and stamps last_sync with the current time in
     * milliseconds on every call, whatever sync is.
     */
    public void updateStationSync(boolean sync) {
        Date today = new Date();

        ContentValues args = new ContentValues();
        args.put("sync", (!sync ? 0 : 1));
        args.put("last_sync", today.getTime());

        int result = mDb.update("station", args, null, null);
        Log.d("Confirm8", "Update Station Sync [" + result + "]");
    }

    /**
     * A new token resets device_token_status to 0; updateStationTokenStatus sets it later.
     */
    public void updateStationToken(String deviceToken) {
        ContentValues args = new ContentValues();
        args.put("device_token", deviceToken);
        args.put("device_token_status", 0);

        int result = mDb.update("station", args, null, null);
        Log.d("Confirm8", "Update Station Token [" + result + "]");
    }

    /**
     * Writes the token status as given on every station row.
     */
    public void updateStationTokenStatus(int deviceTokenStatus) {
        ContentValues args = new ContentValues();
        args.put("device_token_status", deviceTokenStatus);

        int result = mDb.update("station", args, null, null);
        Log.d("Confirm8", "Update Station Token Status [" + result + "]");
    }

    /**
     * Computes a task occurrence's completion from its activities and writes it to the task, to
     * the task's service and, through updateItensStatus, up the item chain. An empty list changes
     * nothing.
     */
    void updateTaskStatus(List<Activity> activityList) {
        if (activityList.size() > 0) {
            boolean isMandatory = false;
            boolean isPending = false;
            boolean isFilled = false;
            boolean isCompleted = false;

            // The task keys come from the first activity; all activities in the list are taken to
            // share them.
            Cursor cTask = fetchTask(activityList.get(0).mWosId, activityList.get(0).mItemId, activityList.get(0).mItemRootId, activityList.get(0).mTaskId, activityList.get(0).mServiceId, activityList.get(0).mTaskServiceSequence);
            // fetchTask already moved to the first row, so the flag is read directly; a missing
            // task leaves isMandatory false, which lets the task complete with nothing filled.
            if ( cTask != null && cTask.getCount()>0){
                isMandatory = (cTask.getInt(cTask.getColumnIndex("mandatory")) == 1);
            }

            if (cTask != null){
                cTask.close();
            }

            for (Activity activity : activityList) {
                // mValue, and each signature's and photo's mServiceKey and mLocalPath, must be
                // non-null, since isEmpty is called on them.
                if (!activity.mValue.isEmpty()) {
                    isFilled = true;
                }

                // Activities that have signatures or photos are judged by those; their mValue
                // still counts toward isFilled but not toward pending.
                if (activity.mSignatures.size() > 0 || activity.mPhotos.size() > 0) {
                    for (Signature signature : activity.mSignatures) {
                        if (!signature.mServiceKey.isEmpty() || !signature.mLocalPath.isEmpty()) {
                            isFilled = true;
                        }

                        // A mandatory activity with a signature that has neither a key nor a path
                        // makes the task pending; the break leaves only this signature loop, and
                        // the outer loop goes on.
                        if (!isPending && (activity.mMandatory && signature.mServiceKey.isEmpty() && signature.mLocalPath.isEmpty())) {
                            isPending = true;
                            break;
                        }
                    }

                    // Photos are checked only while nothing so far has made the task pending.
                    if (!isPending) {
                        for (Photo photo : activity.mPhotos) {
                            if (!photo.mServiceKey.isEmpty() || !photo.mLocalPath.isEmpty()) {
                                isFilled = true;
                            }

                            if (!isPending && (activity.mMandatory && photo.mServiceKey.isEmpty() && photo.mLocalPath.isEmpty())) {
                                isPending = true;
                                break;
                            }
                        }
                    }

                } else {
                    // Activities without attachments are pending when they are mandatory and their
                    // value is empty.
                    if (!isPending) {
                        if (activity.mMandatory && activity.mValue.isEmpty()) {
                            isPending = true;
                        }
                    }
                }
            }

            // complete when nothing mandatory is pending and a mandatory task has something filled
            if (!isPending && (!isMandatory || isFilled)) {
                // For example, a mandatory task whose only activity is optional, with an empty
                // value and no attachments, is not pending but not filled, so it stays incomplete;
                // any filled value or attachment completes it.
                isCompleted = true;
            }

            ContentValues args = new ContentValues();
            args.put("is_complete", isCompleted ? 1 : 0);

            String where = "wos_id = ? AND item_id = ? AND item_root_id = ? AND task_id = ? AND service_id = ? AND service_sequence = ? ";
            String[] wArgs = new String[]{String.valueOf(activityList.get(0).mWosId), String.valueOf(activityList.get(0).mItemId), String.valueOf(activityList.get(0).mItemRootId), String.valueOf(activityList.get(0).mTaskId), String.valueOf(activityList.get(0).mServiceId), String.valueOf(activityList.get(0).mTaskServiceSequence)};

            // Matched on all six task keys, the same set fetchTask used to read the mandatory
            // flag.
            int result = mDb.update("task", args, where, wArgs);
            Log.d("Confirm8", "Update TaskStatus [" + result + "]");

            // The service row takes this task's result; item statuses are then recomputed from the
            // task's item up to item 0.
            updateServiceStatus(activityList.get(0).mWosId, activityList.get(0).mServiceId, isCompleted);
            updateItensStatus(activityList.get(0).mWosId, activityList.get(0).mItemId, activityList.get(0).mItemRootId);
        }
    }

    /**
     * Overwrites the work order's detail columns from the model, then inserts its users, services,
     * items, tasks and task JSON in one transaction. The column update runs before
     * beginTransaction, so it stays even if the inserts roll back. The inserts add rows and do not
     * remove any existing child rows of the work order.
     */
    public void updateWOS(WOS wos) {
        ContentValues args = new ContentValues();
        args.put("info", wos.mInfo);
        args.put("obs", wos.mObs);
        args.put("checkin_at", wos.mCheckin_at);
        args.put("checkout_at", wos.mCheckout_at);
        args.put("start_date", wos.mStartDate);
        args.put("start_date_seconds", wos.mStartDateSeconds);
        args.put("end_date", wos.mEndDate);
        args.put("end_date_seconds", wos.mEndDateSeconds);
        args.put("status", wos.mStatus);
        args.put("status_description", wos.mStatusDescription);
        args.put("updated_at", wos.mUpdated_at);
        args.put("client_address", wos.mClientAddress);
        args.put("client_address_complement", wos.mClientAddressComplement);
        args.put("client_address_number", wos.mClientAddressNumber);
        args.put("client_city", wos.mClientCity);
        args.put("client_id", wos.mClientId);
        args.put("client_cnpj", wos.mClientCnpj);
        args.put("client_contact_name", wos.mClientContactName);
        args.put("client_district", wos.mClientDistrict);
        args.put("client_email", wos.mClientEmail);
        args.put("client_headquarters", wos.mClientHeadquarters);
        args.put("client_info", wos.mClientInfo);
        args.put("client_landmarks", wos.mClientLandmarks);
        args.put("client_latitude", wos.mClientLatitude);
        args.put("client_longitude", wos.mClientLongitude);
        args.put("client_name", wos.mClientName);
        args.put("client_phone1", wos.mClientPhone1);
        args.put("client_phone2", wos.mClientPhone2);
        args.put("client_state", wos.mClientState);
        args.put("client_tradename", wos.mClientTradename);
        args.put("client_zipcode", wos.mClientZipcode);

        String where = "wos_id = ?";
        String[] wArgs = new String[]{String.valueOf(wos.mId)};
        // A count of 0 means no wos row has this id; the child inserts still run.
        int result = mDb.update("wos", args, where, wArgs);
        Log.w("Confirm8", "Update updateWOSById [" + result + "]");

        Log.i("Confirm8-SYNC", "------ INICIO DO SINCRONISMO ------");
        // All nested inserts, including the completion updates that createTasks triggers, share
        // this one transaction.
        mDb.beginTransaction(); // begin transaction
        try {
            if (wos.mUsers.size() > 0){
                createUsers(wos.mUsers);
            }

            if (wos.mServices.size() > 0){
                createServices(wos.mServices);
            }

            if (wos.mItens.size() > 0){
                createItens(wos.mItens);
            }

            if (wos.mTasks.size() > 0){
                createTasks(wos.mTasks);
            }

            if (wos.mTasksJson.size() > 0){
                createTasksJson(wos.mTasksJson);
            }

            // A failed insert throws out of the create methods, so this line is reached only when
            // every row went in; otherwise endTransaction rolls them all back and the caller gets
            // the exception.
            mDb.setTransactionSuccessful(); //commit your changes
        } finally {
            mDb.endTransaction();
        }

        Log.i("Confirm8-SYNC", "------ FIM DO SINCRONISMO ---------");
    }

    /**
     * Sets the sync flag on every activity of the work order at once.
     */
    public void updateWOSActivitiesSyncStatus(long wosId, boolean sync) {
        ContentValues args = new ContentValues();
        args.put("sync", sync ? 1 : 0);

        String where = "wos_id = ?";
        String[] wArgs = new String[]{String.valueOf(wosId)};
        int result = mDb.update("activity", args, where, wArgs);
        Log.d("Confirm8", "Update updateWOSActivitiesSyncStatus [" + result + "]");
    }

    /**
     * Writes the observation text of one work order; getWOSById reads it back as mObs.
     */
    public void updateWOSObs(long wosId, String obs) {
        ContentValues args = new ContentValues();
        args.put("obs", obs);

        String where = "wos_id = ?";
        String[] wArgs = new String[]{String.valueOf(wosId)};
        int result = mDb.update("wos", args, where, wArgs);
        Log.d("Confirm8", "Update updateWOSObs [" + result + "]");
    }

    /**
     * Sets the sync flag on every photo of the work order, which changes what the fetchPhotos sync
     * queries return.
     */
    public void updateWOSPhotosSyncStatus(long wosId, boolean sync) {
        ContentValues args = new ContentValues();
        args.put("sync", sync ? 1 : 0);

        String where = "wos_id = ?";
        String[] wArgs = new String[]{String.valueOf(wosId)};
        int result = mDb.update("photo", args, where, wArgs);
        Log.d("Confirm8", "Update updateWOSPhotosSyncStatus [" + result + "]");
    }

    /**
     * Sets the sync flag on every signature of the work order, which changes what the signature
     * sync queries return.
     */
    public void updateWOSSignaturesSyncStatus(long wosId, boolean sync) {
        ContentValues args = new ContentValues();
        args.put("sync", sync ? 1 : 0);

        String where = "wos_id = ?";
        String[] wArgs = new String[]{String.valueOf(wosId)};
        int result = mDb.update("signature", args, where, wArgs);
        Log.d("Confirm8", "Update updateWOSSignaturesSyncStatus [" + result + "]");
    }

    /**
     * status_description is derived from status through WOSStatus.getFullDescription in the same
     * update, so the two columns always change together.
     */
    public void updateWOSStatus(long wosId, String status) {
        ContentValues args = new ContentValues();
        args.put("status", status);
        args.put("status_description", WOSStatus.getFullDescription(status));

        String where = "wos_id = ?";
        String[] wArgs = new String[]{String.valueOf(wosId)};
        int result = mDb.update("wos", args, where, wArgs);
        Log.d("Confirm8", "updateWOSStatus [" + result + "]");
    }

    /**
     * Writes the three flags together. getWosIdIsSyncing, getCountWosIsSyncing and
     * getWOSErrorStatusById read them back, and fetchWOSByStatusQrCode only returns work orders
     * with sync 1.
     */
    public void updateWOSSyncStatus(long wosId, boolean sync, boolean syncing, boolean error) {
        ContentValues args = new ContentValues();
        args.put("sync", sync ? 1 : 0);
        args.put("syncing", syncing ? 1 : 0);
        args.put("error", error ? 1 : 0);

        String where = "wos_id = ?";
        String[] wArgs = new String[]{String.valueOf(wosId)};
        int result = mDb.update("wos", args, where, wArgs);
        Log.d("Confirm8", "Update updateWOSSyncStatus [" + result + "]");
    }

}
