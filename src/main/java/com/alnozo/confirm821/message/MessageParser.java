/*
 * Turns server JSON into the app's WOS model graph: client groups, WOS summaries, and full WOS
 * records with services, items, tasks, activities, options, signatures and photos. Task
 * definitions come from a shared "tasks_objects" map keyed by task id. Recorded answers come from
 * the WOS "collect" array and are matched back onto each activity by its id tuple. While each
 * activity is built, completion flags are derived and rolled up from activity to task, then to
 * item or service. The id-based parseWOS fills two instance maps and clears them again, so
 * overlapping calls on one parser would share them; parseTaskJson alone reads the local database
 * through the stored Context.
 */
package com.alnozo.confirm821.message;

import android.content.Context;
import android.database.Cursor;

import com.alnozo.confirm821.dao.Activity;
import com.alnozo.confirm821.dao.ActivityType;
import com.alnozo.confirm821.dao.ClientGroup;
import com.alnozo.confirm821.dao.Item;
import com.alnozo.confirm821.dao.ItemProperty;
import com.alnozo.confirm821.dao.Option;
import com.alnozo.confirm821.dao.Photo;
import com.alnozo.confirm821.dao.Service;
import com.alnozo.confirm821.dao.Signature;
import com.alnozo.confirm821.dao.Task;
import com.alnozo.confirm821.dao.TaskJson;
import com.alnozo.confirm821.dao.User;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.db.DBAdapter;
import com.alnozo.confirm821.db.DBManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageParser {

	/**
	 * Placeholder user name given to the single slot of a SIGNATURE activity; a matching collect
	 * entry later replaces it with that entry's obs text.
	 */
	private static final String SIGN_HERE_DEFAULT_TEXT = "Assine aqui...";

	/**
	 * Filled by the id-based parseWOS. The key is "service_id" plus the service id (e.g.
	 * "service_id5"). The value lists the distinct tasks seen for that service in collect, one per
	 * task id and task_sequence pair, in first-seen order. Cleared at the start and end of that
	 * call.
	 */
	private Map<String, List<Task>> _collectServicesTaskMap = new HashMap<String, List<Task>>();
	/**
	 * Also filled by the id-based parseWOS. It maps a composite key such as
	 * "service_id5wos_id9task_id3task_sequence2activity_id11" to the collect entry with those ids.
	 * A later entry with the same ids replaces an earlier one, so each service activity is updated
	 * from at most one entry.
	 */
	private Map<String, JSONObject> _collectServicesTaskActivitiesMap = new HashMap<String, JSONObject>();

	/**
	 * Kept only so parseTaskJson can reach the tasks database adapter through DBManager.
	 */
	private Context mContext;
	
	public MessageParser(Context context) {
		this.mContext = context;
	}
	
	// PARSE CLIENT_GROUP LIST (MAIN LIST)
	public List<ClientGroup> parseClientGroupList(String json, DBAdapter dbAdapter) throws JSONException {		
		
		// No time zone is set on the formatter, so dates are read in the default zone of the JVM.
		// A new formatter is made per call because SimpleDateFormat keeps parsing state.
		SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		List<ClientGroup> clientGroupList = new ArrayList<ClientGroup>();		
		JSONObject jsiClientGroup_obj = new JSONObject(json);
		// client_list is required: getJSONArray throws JSONException if it is missing. The same
		// happens for a missing wos_list inside any client, and either case aborts the whole list.
		JSONArray jsiClientGroup_ClientGroupArray = jsiClientGroup_obj.getJSONArray("client_list");
		for (int j=0; j < jsiClientGroup_ClientGroupArray.length(); j++){
			ClientGroup cg = new ClientGroup();
			JSONObject jsiClientGroup_ClientGroup_obj = jsiClientGroup_ClientGroupArray.getJSONObject(j);
			// The group id is the position in client_list (0, 1, 2, ...), not a server id. Every
			// WOS of the group copies it into mClientGroupId, so it only links objects produced by
			// this call.
			cg.mId = j;
			// Null and missing fields both become empty strings, because JSONObject.isNull is true
			// in both cases; the same pattern holds for the string fields below.
			cg.mClientName = jsiClientGroup_ClientGroup_obj.isNull("name") ? "" : jsiClientGroup_ClientGroup_obj.getString("name");
            cg.mClientTradename = jsiClientGroup_ClientGroup_obj.isNull("tradename") ? "" : jsiClientGroup_ClientGroup_obj.getString("tradename");
            cg.mClientAddress = jsiClientGroup_ClientGroup_obj.isNull("address") ? "" : jsiClientGroup_ClientGroup_obj.getString("address");
            cg.mClientAddressComplement = jsiClientGroup_ClientGroup_obj.isNull("address_complement") ? "" : jsiClientGroup_ClientGroup_obj.getString("address_complement");
            cg.mClientAddressNumber = jsiClientGroup_ClientGroup_obj.isNull("address_number") ? "" : jsiClientGroup_ClientGroup_obj.getString("address_number");
            cg.mClientCity = jsiClientGroup_ClientGroup_obj.isNull("city") ? "" : jsiClientGroup_ClientGroup_obj.getString("city");
            cg.mClientDistrict = jsiClientGroup_ClientGroup_obj.isNull("district") ? "" : jsiClientGroup_ClientGroup_obj.getString("district");            
            cg.mClientState = jsiClientGroup_ClientGroup_obj.isNull("state") ? "" : jsiClientGroup_ClientGroup_obj.getString("state");
		
            JSONArray wosListArray = jsiClientGroup_ClientGroup_obj.getJSONArray("wos_list");
			for (int i=0; i < wosListArray.length(); i++){
				WOS wos = new WOS();
				JSONObject wosObject =  wosListArray.getJSONObject(i);
				wos.mClientGroupId = cg.mId;
				wos.mId = wosObject.isNull("wos_id") ? 0 : wosObject.getLong("wos_id");
                wos.mInfo = wosObject.isNull("info") ? "" : wosObject.getString("info");
                wos.mDescription = wosObject.isNull("description") ? "" : wosObject.getString("description");
				wos.mLead = wosObject.isNull("lead") ? false : wosObject.getBoolean("lead");
                // A null or missing tolerance is stored as -1, which the date block below reads as
                // no tolerance on that side.
                wos.mToleranceBeforeMinutes = wosObject.isNull("tolerance_minutes_before") ? -1 : wosObject.getLong("tolerance_minutes_before");
                wos.mToleranceAfterMinutes = wosObject.isNull("tolerance_minutes_after") ? -1 : wosObject.getLong("tolerance_minutes_after");
				wos.mStartDate = wosObject.isNull("start_date") ? "" : wosObject.getString("start_date");
				wos.mEndDate = wosObject.isNull("end_date") ? "" : wosObject.getString("end_date");
				// If either date fails to parse, the exception is printed and the rest of this try
				// is skipped; an empty string always fails. So a bad end_date leaves the start
				// already set but both tolerance bounds at their defaults, and the WOS is still
				// added.
				try {
					wos.mStartDateSeconds = sdfUTC.parse(wos.mStartDate).getTime();
                    wos.mEndDateSeconds = sdfUTC.parse(wos.mEndDate).getTime();
                    if(wos.mToleranceBeforeMinutes != -1){
                        // Fields named Seconds hold milliseconds from Date.getTime, so minutes are
                        // scaled by 60*1000. Example: start 10:00 with 15 minutes before gives a
                        // lower bound 900000 ms earlier, at 9:45. A value of -1 collapses the
                        // bound onto the start time.
                        wos.mStartDateToleranceBeforeSeconds = wos.mStartDateSeconds - (wos.mToleranceBeforeMinutes * 60 * 1000);
                    }
                    else{
                        wos.mStartDateToleranceBeforeSeconds = wos.mStartDateSeconds;
                    }
                    if(wos.mToleranceAfterMinutes != -1){
                        wos.mStartDateToleranceAfterSeconds = wos.mStartDateSeconds + (wos.mToleranceAfterMinutes * 60 * 1000);
                    }
                    else{
                        wos.mStartDateToleranceAfterSeconds = wos.mStartDateSeconds;
                    }
				} catch (ParseException e) {
					e.printStackTrace();
				}
                wos.mStatus = wosObject.isNull("status") ? "" : wosObject.getString("status");
                wos.mStatusDescription = wosObject.isNull("status_description") ? "" : wosObject.getString("status_description");	
				wos.mUpdated_at = wosObject.isNull("updated_at") ? "" : wosObject.getString("updated_at");
				wos.mClientName = cg.mClientName;
                // Priority defaults to 1, not 0, when absent.
                wos.mPriority = wosObject.isNull("priority") ? 1 : wosObject.getInt("priority");
                wos.mClientTradename = cg.mClientTradename;
				// Every WOS from this list starts with the same flags: mSync false, mSyncing true,
				// mError true.
				wos.mSync = false;
				wos.mSyncing = true;
				wos.mError = true;
				cg.mWOSList.add(wos);
			}
			clientGroupList.add(cg);
		}		
			
		// Groups keep the order of client_list, and the WOS in each group keep the order of its
		// wos_list.
		return clientGroupList;
	}

	// PARSE ITEM RECURSIVELY
	Item parseItem(long wosId, long rootId, JSONObject jsoItem, int i, JSONObject mJSONTasksObjects, List<User> users) throws JSONException {
		
		// Builds one item, and recursively its child items, from an item object of the WOS. Task
		// definitions come from the "tasks_objects" entry of mJSONTasksObjects. Collected answers
		// come from the "collect" array of its "wos" object, so this overload fits a document
		// whose top level holds "wos", as in parseWOS(String). i is the item's position among its
		// siblings, and users supplies one signature slot per user.
		SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		Item item = new Item();	
			item.mWosId = wosId;
			// rootId is the id of the item's direct parent, or 0 for a top-level item; the
			// recursive call below passes item.mId.
			item.mRootId = rootId;
			item.mOrder = i;
			item.mId = jsoItem.isNull("item_id") ? 0 : jsoItem.getLong("item_id");
			item.mBrand = jsoItem.isNull("brand") ? "" : jsoItem.getString("brand");
			item.mInfo = jsoItem.isNull("info") ? "" : jsoItem.getString("info");
			item.mModel = jsoItem.isNull("model") ? "" : jsoItem.getString("model");
			item.mName = jsoItem.isNull("name") ? "" : jsoItem.getString("name");
			item.mQrCode = jsoItem.isNull("qrcode") ? "" : jsoItem.getString("qrcode");
			item.mSerialNumber = jsoItem.isNull("serial_number") ? "" : jsoItem.getString("serial_number");
			item.mType = jsoItem.isNull("type") ? "" : jsoItem.getString("type");
			item.mUpdatedAt = jsoItem.isNull("updated_at") ? "" : jsoItem.getString("updated_at");
            item.mTag = jsoItem.isNull("tag") ? "" : jsoItem.getString("tag");
            item.mCapacity = jsoItem.isNull("capacity") ? "" : jsoItem.getString("capacity");
            item.mWarranty = jsoItem.isNull("warranty") ? "" : jsoItem.getString("warranty");


        // getJSONObject throws JSONException when mJSONTasksObjects has no "wos" key, so callers
        // must pass the whole document and not the WOS object itself.
        JSONObject wos = mJSONTasksObjects.getJSONObject("wos");

		if (wos.has("collect")) {
			JSONArray jsoCollectArray = wos.getJSONArray("collect");
			for (int ii = 0; ii < jsoCollectArray.length(); ii++) {
				JSONObject jsoCollect = jsoCollectArray.getJSONObject(ii);									
				
				long service_id = 0;
				// Only entries with no service_id, or a null one, belong to items; entries bound
				// to a service are handled by the service passes in parseWOS. The local service_id
				// therefore stays 0 and is stored as-is on the photo.
				if(!jsoCollect.has("service_id") || (jsoCollect.has("service_id") && jsoCollect.isNull("service_id"))){
					long item_id = jsoCollect.isNull("item_id") ? 0 : jsoCollect.getLong("item_id");
					long task_id = jsoCollect.isNull("task_id") ? 0 : jsoCollect.getLong("task_id");
					long activity_id = jsoCollect.isNull("activity_id") ? 0 : jsoCollect.getLong("activity_id");
					long wos_id = jsoCollect.isNull("wos_id") ? 0 : jsoCollect.getLong("wos_id");					
					
					if(item.mWosId == wos_id && item.mId == item_id){
						// An entry naming this item with no task (task_id 0) and no activity
						// (activity_id 0) is a photo of the item itself. One photo is added per
						// such entry that has a photo_key key. If that key is null, mServiceKey
						// stays empty.
						if(task_id == 0 && activity_id == 0){
							if(jsoCollect.has("photo_key")){ // WOS Photo
								Photo photo = new Photo();
								photo.mWosId = wosId;
								photo.mItemId = item_id;
                                photo.mServiceId = service_id;
                                photo.mTaskServiceSequence = 0;
								photo.mTaskId = task_id;
								photo.mActivityId = activity_id;
								photo.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
								photo.mTitle = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
								photo.mLocalPath = "";
								photo.mSync = true;		
								item.mPhotos.add(photo);
							}							
						}
					}					
				}					
			}	
		}
					
		if (jsoItem.has("properties")) {
			JSONArray jsaPropertiesArray = jsoItem.getJSONArray("properties");
			for (int j=0; j < jsaPropertiesArray.length(); j++){
				ItemProperty itemProperty = new ItemProperty();
				JSONObject jsoPropertyObject =  jsaPropertiesArray.getJSONObject(j);
				itemProperty.mWosId = item.mWosId;
				itemProperty.mItemId = item.mId;
				itemProperty.mItemRootId = item.mRootId;
				// Each property object is read as one name/value pair. The first name from names()
				// becomes the title, and its value, whatever its JSON type, is stored through
				// toString, so the number 220 becomes "220". Any further keys in the same object
				// are ignored.
				itemProperty.mTitle =  jsoPropertyObject.names().getString(0);
				itemProperty.mValue = jsoPropertyObject.get(jsoPropertyObject.names().getString(0)).toString();				
				item.mProperties.add(itemProperty);
			}
		}	
		
		// Set when any task of this item ends up incomplete; it is combined with the children's
		// state at the end of the method.
		boolean hasTasksIncompleted = false;
		if (jsoItem.has("tasks")) {			
			JSONArray jsaTasksArray = jsoItem.getJSONArray("tasks");
			for (int j=0; j < jsaTasksArray.length(); j++){				
				Task task = new Task();
				JSONObject jsoTaskObject =  jsaTasksArray.getJSONObject(j);
				
				// Without tasks_objects the task is still added, but it keeps its default fields
				// and completion state. With tasks_objects present, a task_id missing from that
				// map makes getJSONObject throw.
				if (mJSONTasksObjects.has("tasks_objects")) {						
					task.mId = jsoTaskObject.isNull("task_id") ? 0 : jsoTaskObject.getLong("task_id");					
					// tasks_objects is keyed by the task id as a string, so task 42 is looked up
					// under "42". The item's tasks entry supplies only the id; the definition
					// supplies name, type, info, mandatory and activities.
					JSONObject jsoTaskCompleteObj = mJSONTasksObjects.getJSONObject("tasks_objects").getJSONObject("" + task.mId);
					task.mWosId = wosId;
					task.mItemId = item.mId;
					task.mItemRootId = item.mRootId;
					task.mName = jsoTaskCompleteObj.isNull("name") ? "" : jsoTaskCompleteObj.getString("name");
					task.mType = jsoTaskCompleteObj.isNull("type") ? "" : jsoTaskCompleteObj.getString("type");
					task.mInfo = jsoTaskCompleteObj.isNull("info") ? "" : jsoTaskCompleteObj.getString("info");
					task.mMandatory = jsoTaskCompleteObj.isNull("mandatory") ? false : jsoTaskCompleteObj.getBoolean("mandatory");
					
					// Per-task accumulators. hasActivitiesIncompleted is set by any activity that
					// misses mandatory data. hasDataFill is set by any activity holding a value, a
					// signature or a photo.
					boolean hasActivitiesIncompleted = false;
					boolean hasDataFill = false;
					if (jsoTaskCompleteObj.has("activities")) {								
						JSONArray jsaActivitiesArray = jsoTaskCompleteObj.getJSONArray("activities");
						for (int k=0; k < jsaActivitiesArray.length(); k++){																		
							Activity activity = new Activity();
							JSONObject jsoActivityObject =  jsaActivitiesArray.getJSONObject(k);
							
							// Item-level activities carry service id 0 and sequence 0, which sets
							// them apart from service activities with the same task and activity
							// ids.
							activity.mWosId = wosId;
							activity.mItemId = task.mItemId;
							activity.mServiceId = 0;
                            activity.mTaskServiceSequence = 0;
							activity.mItemRootId = task.mItemRootId;
							activity.mTaskId = task.mId;
							activity.mId = jsoActivityObject.isNull("activity_id") ? 0 : jsoActivityObject.getLong("activity_id");
							activity.mTitle = jsoActivityObject.isNull("title") ? "" : jsoActivityObject.getString("title");
							activity.mType = jsoActivityObject.isNull("type") ? "" : jsoActivityObject.getString("type");
                            activity.mUnit = jsoActivityObject.isNull("unit") ? "" : jsoActivityObject.getString("unit");
	                        activity.mDefaultValue = jsoActivityObject.isNull("default_value") ? "" : jsoActivityObject.getString("default_value");
	                        activity.mHasObs = jsoActivityObject.isNull("has_obs") ? false : jsoActivityObject.getBoolean("has_obs");
							activity.mMandatory = jsoActivityObject.isNull("mandatory") ? false : jsoActivityObject.getBoolean("mandatory");
							activity.mInfo = jsoActivityObject.isNull("info") ? "" : jsoActivityObject.getString("info");
							activity.mFillOrder = jsoActivityObject.isNull("fill_order") ? 0 : jsoActivityObject.getInt("fill_order");
                            activity.mPhotoGallery = jsoActivityObject.isNull("photo_gallery") ? false : jsoActivityObject.getBoolean("photo_gallery");
	                        activity.mSync = true;			
	                        // The activity's mServiceKey comes from the definition's image_key,
	                        // not from collected data. mValue and mObs start empty, so an activity
	                        // with no matching collect entry reads as unanswered.
	                        activity.mServiceKey = jsoActivityObject.isNull("image_key") ? "" : "KEY://" + jsoActivityObject.getString("image_key");	                        
	                        
	                        activity.mLocalPath = "";
							activity.mValue = "";
							activity.mObs = "";
	                        
	                        // Options are created unselected; only a matching collect value
	                        // further down can select them.
	                        if(jsoActivityObject.has("options")){ // EXTRACT OPTIONS
								JSONArray jsaOptionsArray = jsoActivityObject.getJSONArray("options");
								for (int m=0; m < jsaOptionsArray.length(); m++){
									Option option = new Option();
									JSONObject jsoOptionObject =  jsaOptionsArray.getJSONObject(m);
									
									option.mWosId = wosId;
									option.mItemId = task.mItemId;
									option.mServiceId = 0;
                                    option.mTaskServiceSequence = 0;
									option.mItemRootId = task.mItemRootId;
									option.mTaskId = task.mId;
									option.mActivityId = activity.mId;

									option.mId = jsoOptionObject.isNull("option_id") ? 0 : jsoOptionObject.getLong("option_id");
									option.mTitle = jsoOptionObject.isNull("title") ? "" : jsoOptionObject.getString("title");
	                        		option.mIsSelected = false;
									
									activity.mOptions.add(option);										
								}
							}
	                        
							// EXTRACT SIGNATURES FROM USERS (SIGNATURE_EMPLOYEE)
							if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
							
								// One empty signature slot is made per WOS user, in the order of
								// users and keyed by user id, so a collect entry can fill the
								// matching slot later. With no users the activity gets no slots.
								for(User user: users){
									Signature sig = new Signature();
									sig.mWosId = wosId;
									sig.mItemId = task.mItemId;
									sig.mServiceId = 0;
                                    sig.mTaskServiceSequence = 0;
									sig.mItemRootId = task.mItemRootId;
									sig.mTaskId = task.mId;
									sig.mActivityId = activity.mId;
									sig.mUserId = user.mId;
									sig.mUserName = user.mUsername;									
									sig.mLocalPath = "";
			            			sig.mServiceKey = "";
			            			sig.mSync = true;
									activity.mSignatures.add(sig);
								}
							}
							
							if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)){
								
								// A SIGNATURE activity gets exactly one slot, with user id 0 and
								// the placeholder name.
								Signature sig = new Signature();
								sig.mWosId = wosId;
								sig.mItemId = task.mItemId;
								sig.mServiceId = 0;
                                sig.mTaskServiceSequence = 0;
								sig.mItemRootId = task.mItemRootId;
								sig.mTaskId = task.mId;
								sig.mActivityId = activity.mId;
								sig.mUserId = 0;
								sig.mUserName = SIGN_HERE_DEFAULT_TEXT;									
								sig.mLocalPath = "";
		            			sig.mServiceKey = "";
		            			sig.mSync = true; 
								
								activity.mSignatures.add(sig);
							}															
									
							// UPDATE DATA
							if(wos.has("collect")){								
								// Every collect entry without a service is tested against this
								// activity, so the work grows with activities times entries. When
								// several entries match, all are applied in array order.
								JSONArray jsoCollectArray = wos.getJSONArray("collect");
								for (int l = 0; l < jsoCollectArray.length(); l++) {
									JSONObject jsoCollect = jsoCollectArray.getJSONObject(l);			
									
									long service_id = 0; 
									if(!jsoCollect.has("service_id") || (jsoCollect.has("service_id") && jsoCollect.isNull("service_id"))){
										long item_id = jsoCollect.isNull("item_id") ? 0 : jsoCollect.getLong("item_id");
										long task_id = jsoCollect.isNull("task_id") ? 0 : jsoCollect.getLong("task_id");
										long activity_id = jsoCollect.isNull("activity_id") ? 0 : jsoCollect.getLong("activity_id");
										long wos_id = jsoCollect.isNull("wos_id") ? 0 : jsoCollect.getLong("wos_id");
										
										long signature_user_id = jsoCollect.isNull("signature_user_id") ? 0 : jsoCollect.getLong("signature_user_id");
										String collect_at = jsoCollect.isNull("collect_at") ? "" : jsoCollect.getString("collect_at");
										// A missing collect_at becomes "", which fails to parse,
										// so collectDate stays 0 and the item is still built.
										long collectDate = 0;
										try {
											collectDate = sdfUTC.parse(collect_at).getTime();
										} catch (ParseException e) {
											e.printStackTrace();
										}
										
										// A match needs all four ids equal: WOS, item, task and
										// activity. The item id is this item's own, so an entry
										// recorded for the same task under another item does not
										// apply here.
										if(activity.mWosId == wos_id && activity.mItemId == item_id && activity.mTaskId == task_id && activity.mId == activity_id){
											
											activity.mUpdatedAt = collectDate;
											
											if(activity.mType.equalsIgnoreCase(ActivityType.TEXT) 
													|| activity.mType.equalsIgnoreCase(ActivityType.TEXTAREA)
													|| activity.mType.equalsIgnoreCase(ActivityType.NUMERIC)
													|| activity.mType.equalsIgnoreCase(ActivityType.BARCODE)){
												
												// Free-text types take the collected value directly;
												// with several matching entries the last one wins.
												activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
											}
											else if(activity.mType.equalsIgnoreCase(ActivityType.CHECKBOX) 
													|| activity.mType.equalsIgnoreCase(ActivityType.RADIO)
													|| activity.mType.equalsIgnoreCase(ActivityType.SELECT)){
												
												// SELECT OPTIONS
												activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
												// Choice types store a comma-separated list of
												// option ids. Example: "3,7" splits into "3" and
												// "7", and each part is compared as text with each
												// option's id, selecting options 3 and 7. Parts are
												// not trimmed, so "3, 7" selects only option 3. An
												// empty value gives one empty part, which matches no
												// option.
												String[] values = activity.mValue.split(",");
												for(int m = 0; m < values.length; m++){
													String value = values[m];
													for(Option option: activity.mOptions){
														if(value.equalsIgnoreCase(String.valueOf(option.mId))){
															option.mIsSelected = true;
														}
													}
												}
											}
											else if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
												
												for(Signature sig: activity.mSignatures){
													
													// Only the slot whose user id equals the entry's
													// signature_user_id is updated. An entry for a user
													// absent from users updates nothing, and a missing
													// signature_user_id reads as 0.
													if(sig.mUserId == signature_user_id){			
														sig.mUpdatedAt = collectDate;
														sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
													}
												}
											}
											else if (activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)) {
												
												// There is only the placeholder slot, so each
												// matching entry overwrites its time, key and name;
												// the last entry wins.
												for(Signature sig: activity.mSignatures){
													sig.mUpdatedAt = collectDate;
													sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
													sig.mUserName = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
												}												
											}
		                        			else if(activity.mType.equalsIgnoreCase(ActivityType.PHOTO)){
		                        				
		                        				// Photos, unlike signatures, are appended: each
		                        				// matching collect entry adds one photo, so a PHOTO
		                        				// activity holds as many photos as it has matching
		                        				// entries.
		                        				Photo photo = new Photo();
		    									photo.mWosId = wos_id;
		    									photo.mItemId = item_id;
                                                photo.mServiceId = service_id;
                                                photo.mTaskServiceSequence = 0;
		    									photo.mTaskId = task_id;
		    									photo.mActivityId = activity_id;
		    									photo.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
		    									photo.mTitle = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
		    									photo.mLocalPath = "";
		    									photo.mUpdatedAt = collectDate;
		    									photo.mSync = true;
		    									activity.mPhotos.add(photo);
		                        			}

											// obs is copied for every matched type, so what
											// remains is the last matching entry's obs, or "" when
											// that entry has none.
											activity.mObs = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
										}
									}					
								}					
							}		
							
							// A non-empty value counts as data for the task even when the activity
							// itself is optional.
							if(!hasDataFill && !activity.mValue.isEmpty()){
								hasDataFill = true;
							}
							
							// Activities that have signature slots or photos are judged by those,
							// not by mValue. A mandatory activity fails on the first signature,
							// then the first photo, that has neither a server key nor a local
							// path. Example: a mandatory SIGNATURE_EMPLOYEE with two users, where
							// only the first signed, fails on the second slot.
							if(activity.mSignatures.size() > 0 || activity.mPhotos.size() > 0){
								boolean hasMissingMandatorySig = false;
								boolean hasMissingMandatoryPic = false;
								
								// The break after the first empty mandatory slot also ends the
								// data-fill scan, so signed slots after it are not counted here.
								// hasDataFill can still be set by earlier slots or by photos.
								for(Signature sig: activity.mSignatures){
									if(!sig.mServiceKey.isEmpty() || !sig.mLocalPath.isEmpty()){
										hasDataFill = true;
									}
									
									if(!hasMissingMandatorySig){
										if(activity.mMandatory && sig.mServiceKey.isEmpty() && sig.mLocalPath.isEmpty()){
											hasMissingMandatorySig = true;
											break;
										}				
									}									
								}

								if(!hasMissingMandatoryPic){
									for(Photo photo: activity.mPhotos){
										if(!photo.mServiceKey.isEmpty() || !photo.mLocalPath.isEmpty()){
											hasDataFill = true;
										}
																			
										if(activity.mMandatory && photo.mServiceKey.isEmpty() && photo.mLocalPath.isEmpty()){
											hasMissingMandatoryPic = true;
											break;
										}									
									}
								}						
							
								if(hasMissingMandatorySig || hasMissingMandatoryPic){
									hasActivitiesIncompleted = true;
								}								
							}
							else{				
								// Other activities fail only when mandatory with mValue still
								// empty. This includes a PHOTO activity that matched no collect
								// entry and so has no photos.
								if(activity.mMandatory && activity.mValue.isEmpty()){	
									hasActivitiesIncompleted = true;
								}
							}

							task.mActivities.add(activity);
						}
					}
														
					// Any incomplete activity makes the task incomplete. Otherwise a mandatory
					// task needs at least one filled activity, and an optional task is complete.
					// Example: a mandatory task whose optional activities are all empty is
					// incomplete, and so is an optional task holding an empty mandatory activity,
					// through the first branch.
					if(hasActivitiesIncompleted){
						task.mIsCompleted = false;
						hasTasksIncompleted = true;
					}									
					else if(task.mMandatory && hasDataFill){
						task.mIsCompleted = true;
					}
					else if(task.mMandatory && !hasDataFill){
						task.mIsCompleted = false;
						hasTasksIncompleted = true;
					}
					else if(!task.mMandatory){
						task.mIsCompleted = true;
					}
				}
				
				// The task is added even when tasks_objects was missing, in the order of the
				// item's tasks array.
				item.mTasks.add(task);
			}
		}
					
		boolean hasItemsIncompleted = false;
		if(jsoItem.has("items")){
			JSONArray jsaItemsArray = jsoItem.getJSONArray("items");
				for (int l=0; l < jsaItemsArray.length(); l++){
					JSONObject jsoItemObject =  jsaItemsArray.getJSONObject(l);
					// Children are parsed depth-first, with their position as order and this
					// item's id as their root id. The depth is bounded only by the JSON nesting.
					Item childItem = parseItem(wosId, item.mId, jsoItemObject, l, mJSONTasksObjects, users);
					item.mItens.add(childItem);
					
					if(!childItem.mIsCompleted){
						hasItemsIncompleted = true;
					}
			}
		}
		
		// An item is complete only if none of its own tasks and none of its children is
		// incomplete, so an item with no tasks and no children is complete.
		item.mIsCompleted = !hasTasksIncompleted && !hasItemsIncompleted;		
		
		return item;
	}
	
	// PARSE ITEM RECURSIVELY
	Item parseItem(long wosId, long rootId, JSONObject jsoItem, int i, JSONObject mJSONTasksObjects, JSONObject wos, List<User> users) throws JSONException {
		
		// Builds items the same way as the overload above, but the WOS object holding "collect" is
		// passed directly instead of being read from mJSONTasksObjects. That suits the id-based
		// parseWOS, where the WOS is an element of wos_list. This overload also reads the item's
		// own image_key and starts its local path empty.
		SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		Item item = new Item();	
			item.mWosId = wosId;
			item.mRootId = rootId;
			item.mOrder = i;
			item.mId = jsoItem.isNull("item_id") ? 0 : jsoItem.getLong("item_id");
			item.mBrand = jsoItem.isNull("brand") ? "" : jsoItem.getString("brand");
			item.mInfo = jsoItem.isNull("info") ? "" : jsoItem.getString("info");
			item.mModel = jsoItem.isNull("model") ? "" : jsoItem.getString("model");
			item.mName = jsoItem.isNull("name") ? "" : jsoItem.getString("name");
			item.mQrCode = jsoItem.isNull("qrcode") ? "" : jsoItem.getString("qrcode");
			item.mSerialNumber = jsoItem.isNull("serial_number") ? "" : jsoItem.getString("serial_number");
			item.mType = jsoItem.isNull("type") ? "" : jsoItem.getString("type");
			item.mUpdatedAt = jsoItem.isNull("updated_at") ? "" : jsoItem.getString("updated_at");
            item.mTag = jsoItem.isNull("tag") ? "" : jsoItem.getString("tag");
            item.mCapacity = jsoItem.isNull("capacity") ? "" : jsoItem.getString("capacity");
            item.mWarranty = jsoItem.isNull("warranty") ? "" : jsoItem.getString("warranty");

            item.mServiceKey = jsoItem.isNull("image_key") ? "" : "KEY://" + jsoItem.getString("image_key");
            item.mLocalPath = "";

		// wos is the WOS element itself. Its has("collect") test guards both this pass and the
		// activity updates below; without collect the item gets no photos and no answers.
		if (wos.has("collect")) {
			JSONArray jsoCollectArray = wos.getJSONArray("collect");
			for (int ii = 0; ii < jsoCollectArray.length(); ii++) {
				JSONObject jsoCollect = jsoCollectArray.getJSONObject(ii);									
				
				long service_id = 0;
				if(!jsoCollect.has("service_id") || (jsoCollect.has("service_id") && jsoCollect.isNull("service_id"))){
					long item_id = jsoCollect.isNull("item_id") ? 0 : jsoCollect.getLong("item_id");
					long task_id = jsoCollect.isNull("task_id") ? 0 : jsoCollect.getLong("task_id");
					long activity_id = jsoCollect.isNull("activity_id") ? 0 : jsoCollect.getLong("activity_id");
					long wos_id = jsoCollect.isNull("wos_id") ? 0 : jsoCollect.getLong("wos_id");					
					
					// The item-photo rule is the same as in the other overload: matching WOS and
					// item id, task and activity ids both 0, and a photo_key key present.
					if(item.mWosId == wos_id && item.mId == item_id){
						if(task_id == 0 && activity_id == 0){
							if(jsoCollect.has("photo_key")){ // WOS Photo
								Photo photo = new Photo();
								photo.mWosId = wosId;
								photo.mItemId = item_id;
                                photo.mServiceId = service_id;
                                photo.mTaskServiceSequence = 0;
								photo.mTaskId = task_id;
								photo.mActivityId = activity_id;
								photo.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
								photo.mTitle = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
								photo.mLocalPath = "";
								photo.mSync = true;		
								item.mPhotos.add(photo);
							}							
						}
					}					
				}					
			}	
		}
					
		if (jsoItem.has("properties")) {
			JSONArray jsaPropertiesArray = jsoItem.getJSONArray("properties");
			for (int j=0; j < jsaPropertiesArray.length(); j++){
				ItemProperty itemProperty = new ItemProperty();
				JSONObject jsoPropertyObject =  jsaPropertiesArray.getJSONObject(j);
				itemProperty.mWosId = item.mWosId;
				itemProperty.mItemId = item.mId;
				itemProperty.mItemRootId = item.mRootId;
				itemProperty.mTitle =  jsoPropertyObject.names().getString(0);
				itemProperty.mValue = jsoPropertyObject.get(jsoPropertyObject.names().getString(0)).toString();				
				item.mProperties.add(itemProperty);
			}
		}	
		
		boolean hasTasksIncompleted = false;
		if (jsoItem.has("tasks")) {			
			JSONArray jsaTasksArray = jsoItem.getJSONArray("tasks");
			for (int j=0; j < jsaTasksArray.length(); j++){				
				Task task = new Task();
				JSONObject jsoTaskObject =  jsaTasksArray.getJSONObject(j);
				
				if (mJSONTasksObjects.has("tasks_objects")) {						
					task.mId = jsoTaskObject.isNull("task_id") ? 0 : jsoTaskObject.getLong("task_id");					
					// Task definitions still come from mJSONTasksObjects, which here is the whole
					// document passed by parseWOS(long, ...), while collected data comes from wos.
					JSONObject jsoTaskCompleteObj = mJSONTasksObjects.getJSONObject("tasks_objects").getJSONObject("" + task.mId);
					task.mWosId = wosId;
					task.mItemId = item.mId;
					task.mItemRootId = item.mRootId;
					task.mName = jsoTaskCompleteObj.isNull("name") ? "" : jsoTaskCompleteObj.getString("name");
					task.mType = jsoTaskCompleteObj.isNull("type") ? "" : jsoTaskCompleteObj.getString("type");
					task.mInfo = jsoTaskCompleteObj.isNull("info") ? "" : jsoTaskCompleteObj.getString("info");
					task.mMandatory = jsoTaskCompleteObj.isNull("mandatory") ? false : jsoTaskCompleteObj.getBoolean("mandatory");
					
					boolean hasActivitiesIncompleted = false;
					boolean hasDataFill = false;
					if (jsoTaskCompleteObj.has("activities")) {								
						JSONArray jsaActivitiesArray = jsoTaskCompleteObj.getJSONArray("activities");
						for (int k=0; k < jsaActivitiesArray.length(); k++){																		
							Activity activity = new Activity();
							JSONObject jsoActivityObject =  jsaActivitiesArray.getJSONObject(k);
							
							activity.mWosId = wosId;
							activity.mItemId = task.mItemId;
							activity.mServiceId = 0;
                            activity.mTaskServiceSequence = 0;
							activity.mItemRootId = task.mItemRootId;
							activity.mTaskId = task.mId;
							activity.mId = jsoActivityObject.isNull("activity_id") ? 0 : jsoActivityObject.getLong("activity_id");
							activity.mTitle = jsoActivityObject.isNull("title") ? "" : jsoActivityObject.getString("title");
							activity.mType = jsoActivityObject.isNull("type") ? "" : jsoActivityObject.getString("type");
                            activity.mUnit = jsoActivityObject.isNull("unit") ? "" : jsoActivityObject.getString("unit");
							activity.mDefaultValue = jsoActivityObject.isNull("default_value") ? "" : jsoActivityObject.getString("default_value");
							activity.mHasObs = jsoActivityObject.isNull("has_obs") ? false : jsoActivityObject.getBoolean("has_obs");
							activity.mMandatory = jsoActivityObject.isNull("mandatory") ? false : jsoActivityObject.getBoolean("mandatory");
							activity.mInfo = jsoActivityObject.isNull("info") ? "" : jsoActivityObject.getString("info");
							activity.mFillOrder = jsoActivityObject.isNull("fill_order") ? 0 : jsoActivityObject.getInt("fill_order");
                            activity.mServiceKey = jsoActivityObject.isNull("image_key") ? "" : "KEY://" + jsoActivityObject.getString("image_key");
                            activity.mPhotoGallery = jsoActivityObject.isNull("photo_gallery") ? false : jsoActivityObject.getBoolean("photo_gallery");

                            activity.mLocalPath = "";
							activity.mSync = true;
							activity.mValue = "";
							activity.mObs = "";


                            if(jsoActivityObject.has("options")){ // EXTRACT OPTIONS
								JSONArray jsaOptionsArray = jsoActivityObject.getJSONArray("options");
								for (int m=0; m < jsaOptionsArray.length(); m++){
									Option option = new Option();
									JSONObject jsoOptionObject =  jsaOptionsArray.getJSONObject(m);
									
									option.mWosId = wosId;
									option.mItemId = task.mItemId;
									option.mServiceId = 0;
                                    option.mTaskServiceSequence = 0;
									option.mItemRootId = task.mItemRootId;
									option.mTaskId = task.mId;
									option.mActivityId = activity.mId;

									option.mId = jsoOptionObject.isNull("option_id") ? 0 : jsoOptionObject.getLong("option_id");
									option.mTitle = jsoOptionObject.isNull("title") ? "" : jsoOptionObject.getString("title");
	                        		option.mIsSelected = false;
									
									activity.mOptions.add(option);										
								}
							}
	                        
							// EXTRACT SIGNATURES FROM USERS (SIGNATURE_EMPLOYEE)
							if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
							
								// Signature slots come from the users list given by the caller,
								// the WOS users in parseWOS, and each is marked mSync true here.
								for(User user: users){
									Signature sig = new Signature();
									sig.mWosId = wosId;
									sig.mItemId = task.mItemId;
									sig.mServiceId = 0;
                                    sig.mTaskServiceSequence = 0;
									sig.mItemRootId = task.mItemRootId;
									sig.mTaskId = task.mId;
									sig.mActivityId = activity.mId;
									sig.mUserId = user.mId;
									sig.mUserName = user.mUsername;									
									sig.mLocalPath = "";
			            			sig.mServiceKey = "";
			            			sig.mSync = true;
									activity.mSignatures.add(sig);
								}
							}							
							
							if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)){
								
								Signature sig = new Signature();
								sig.mWosId = wosId;
								sig.mItemId = task.mItemId;
								sig.mServiceId = 0;
                                sig.mTaskServiceSequence = 0;
								sig.mItemRootId = task.mItemRootId;
								sig.mTaskId = task.mId;
								sig.mActivityId = activity.mId;
								sig.mUserId = 0;
								sig.mUserName = SIGN_HERE_DEFAULT_TEXT;									
								sig.mLocalPath = "";
		            			sig.mServiceKey = "";
		            			sig.mSync = true;
								
								activity.mSignatures.add(sig);
							}															
									
							// UPDATE DATA
							if(wos.has("collect")){								
								JSONArray jsoCollectArray = wos.getJSONArray("collect");
								for (int l = 0; l < jsoCollectArray.length(); l++) {
									JSONObject jsoCollect = jsoCollectArray.getJSONObject(l);			
									
									// Item activities skip any entry with a non-null service_id,
									// so service answers whose task and activity ids happen to
									// coincide never reach item tasks.
									if(!jsoCollect.has("service_id") || (jsoCollect.has("service_id") && jsoCollect.isNull("service_id"))){
										long item_id = jsoCollect.isNull("item_id") ? 0 : jsoCollect.getLong("item_id");
										long task_id = jsoCollect.isNull("task_id") ? 0 : jsoCollect.getLong("task_id");
										long activity_id = jsoCollect.isNull("activity_id") ? 0 : jsoCollect.getLong("activity_id");
										long wos_id = jsoCollect.isNull("wos_id") ? 0 : jsoCollect.getLong("wos_id");
										
										long signature_user_id = jsoCollect.isNull("signature_user_id") ? 0 : jsoCollect.getLong("signature_user_id");
										String collect_at = jsoCollect.isNull("collect_at") ? "" : jsoCollect.getString("collect_at");
										long collectDate = 0;
										try {
											collectDate = sdfUTC.parse(collect_at).getTime();
										} catch (ParseException e) {
											e.printStackTrace();
										}
										
										// An item activity matches on WOS, item, task and activity
										// id. Service id and sequence are not compared, because
										// only entries without a service reach this test.
										if(activity.mWosId == wos_id && activity.mItemId == item_id && activity.mTaskId == task_id && activity.mId == activity_id){
											
											activity.mUpdatedAt = collectDate;
											
											if(activity.mType.equalsIgnoreCase(ActivityType.TEXT) 
													|| activity.mType.equalsIgnoreCase(ActivityType.TEXTAREA)
													|| activity.mType.equalsIgnoreCase(ActivityType.NUMERIC)
													|| activity.mType.equalsIgnoreCase(ActivityType.BARCODE)){
												
												activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
											}
											else if(activity.mType.equalsIgnoreCase(ActivityType.CHECKBOX) 
													|| activity.mType.equalsIgnoreCase(ActivityType.RADIO)
													|| activity.mType.equalsIgnoreCase(ActivityType.SELECT)){
												
												// SELECT OPTIONS
												activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
												// Selection works as in the other overload; an
												// option id repeated in the value just marks the
												// same option again.
												String[] values = activity.mValue.split(",");
												for(int m = 0; m < values.length; m++){
													String value = values[m];
													for(Option option: activity.mOptions){
														if(value.equalsIgnoreCase(String.valueOf(option.mId))){
															option.mIsSelected = true;
														}
													}
												}
											}
											else if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
												
												for(Signature sig: activity.mSignatures){
													if(sig.mUserId == signature_user_id){		
														sig.mUpdatedAt = collectDate;
														sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
													}
												}
											}
											else if (activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)) {
	
												for(Signature sig: activity.mSignatures){
													sig.mUpdatedAt = collectDate;
													sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
													sig.mUserName = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");		
												}
											}
                							else if(activity.mType.equalsIgnoreCase(ActivityType.PHOTO)){

                                                // The photo's service id and sequence are fixed at
                                                // 0, matching the item activity it belongs to.
                                                Photo photo = new Photo();
                                                photo.mWosId = wos_id;
                                                photo.mItemId = item_id;
                                                photo.mServiceId = 0;
                                                photo.mTaskServiceSequence = 0;
                                                photo.mTaskId = task_id;
                                                photo.mActivityId = activity_id;
                                                photo.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
                                                photo.mTitle = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
                                                photo.mLocalPath = "";
                                                photo.mUpdatedAt = collectDate;
                                                photo.mSync = true;
                                                activity.mPhotos.add(photo);
                                            }

											activity.mObs = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
										}
									}					
								}					
							}		
							
							// From here the completion checks mirror the other overload exactly. A
							// change to these rules has to be made in both overloads and in the
							// task loops of both parseWOS methods.
							if(!hasDataFill && !activity.mValue.isEmpty()){
								hasDataFill = true;
							}
							
							if(activity.mSignatures.size() > 0 || activity.mPhotos.size() > 0){
								boolean hasMissingMandatorySig = false;
								boolean hasMissingMandatoryPic = false;
								
								for(Signature sig: activity.mSignatures){
									if(!sig.mServiceKey.isEmpty() || !sig.mLocalPath.isEmpty()){
										hasDataFill = true;
									}
									
									if(!hasMissingMandatorySig){
										if(activity.mMandatory && sig.mServiceKey.isEmpty() && sig.mLocalPath.isEmpty()){
											hasMissingMandatorySig = true;
											break;
										}				
									}									
								}

								if(!hasMissingMandatoryPic){
									for(Photo photo: activity.mPhotos){
										if(!photo.mServiceKey.isEmpty() || !photo.mLocalPath.isEmpty()){
											hasDataFill = true;
										}
																			
										if(activity.mMandatory && photo.mServiceKey.isEmpty() && photo.mLocalPath.isEmpty()){
											hasMissingMandatoryPic = true;
											break;
										}									
									}
								}						
							
								if(hasMissingMandatorySig || hasMissingMandatoryPic){
									hasActivitiesIncompleted = true;
								}								
							}
							else{				
								if(activity.mMandatory && activity.mValue.isEmpty()){	
									hasActivitiesIncompleted = true;
								}
							}

							task.mActivities.add(activity);
						}
					}
														
					if(hasActivitiesIncompleted){
						task.mIsCompleted = false;
						hasTasksIncompleted = true;
					}									
					else if(task.mMandatory && hasDataFill){
						task.mIsCompleted = true;
					}
					else if(task.mMandatory && !hasDataFill){
						task.mIsCompleted = false;
						hasTasksIncompleted = true;
					}
					else if(!task.mMandatory){
						task.mIsCompleted = true;
					}
				}
				
				item.mTasks.add(task);
			}
		}
					
		boolean hasItemsIncompleted = false;
		if(jsoItem.has("items")){
			JSONArray jsaItemsArray = jsoItem.getJSONArray("items");
				for (int l=0; l < jsaItemsArray.length(); l++){
					JSONObject jsoItemObject =  jsaItemsArray.getJSONObject(l);
					// Recursion stays on this overload and passes the same wos, so every
					// descendant sees the same collect array.
					Item childItem = parseItem(wosId, item.mId, jsoItemObject, l, mJSONTasksObjects, wos, users);
					item.mItens.add(childItem);
					
					if(!childItem.mIsCompleted){
						hasItemsIncompleted = true;
					}
			}
		}
		
		// Same roll-up as above: complete only when no own task and no child item is incomplete.
		item.mIsCompleted = !hasTasksIncompleted && !hasItemsIncompleted;
		
		return item;
	}

    // PARSE TASKJSON
    public Task parseTaskJson(long wosId, long taskId, long serviceId, long serviceSequence, String taskJson) throws JSONException {

        // Rebuilds a blank task for one service and sequence from a stored task definition string,
        // of the kind parseWOS keeps in TaskJson.mJson. No collect data is applied and
        // mIsCompleted is not set, so all values start empty, options unselected and signature
        // slots unsigned.
        Task task = new Task();

        // taskJson must be the text of a JSON object; anything else makes the constructor throw
        // JSONException.
        JSONObject jsoTaskCompleteObj = new JSONObject(taskJson);

        task.mWosId = wosId;
        task.mId = taskId;
        // Service tasks are not tied to an item, so item and root ids are 0, and the service id
        // and sequence identify the task instead.
        task.mItemId = 0;
        task.mItemRootId = 0;
        task.mServiceId = serviceId;
        task.mServiceSequence = serviceSequence;
        task.mName = jsoTaskCompleteObj.isNull("name") ? "" : jsoTaskCompleteObj.getString("name");
        task.mType = jsoTaskCompleteObj.isNull("type") ? "" : jsoTaskCompleteObj.getString("type");
        task.mInfo = jsoTaskCompleteObj.isNull("info") ? "" : jsoTaskCompleteObj.getString("info");
        task.mMandatory = jsoTaskCompleteObj.isNull("mandatory") ? false : jsoTaskCompleteObj.getBoolean("mandatory");

        if (jsoTaskCompleteObj.has("activities")) {
            JSONArray jsaActivitiesArray = jsoTaskCompleteObj.getJSONArray("activities");
            for (int k=0; k < jsaActivitiesArray.length(); k++){
                Activity activity = new Activity();
                JSONObject jsoActivityObject =  jsaActivitiesArray.getJSONObject(k);

                activity.mWosId = wosId;
                activity.mItemId = task.mItemId;
                activity.mItemRootId = task.mItemRootId;
                activity.mTaskId = task.mId;
                // Activities, options and signatures inherit the service id and sequence, so each
                // copy of the same definition stays separate. Example: sequences 1 and 2 of task 3
                // yield distinct activity sets.
                activity.mServiceId = task.mServiceId;
                activity.mTaskServiceSequence = task.mServiceSequence;
                activity.mId = jsoActivityObject.isNull("activity_id") ? 0 : jsoActivityObject.getLong("activity_id");
                activity.mTitle = jsoActivityObject.isNull("title") ? "" : jsoActivityObject.getString("title");
                activity.mType = jsoActivityObject.isNull("type") ? "" : jsoActivityObject.getString("type");
                activity.mUnit = jsoActivityObject.isNull("unit") ? "" : jsoActivityObject.getString("unit");
                activity.mDefaultValue = jsoActivityObject.isNull("default_value") ? "" : jsoActivityObject.getString("default_value");
                activity.mHasObs = jsoActivityObject.isNull("has_obs") ? false : jsoActivityObject.getBoolean("has_obs");
                activity.mMandatory = jsoActivityObject.isNull("mandatory") ? false : jsoActivityObject.getBoolean("mandatory");
                activity.mInfo = jsoActivityObject.isNull("info") ? "" : jsoActivityObject.getString("info");
                activity.mFillOrder = jsoActivityObject.isNull("fill_order") ? 0 : jsoActivityObject.getInt("fill_order");
                activity.mServiceKey = jsoActivityObject.isNull("image_key") ? "" : "KEY://" + jsoActivityObject.getString("image_key");
                activity.mPhotoGallery = jsoActivityObject.isNull("photo_gallery") ? false : jsoActivityObject.getBoolean("photo_gallery");
                activity.mLocalPath = "";
                activity.mSync = true;
                activity.mValue = "";
                activity.mObs = "";

                if(jsoActivityObject.has("options")){ // EXTRACT OPTIONS
                    JSONArray jsaOptionsArray = jsoActivityObject.getJSONArray("options");

                    for (int m=0; m < jsaOptionsArray.length(); m++){
                        Option option = new Option();
                        JSONObject jsoOptionObject =  jsaOptionsArray.getJSONObject(m);

                        option.mWosId = wosId;
                        option.mServiceId = task.mServiceId;
                        option.mTaskServiceSequence = task.mServiceSequence;
                        option.mItemId = task.mItemId;
                        option.mItemRootId = task.mItemRootId;
                        option.mTaskId = task.mId;
                        option.mActivityId = activity.mId;

                        option.mId = jsoOptionObject.isNull("option_id") ? 0 : jsoOptionObject.getLong("option_id");
                        option.mTitle = jsoOptionObject.isNull("title") ? "" : jsoOptionObject.getString("title");
                        option.mIsSelected = false;

                        activity.mOptions.add(option);
                    }
                }

                // EXTRACT SIGNATURES FROM USERS (SIGNATURE_EMPLOYEE)
                if (activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)) {

                    // Here the employee list comes from the local database through DBManager for
                    // this wosId, read by the column names user_id and user_name. A null or empty
                    // cursor yields no slots.
                    Cursor cursorUsers = DBManager.getInstance().getTasksDbAdapter(mContext).fetchUsers(wosId);
                    if (cursorUsers != null && cursorUsers.getCount() > 0) {
                        // moveToFirst before the do/while is needed because the loop body reads
                        // the current row before advancing; the count check above keeps it off an
                        // empty cursor.
                        cursorUsers.moveToFirst();
                        do {
                            long user_id = cursorUsers.getLong(cursorUsers.getColumnIndex("user_id"));
                            String user_name = cursorUsers.getString(cursorUsers.getColumnIndex("user_name"));

                            Signature sig = new Signature();
                            sig.mWosId = wosId;
                            sig.mServiceId = task.mServiceId;
                            sig.mTaskServiceSequence = task.mServiceSequence;
                            sig.mItemId = task.mItemId;
                            sig.mItemRootId = task.mItemRootId;
                            sig.mTaskId = task.mId;
                            sig.mActivityId = activity.mId;
                            sig.mUserId = user_id;
                            sig.mUserName = user_name;
                            sig.mLocalPath = "";
                            sig.mServiceKey = "";
                            // Slots built here, like the SIGNATURE slot below, are marked mSync
                            // false.
                            sig.mSync = false;
                            activity.mSignatures.add(sig);

                        } while (cursorUsers.moveToNext());
                    }
                    // The cursor is closed whether or not it had rows.
                    if (cursorUsers != null) {
                        cursorUsers.close();
                    }
                }

                if (activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)) {

                    Signature sig = new Signature();
                    sig.mWosId = wosId;
                    sig.mServiceId = task.mServiceId;
                    sig.mTaskServiceSequence = task.mServiceSequence;
                    sig.mItemId = task.mItemId;
                    sig.mItemRootId = task.mItemRootId;
                    sig.mTaskId = task.mId;
                    sig.mActivityId = activity.mId;
                    sig.mUserId = 0;
                    sig.mUserName = SIGN_HERE_DEFAULT_TEXT;
                    sig.mLocalPath = "";
                    sig.mServiceKey = "";
                    sig.mSync = false;

                    activity.mSignatures.add(sig);
                }

                task.mActivities.add(activity);
            }
        }

        // Activities keep the order of the definition's activities array.
        return task;
    }
	
	// PARSE WOS (FULL DATA)
	public WOS parseWOS(long wosId, String json, DBAdapter dbAdapter) throws JSONException {
		
		// Builds the full WOS whose wos_id equals wosId from a document holding wos_list and
		// tasks_objects. The stages run in order: header, client and users; a pass over collect
		// that fills the two shared maps; services with their tasks and activities; item trees
		// through parseItem; and top-level tasks. If no entry has that id, an empty WOS is
		// returned.
		SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		JSONObject jsiMainObj = new JSONObject(json);
		JSONArray jsaWosListArray = jsiMainObj.getJSONArray("wos_list");
		
		JSONObject jsoWosObj = null;		
		for (int i=0; i < jsaWosListArray.length(); i++){			
			JSONObject jsoTempObj = jsaWosListArray.getJSONObject(i); 
			// An entry with a null or missing wos_id counts as id 0, so a wosId of 0 would match
			// the first such entry.
			long tempWosId = jsoTempObj.isNull("wos_id") ? 0 : jsoTempObj.getLong("wos_id");
			
			if(tempWosId == wosId){
				jsoWosObj = jsoTempObj;
				break;
			}
		}
		
		WOS wos = new WOS();
		if(jsoWosObj != null){
			
			wos.mId = jsoWosObj.isNull("wos_id") ? 0 : jsoWosObj.getLong("wos_id");
	        wos.mInfo = jsoWosObj.isNull("info") ? "" : jsoWosObj.getString("info");
	        // The obs of the WOS object is only a starting value; a general collect entry below
	        // may replace it.
	        wos.mObs = jsoWosObj.isNull("obs") ? "" : jsoWosObj.getString("obs");
			wos.mCheckin_at = jsoWosObj.isNull("checkin_at") ? "" : jsoWosObj.getString("checkin_at");
			wos.mCheckout_at = jsoWosObj.isNull("checkout_at") ? "" : jsoWosObj.getString("checkout_at");
			wos.mStartDate = jsoWosObj.isNull("start_date") ? "" : jsoWosObj.getString("start_date");
			wos.mEndDate = jsoWosObj.isNull("end_date") ? "" : jsoWosObj.getString("end_date");	
            wos.mStatus = jsoWosObj.isNull("status") ? "" : jsoWosObj.getString("status");
            wos.mStatusDescription = jsoWosObj.isNull("status_description") ? "" : jsoWosObj.getString("status_description");
            wos.mUpdated_at = jsoWosObj.isNull("updated_at") ? "" : jsoWosObj.getString("updated_at");
            
			// Only start and end are converted here; no tolerance bounds are computed for a full
			// WOS.
			try {
				wos.mStartDateSeconds = sdfUTC.parse(wos.mStartDate).getTime();
				wos.mEndDateSeconds = sdfUTC.parse(wos.mEndDate).getTime();				
			} catch (ParseException e) {
				e.printStackTrace();
			}					
			
			if (jsoWosObj.has("client")) {
				JSONObject jsoClient = jsoWosObj.getJSONObject("client");
				wos.mClientAddress = jsoClient.isNull("address") ? "" : jsoClient.getString("address");
                wos.mClientAddressComplement = jsoClient.isNull("address_complement") ? "" : jsoClient.getString("address_complement");
                wos.mClientAddressNumber = jsoClient.isNull("address_number") ? "" : jsoClient.getString("address_number");                
				wos.mClientCity = jsoClient.isNull("city") ? "" : jsoClient.getString("city");
				wos.mClientId = jsoClient.isNull("client_id") ? 0 : jsoClient.getLong("client_id");
				wos.mClientCnpj = jsoClient.isNull("cnpj") ? "" : jsoClient.getString("cnpj");
				wos.mClientContactName = jsoClient.isNull("contact_name") ? "" : jsoClient.getString("contact_name");
                wos.mClientDistrict = jsoClient.isNull("district") ? "" : jsoClient.getString("district");                
				wos.mClientEmail = jsoClient.isNull("email1") ? "" : jsoClient.getString("email1");
				// headquarters is read as an int and the coordinates as doubles, with 0 for null
				// or missing values.
				wos.mClientHeadquarters = jsoClient.isNull("headquarters") ? 0 : jsoClient.getInt("headquarters");				
				wos.mClientInfo = jsoClient.isNull("info") ? "" : jsoClient.getString("info");
				wos.mClientLandmarks = jsoClient.isNull("landmarks") ? "" : jsoClient.getString("landmarks");				
				wos.mClientLatitude = jsoClient.isNull("latitude") ? 0 : jsoClient.getDouble("latitude");
				wos.mClientLongitude = jsoClient.isNull("longitude") ? 0 : jsoClient.getDouble("longitude");
				wos.mClientName = jsoClient.isNull("name") ? "" : jsoClient.getString("name");
				wos.mClientPhone1 = jsoClient.isNull("phone1") ? "" : jsoClient.getString("phone1");
				wos.mClientPhone2 = jsoClient.isNull("phone2") ? "" : jsoClient.getString("phone2");
                wos.mClientState = jsoClient.isNull("state") ? "" : jsoClient.getString("state");
                wos.mClientTradename = jsoClient.isNull("tradename") ? "" : jsoClient.getString("tradename");
				wos.mClientZipcode = jsoClient.isNull("zip_code") ? "" : jsoClient.getString("zip_code");
			}
						
			if (jsoWosObj.has("users")) {
				JSONArray jsaUserListArray = jsoWosObj.getJSONArray("users");
				for(int i = 0; i < jsaUserListArray.length(); i++){
					JSONObject jsoUserObj = jsaUserListArray.getJSONObject(i);
					User user = new User();
					// Users carry the WOS id and become the source of SIGNATURE_EMPLOYEE slots in
					// every service, item and task built below, so they are parsed first.
					user.mWosId = wos.mId;
					user.mId = jsoUserObj.isNull("user_id") ? 0 : jsoUserObj.getLong("user_id");
					user.mUsername = jsoUserObj.isNull("username") ? "" : jsoUserObj.getString("username");
					user.mLead = jsoUserObj.isNull("lead") ? false : jsoUserObj.getBoolean("lead");					
					wos.mUsers.add(user);
				}				
			}
			
			// The maps are instance fields, cleared here so entries from a previous call cannot
			// match this WOS.
			_collectServicesTaskMap.clear();
            _collectServicesTaskActivitiesMap.clear();
			if (jsoWosObj.has("collect")) {
				JSONArray jsoCollectArray = jsoWosObj.getJSONArray("collect");
				// FIRST LOOP TO MAP COLLECTSERVICES - CLASS TASK
				for (int ii = 0; ii < jsoCollectArray.length(); ii++) {
					JSONObject jsoCollect = jsoCollectArray.getJSONObject(ii);
					
					// An entry with none of the task_id, item_id and activity_id keys but with an
					// obs key is the general WOS note, and later such entries overwrite earlier
					// ones. The test is on key presence, so a null task_id still counts as
					// present.
					if(!(jsoCollect.has("task_id") || jsoCollect.has("item_id") || jsoCollect.has("activity_id")) && jsoCollect.has("obs")){
						wos.mObs = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
					}
					else if(jsoCollect.has("service_id") && !jsoCollect.isNull("service_id")){
						
						long service_id = jsoCollect.isNull("service_id") ? 0 : jsoCollect.getLong("service_id");
						long task_sequence = jsoCollect.isNull("task_sequence") ? 0 : jsoCollect.getLong("task_sequence");
                        long task_id = jsoCollect.isNull("task_id") ? 0 : jsoCollect.getLong("task_id");
                        long activity_id = jsoCollect.isNull("activity_id") ? 0 : jsoCollect.getLong("activity_id");
                        long wos_id = jsoCollect.isNull("wos_id") ? 0 : jsoCollect.getLong("wos_id");

                        // Each service entry is indexed by its five ids. Example: service 5, WOS
                        // 9, task 3, sequence 2 and activity 11 give
                        // "service_id5wos_id9task_id3task_sequence2activity_id11", the same string
                        // the activity loop later rebuilds from its own ids.
                        _collectServicesTaskActivitiesMap.put("service_id" + service_id + "wos_id" + wos_id + "task_id" + task_id + "task_sequence" + task_sequence + "activity_id" + activity_id, jsoCollect);

						// A service gets one task per distinct task id and sequence pair. Example:
						// entries for activities 11 and 12 of task 3, sequence 2, create one task,
						// while an entry with sequence 3 creates a second.
						if(_collectServicesTaskMap.containsKey("service_id" + service_id)){
							List<Task> taskList = _collectServicesTaskMap.get("service_id" + service_id);
							
							Task taskExists = null;
							if(taskList.size() > 0){
								for (Task taskService: taskList){
                                    if (taskService.mId == task_id && taskService.mServiceSequence == task_sequence && taskService.mServiceId == service_id) {
										taskExists = taskService;
										break;
									}
								}
							}
							
							if(taskExists == null){
		                        Task task = new Task();
		                        task.mWosId = wos.mId;
		                        task.mItemId = 0;
								task.mItemRootId = 0;
								task.mServiceId = service_id;
		                        task.mId = task_id;
								task.mServiceSequence = task_sequence;
								taskList.add(task);
							}
						}
						else{
	                        // On the first entry for this service the list is created with its
	                        // task. The service id is read again with getLong; it equals
	                        // service_id because null was excluded above.
	                        Task task = new Task();
	                        task.mWosId = wos.mId;
	                        task.mItemId = 0;
							task.mItemRootId = 0;
							task.mServiceId = jsoCollect.getLong("service_id");
	                        task.mId = task_id;
							task.mServiceSequence = task_sequence;
							List<Task> taskList = new ArrayList<Task>();
							taskList.add(task);
							_collectServicesTaskMap.put("service_id" + jsoCollect.getLong("service_id"), taskList);
						}											
					}
				}				
			}
									
			// Each service element yields one Service. Its task list comes only from collect, so a
			// service with no collected entries has no tasks.
			if (jsoWosObj.has("service")) {
				
				JSONArray jsaServiceListArray = jsoWosObj.getJSONArray("service");
				
				for (int i=0; i < jsaServiceListArray.length(); i++){
								
					Service service = new Service();		
					JSONObject jsoServiceObj = jsaServiceListArray.getJSONObject(i);										
		
					service.mWosId = wos.mId;
					service.mId = jsoServiceObj.isNull("service_id") ? 0 : jsoServiceObj.getLong("service_id");
					service.mTaskId = jsoServiceObj.isNull("task_id") ? 0 : jsoServiceObj.getLong("task_id");
					service.mName = jsoServiceObj.isNull("name") ? "" : jsoServiceObj.getString("name");
					// optBoolean gives false for a value that cannot be read as a boolean, so the
					// service is mandatory only when the value is non-null and reads as true.
					service.mMandatory = !jsoServiceObj.isNull("mandatory") && jsoServiceObj.optBoolean("mandatory");
					service.mInfo = jsoServiceObj.isNull("info") ? "" : jsoServiceObj.getString("info");
										
					if(jsiMainObj.has("tasks_objects")){	
		
						// The template definition of the service's task is stored once per task id
						// in wos.mTasksJson as JSON text, the form parseTaskJson accepts. A second
						// service using the same task id adds nothing. The lookup throws if
						// tasks_objects lacks that id.
						JSONObject jsoTaskCompleteObj = jsiMainObj.getJSONObject("tasks_objects").getJSONObject("" + service.mTaskId);
						
						boolean taskExists = false;
						for (TaskJson taskJson: wos.mTasksJson){
							if(taskJson.mTaskId == service.mTaskId){
								taskExists = true;
								break;
							}
						}
						
						if(!taskExists){
							TaskJson taskJson = new TaskJson();
							taskJson.mWosId = service.mWosId;
			                taskJson.mTaskId = service.mTaskId;
			                taskJson.mJson = jsoTaskCompleteObj.toString();
			                wos.mTasksJson.add(taskJson);
						}
					}
					
					boolean hasTasksIncompleted = false;
					if(jsoWosObj.has("collect")){	
						
						// addAll adds the same Task objects as the map list, so filling them below
						// also updates that list. Clearing the map at the end leaves the tasks in
						// the service.
						if(_collectServicesTaskMap.containsKey("service_id" + service.mId)){
							List<Task> taskList = _collectServicesTaskMap.get("service_id" + service.mId);
							service.mTasks.addAll(taskList);							
						}						
						
						JSONArray jsoCollectArray = jsoWosObj.getJSONArray("collect");
						
						for (int ii = 0; ii < service.mTasks.size(); ii++) {
							
							Task task =  service.mTasks.get(ii);
							
							if (jsiMainObj.has("tasks_objects")) {						
								
								// The definition is looked up by the task's own id from collect,
								// which can differ from service.mTaskId; a collected task id
								// absent from tasks_objects makes this throw.
								JSONObject jsoTaskCompleteObj = jsiMainObj.getJSONObject("tasks_objects").getJSONObject("" + task.mId);					
																		
								task.mName = jsoTaskCompleteObj.isNull("name") ? "" : jsoTaskCompleteObj.getString("name");
								task.mType = jsoTaskCompleteObj.isNull("type") ? "" : jsoTaskCompleteObj.getString("type");
								task.mInfo = jsoTaskCompleteObj.isNull("info") ? "" : jsoTaskCompleteObj.getString("info");
								task.mMandatory = jsoTaskCompleteObj.isNull("mandatory") ? false : jsoTaskCompleteObj.getBoolean("mandatory");
																
								boolean hasActivitiesIncompleted = false;
								boolean hasDataFill = false;
								if (jsoTaskCompleteObj.has("activities")) {								
									JSONArray jsaActivitiesArray = jsoTaskCompleteObj.getJSONArray("activities");
			
									for (int k=0; k < jsaActivitiesArray.length(); k++){																		
										Activity activity = new Activity();
										JSONObject jsoActivityObject =  jsaActivitiesArray.getJSONObject(k);
										
										activity.mWosId = wos.mId;
										activity.mItemId = task.mItemId;
										activity.mItemRootId = task.mItemRootId;
										activity.mTaskId = task.mId;
										// Service activities take the task's service id and
										// sequence with item id 0, which is exactly what the
										// composite map key below is built from.
										activity.mServiceId = task.mServiceId;
										activity.mTaskServiceSequence = task.mServiceSequence;
										activity.mId = jsoActivityObject.isNull("activity_id") ? 0 : jsoActivityObject.getLong("activity_id");
										activity.mTitle = jsoActivityObject.isNull("title") ? "" : jsoActivityObject.getString("title");
										activity.mType = jsoActivityObject.isNull("type") ? "" : jsoActivityObject.getString("type");
                                        activity.mUnit = jsoActivityObject.isNull("unit") ? "" : jsoActivityObject.getString("unit");
		                        		activity.mDefaultValue = jsoActivityObject.isNull("default_value") ? "" : jsoActivityObject.getString("default_value");
		                        		activity.mHasObs = jsoActivityObject.isNull("has_obs") ? false : jsoActivityObject.getBoolean("has_obs");
										activity.mMandatory = jsoActivityObject.isNull("mandatory") ? false : jsoActivityObject.getBoolean("mandatory");
										activity.mInfo = jsoActivityObject.isNull("info") ? "" : jsoActivityObject.getString("info");
										activity.mFillOrder = jsoActivityObject.isNull("fill_order") ? 0 : jsoActivityObject.getInt("fill_order");
		                                activity.mPhotoGallery = jsoActivityObject.isNull("photo_gallery") ? false : jsoActivityObject.getBoolean("photo_gallery");
		                        		activity.mSync = true;			
		                        		activity.mServiceKey = jsoActivityObject.isNull("image_key") ? "" : "KEY://" + jsoActivityObject.getString("image_key");	                        
				                        
				                        activity.mLocalPath = "";
				                        activity.mValue = "";
				                        activity.mObs = "";							
										
										if(jsoActivityObject.has("options")){ // EXTRACT OPTIONS
											JSONArray jsaOptionsArray = jsoActivityObject.getJSONArray("options");
											for (int m=0; m < jsaOptionsArray.length(); m++){
												Option option = new Option();
												JSONObject jsoOptionObject =  jsaOptionsArray.getJSONObject(m);
												
												option.mWosId = wos.mId;
												option.mServiceId = task.mServiceId;
												option.mTaskServiceSequence = task.mServiceSequence;
												option.mItemId = task.mItemId;
												option.mItemRootId = task.mItemRootId;
												option.mTaskId = task.mId;
												option.mActivityId = activity.mId;
		
												option.mId = jsoOptionObject.isNull("option_id") ? 0 : jsoOptionObject.getLong("option_id");
												option.mTitle = jsoOptionObject.isNull("title") ? "" : jsoOptionObject.getString("title");						                        		
						                        option.mIsSelected = false; 
												
												activity.mOptions.add(option);										
											}
										}
										
										// EXTRACT SIGNATURES FROM USERS (SIGNATURE_EMPLOYEE)
										if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
										
											// Each sequence of a service task gets its own set of
											// employee slots, marked mSync false.
											for(User user: wos.mUsers){
												Signature sig = new Signature();
												sig.mWosId = wos.mId;
												sig.mServiceId = task.mServiceId;
												sig.mTaskServiceSequence = task.mServiceSequence;
												sig.mItemId = task.mItemId;
												sig.mItemRootId = task.mItemRootId;
												sig.mTaskId = task.mId;
												sig.mActivityId = activity.mId;
												sig.mUserId = user.mId;
												sig.mUserName = user.mUsername;									
												sig.mLocalPath = "";
						            			sig.mServiceKey = "";
						            			sig.mSync = false; 
												activity.mSignatures.add(sig);
											}
										}
										
										// Service SIGNATURE activities also get one placeholder
										// slot, marked mSync false, for a collect entry to fill.
										if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)){
											
											Signature sig = new Signature();
											sig.mWosId = wos.mId;
											sig.mServiceId = task.mServiceId;
											sig.mTaskServiceSequence = task.mServiceSequence;
											sig.mItemId = task.mItemId;
											sig.mItemRootId = task.mItemRootId;
											sig.mTaskId = task.mId;
											sig.mActivityId = activity.mId;
											sig.mUserId = 0;
											sig.mUserName = SIGN_HERE_DEFAULT_TEXT;									
											sig.mLocalPath = "";
					            			sig.mServiceKey = "";
					            			sig.mSync = false; 
											
											activity.mSignatures.add(sig);
										}
																				
										// UPDATE DATA
										if(jsoWosObj.has("collect") && _collectServicesTaskActivitiesMap.containsKey("service_id" + activity.mServiceId + "wos_id" + activity.mWosId + "task_id" + activity.mTaskId + "task_sequence" + activity.mTaskServiceSequence + "activity_id" + activity.mId)) {
                                            JSONObject jsoCollect = _collectServicesTaskActivitiesMap.get("service_id" + activity.mServiceId + "wos_id" + activity.mWosId + "task_id" + activity.mTaskId + "task_sequence" + activity.mTaskServiceSequence + "activity_id" + activity.mId);

											long service_id = jsoCollect.isNull("service_id") ? 0 : jsoCollect.getLong("service_id");
											long task_sequence = jsoCollect.isNull("task_sequence") ? 0 : jsoCollect.getLong("task_sequence");
											long item_id = jsoCollect.isNull("item_id") ? 0 : jsoCollect.getLong("item_id");
											long task_id = jsoCollect.isNull("task_id") ? 0 : jsoCollect.getLong("task_id");
											long activity_id = jsoCollect.isNull("activity_id") ? 0 : jsoCollect.getLong("activity_id");
											long wos_id = jsoCollect.isNull("wos_id") ? 0 : jsoCollect.getLong("wos_id");
											
											long signature_user_id = jsoCollect.isNull("signature_user_id") ? 0 : jsoCollect.getLong("signature_user_id");
											String collect_at = jsoCollect.isNull("collect_at") ? "" : jsoCollect.getString("collect_at");
											long collectDate = 0;
											try {
												collectDate = sdfUTC.parse(collect_at).getTime();
											} catch (ParseException e) {
												e.printStackTrace();
											}
											
											// The ids read back from the entry are compared again.
											// item_id is not part of the comparison but is copied
											// onto a photo.
											if(activity.mWosId == wos_id && activity.mServiceId == service_id && activity.mTaskServiceSequence == task_sequence && activity.mTaskId == task_id && activity.mId == activity_id){
												
												activity.mUpdatedAt = collectDate;
												
												if(activity.mType.equalsIgnoreCase(ActivityType.TEXT)
														|| activity.mType.equalsIgnoreCase(ActivityType.TEXTAREA)
														|| activity.mType.equalsIgnoreCase(ActivityType.NUMERIC)
														|| activity.mType.equalsIgnoreCase(ActivityType.BARCODE)){
													
													activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
												}
												else if(activity.mType.equalsIgnoreCase(ActivityType.CHECKBOX) 
														|| activity.mType.equalsIgnoreCase(ActivityType.RADIO)
														|| activity.mType.equalsIgnoreCase(ActivityType.SELECT)){
													
													// SELECT OPTIONS
													activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
													// Selection works as for item activities: the
													// comma-separated option ids in the value mark the
													// matching options, e.g. "12" selects only option
													// 12.
													String[] values = activity.mValue.split(",");
													for(int m = 0; m < values.length; m++){
														String value = values[m];
														for(Option option: activity.mOptions){
															if(value.equalsIgnoreCase(String.valueOf(option.mId))){
																option.mIsSelected = true;
															}
														}
													}
												}
												else if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
													
													for(Signature sig: activity.mSignatures){
														
														if(sig.mUserId == signature_user_id){		
															sig.mUpdatedAt = collectDate;
															sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
														}
													}
												}
												else if (activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)) {
													
													for(Signature sig: activity.mSignatures){
														sig.mUpdatedAt = collectDate;
														sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
														sig.mUserName = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
													}												
												}
						                        else if(activity.mType.equalsIgnoreCase(ActivityType.PHOTO)){
						                        	
						                        	// A service activity gets at most one photo here,
						                        	// since the map holds one entry per key; the photo's
						                        	// service id and sequence come from the task.
						                        	Photo photo = new Photo();
						    						photo.mWosId = wos_id;
                                                    photo.mServiceId = task.mServiceId;
                                                    photo.mTaskServiceSequence = task.mServiceSequence;
						    						photo.mItemId = item_id;
						    						photo.mTaskId = task_id;
						    						photo.mActivityId = activity_id;
						    						photo.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
						    						photo.mTitle = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
						    						photo.mLocalPath = "";
						    						photo.mUpdatedAt = collectDate;
						    						photo.mSync = true;
						    						activity.mPhotos.add(photo);
						                        }
												
												activity.mObs = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
											}
										}
										
										if(!hasDataFill && !activity.mValue.isEmpty()){
											hasDataFill = true;
										}
										
										// Completion follows the same activity rules as in
										// parseItem, so an activity's state does not depend on
										// whether it sits in an item or a service.
										if(activity.mSignatures.size() > 0 || activity.mPhotos.size() > 0){
											boolean hasMissingMandatorySig = false;
											boolean hasMissingMandatoryPic = false;
											
											for(Signature sig: activity.mSignatures){
												if(!sig.mServiceKey.isEmpty() || !sig.mLocalPath.isEmpty()){
													hasDataFill = true;
												}
												
												if(!hasMissingMandatorySig){
													if(activity.mMandatory && sig.mServiceKey.isEmpty() && sig.mLocalPath.isEmpty()){
														hasMissingMandatorySig = true;
														break;
													}				
												}									
											}
	
											if(!hasMissingMandatoryPic){
												for(Photo photo: activity.mPhotos){
													if(!photo.mServiceKey.isEmpty() || !photo.mLocalPath.isEmpty()){
														hasDataFill = true;
													}
																						
													if(activity.mMandatory && photo.mServiceKey.isEmpty() && photo.mLocalPath.isEmpty()){
														hasMissingMandatoryPic = true;
														break;
													}									
												}
											}						
										
											if(hasMissingMandatorySig || hasMissingMandatoryPic){
												hasActivitiesIncompleted = true;
											}								
										}
										else{				
											if(activity.mMandatory && activity.mValue.isEmpty()){
												hasActivitiesIncompleted = true;
											}
										}
										
										task.mActivities.add(activity);
									}
								}
																	
								// Unlike the top-level task loop below, an incomplete task here
								// also sets the service-level flag.
								if(hasActivitiesIncompleted){
									task.mIsCompleted = false;	
									hasTasksIncompleted = true;
								}									
								else if(task.mMandatory && hasDataFill){
									task.mIsCompleted = true;
								}
								else if(task.mMandatory && !hasDataFill){
									task.mIsCompleted = false;
									hasTasksIncompleted = true;
								}
								else if(!task.mMandatory){								
									task.mIsCompleted = true;
								}
							}
						}
					}										
					
					// A service is complete when none of its tasks is incomplete, except that a
					// mandatory service with no tasks is incomplete. Example: a mandatory service
					// with no collect entries has zero tasks and is incomplete, while an optional
					// one is complete. A WOS without collect gets no service tasks at all.
					service.mIsCompleted = !hasTasksIncompleted && !(service.mMandatory && service.mTasks.size() == 0);
					wos.mServices.add(service);
				}
			}
			
			// ITEMS (MAIN)
			if(jsoWosObj.has("items")){															
				JSONArray jsaItemsArray = jsoWosObj.getJSONArray("items");
					for (int i=0; i < jsaItemsArray.length(); i++){
						JSONObject jsoItemObject = jsaItemsArray.getJSONObject(i);
						// Top-level items use root id 0. They get the whole document for
						// tasks_objects and the WOS element for collect, through the overload that
						// does not look for a "wos" key.
						Item item = parseItem(wos.mId, 0, jsoItemObject, i, jsiMainObj, jsoWosObj, wos.mUsers);
						wos.mItens.add(item);
				}
			}					
			
			// TASKS (MAIN)
			if (jsoWosObj.has("tasks")) {			
				JSONArray jsaTasksArray = jsoWosObj.getJSONArray("tasks");
				for (int j=0; j < jsaTasksArray.length(); j++){				
					Task task = new Task();
					JSONObject jsoTaskObject =  jsaTasksArray.getJSONObject(j);
					
					if (jsiMainObj.has("tasks_objects")) {						
						// Top-level tasks are listed by id in the WOS tasks array and defined in
						// tasks_objects, with item, root, service and sequence all 0.
						task.mId = jsoTaskObject.isNull("task_id") ? 0 : jsoTaskObject.getLong("task_id");					
						JSONObject jsoTaskCompleteObj = jsiMainObj.getJSONObject("tasks_objects").getJSONObject("" + task.mId);
						task.mWosId = wos.mId;
						task.mItemId = 0;
						task.mItemRootId = 0;
						task.mName = jsoTaskCompleteObj.isNull("name") ? "" : jsoTaskCompleteObj.getString("name");
						task.mType = jsoTaskCompleteObj.isNull("type") ? "" : jsoTaskCompleteObj.getString("type");
						task.mInfo = jsoTaskCompleteObj.isNull("info") ? "" : jsoTaskCompleteObj.getString("info");
						task.mMandatory = jsoTaskCompleteObj.isNull("mandatory") ? false : jsoTaskCompleteObj.getBoolean("mandatory");
						
						boolean hasActivitiesIncompleted = false;
						boolean hasDataFill = false;
						if (jsoTaskCompleteObj.has("activities")) {								
							JSONArray jsaActivitiesArray = jsoTaskCompleteObj.getJSONArray("activities");
							for (int k=0; k < jsaActivitiesArray.length(); k++){																		
								Activity activity = new Activity();
								JSONObject jsoActivityObject =  jsaActivitiesArray.getJSONObject(k);
								
								activity.mWosId = wos.mId;
								activity.mItemId = task.mItemId;
								activity.mItemRootId = task.mItemRootId;
								activity.mTaskId = task.mId;
								activity.mServiceId = 0;
                                activity.mTaskServiceSequence = 0;
								activity.mId = jsoActivityObject.isNull("activity_id") ? 0 : jsoActivityObject.getLong("activity_id");
								activity.mTitle = jsoActivityObject.isNull("title") ? "" : jsoActivityObject.getString("title");
								activity.mType = jsoActivityObject.isNull("type") ? "" : jsoActivityObject.getString("type");
                                activity.mUnit = jsoActivityObject.isNull("unit") ? "" : jsoActivityObject.getString("unit");
		                        activity.mDefaultValue = jsoActivityObject.isNull("default_value") ? "" : jsoActivityObject.getString("default_value");
		                        activity.mHasObs = jsoActivityObject.isNull("has_obs") ? false : jsoActivityObject.getBoolean("has_obs");
								activity.mMandatory = jsoActivityObject.isNull("mandatory") ? false : jsoActivityObject.getBoolean("mandatory");
								activity.mInfo = jsoActivityObject.isNull("info") ? "" : jsoActivityObject.getString("info");
								activity.mFillOrder = jsoActivityObject.isNull("fill_order") ? 0 : jsoActivityObject.getInt("fill_order");
                                activity.mPhotoGallery = jsoActivityObject.isNull("photo_gallery") ? false : jsoActivityObject.getBoolean("photo_gallery");
		                        activity.mSync = true;			
		                        activity.mServiceKey = jsoActivityObject.isNull("image_key") ? "" : "KEY://" + jsoActivityObject.getString("image_key");	                        
                                
		                        activity.mLocalPath = "";
								activity.mValue = "";
								activity.mObs = "";
		                        
                                if(jsoActivityObject.has("options")){ // EXTRACT OPTIONS
									JSONArray jsaOptionsArray = jsoActivityObject.getJSONArray("options");
									for (int m=0; m < jsaOptionsArray.length(); m++){
										Option option = new Option();
										JSONObject jsoOptionObject =  jsaOptionsArray.getJSONObject(m);
										
										option.mWosId = wos.mId;
										option.mItemId = task.mItemId;
										option.mServiceId = 0;
                                        option.mTaskServiceSequence = 0;
										option.mItemRootId = task.mItemRootId;
										option.mTaskId = task.mId;
										option.mActivityId = activity.mId;

										option.mId = jsoOptionObject.isNull("option_id") ? 0 : jsoOptionObject.getLong("option_id");
										option.mTitle = jsoOptionObject.isNull("title") ? "" : jsoOptionObject.getString("title");
		                        		option.mIsSelected = false;
										
										activity.mOptions.add(option);										
									}
								}
		                        
								// EXTRACT SIGNATURES FROM USERS (SIGNATURE_EMPLOYEE)
								if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
								
									// Top-level SIGNATURE_EMPLOYEE slots use service id and
									// sequence 0 and are marked mSync false.
									for(User user: wos.mUsers){
										Signature sig = new Signature();
										sig.mWosId = wos.mId;
										sig.mItemId = task.mItemId;
										sig.mServiceId = 0;
                                        sig.mTaskServiceSequence = 0;
										sig.mItemRootId = task.mItemRootId;
										sig.mTaskId = task.mId;
										sig.mActivityId = activity.mId;
										sig.mUserId = user.mId;
										sig.mUserName = user.mUsername;									
										sig.mLocalPath = "";
				            			sig.mServiceKey = "";
				            			sig.mSync = false;
										activity.mSignatures.add(sig);
									}
								}
								
								if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)){
									
									Signature sig = new Signature();
									sig.mWosId = wos.mId;
									sig.mItemId = task.mItemId;
									sig.mServiceId = 0;
                                    sig.mTaskServiceSequence = 0;
									sig.mItemRootId = task.mItemRootId;
									sig.mTaskId = task.mId;
									sig.mActivityId = activity.mId;
									sig.mUserId = 0;
									sig.mUserName = SIGN_HERE_DEFAULT_TEXT;									
									sig.mLocalPath = "";
			            			sig.mServiceKey = "";
			            			sig.mSync = false; 
									
									activity.mSignatures.add(sig);
								}															
										
								// UPDATE DATA
								if(jsoWosObj.has("collect")){								
									JSONArray jsoCollectArray = jsoWosObj.getJSONArray("collect");
									for (int l = 0; l < jsoCollectArray.length(); l++) {
										JSONObject jsoCollect = jsoCollectArray.getJSONObject(l);			
										
										// Top-level task activities match entries without a
										// service on WOS, item id (0 here), task and activity id.
										if(!jsoCollect.has("service_id") || (jsoCollect.has("service_id") && jsoCollect.isNull("service_id"))){
											long item_id = jsoCollect.isNull("item_id") ? 0 : jsoCollect.getLong("item_id");
											long task_id = jsoCollect.isNull("task_id") ? 0 : jsoCollect.getLong("task_id");
											long activity_id = jsoCollect.isNull("activity_id") ? 0 : jsoCollect.getLong("activity_id");
											long wos_id = jsoCollect.isNull("wos_id") ? 0 : jsoCollect.getLong("wos_id");
											
											long signature_user_id = jsoCollect.isNull("signature_user_id") ? 0 : jsoCollect.getLong("signature_user_id");
											String collect_at = jsoCollect.isNull("collect_at") ? "" : jsoCollect.getString("collect_at");
											long collectDate = 0;
											try {
												collectDate = sdfUTC.parse(collect_at).getTime();
											} catch (ParseException e) {
												e.printStackTrace();
											}
											
											if(activity.mWosId == wos_id && activity.mItemId == item_id && activity.mTaskId == task_id && activity.mId == activity_id){
												
												activity.mUpdatedAt = collectDate;
												
												if(activity.mType.equalsIgnoreCase(ActivityType.TEXT) 
														|| activity.mType.equalsIgnoreCase(ActivityType.TEXTAREA)
														|| activity.mType.equalsIgnoreCase(ActivityType.NUMERIC)
														|| activity.mType.equalsIgnoreCase(ActivityType.BARCODE)){
													
													activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
												}
												else if(activity.mType.equalsIgnoreCase(ActivityType.CHECKBOX) 
														|| activity.mType.equalsIgnoreCase(ActivityType.RADIO)
														|| activity.mType.equalsIgnoreCase(ActivityType.SELECT)){
													
													// SELECT OPTIONS
													activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
													String[] values = activity.mValue.split(",");
													for(int m = 0; m < values.length; m++){
														String value = values[m];
														for(Option option: activity.mOptions){
															if(value.equalsIgnoreCase(String.valueOf(option.mId))){
																option.mIsSelected = true;
															}
														}
													}
												}
												else if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
													
													for(Signature sig: activity.mSignatures){
														
														if(sig.mUserId == signature_user_id){		
															sig.mUpdatedAt = collectDate;
															sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
														}
													}
												}
												else if (activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)) {
													
													for(Signature sig: activity.mSignatures){
														sig.mUpdatedAt = collectDate;
														sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
														sig.mUserName = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
													}												
												}
		                        				else if(activity.mType.equalsIgnoreCase(ActivityType.PHOTO)){
		                        					
		                        					Photo photo = new Photo();
		        									photo.mWosId = wos_id;
		        									photo.mItemId = item_id;
                                                    photo.mServiceId = 0;
                                                    photo.mTaskServiceSequence = 0;
		        									photo.mTaskId = task_id;
		        									photo.mActivityId = activity_id;
		        									photo.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
		        									photo.mTitle = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
		        									photo.mLocalPath = "";
		        									photo.mUpdatedAt = collectDate;
		        									photo.mSync = true;
		        									activity.mPhotos.add(photo);
		                        				}

												activity.mObs = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
											}
										}					
									}					
								}		
								
								if(!hasDataFill && !activity.mValue.isEmpty()){
									hasDataFill = true;
								}
								
								if(activity.mSignatures.size() > 0 || activity.mPhotos.size() > 0){
									boolean hasMissingMandatorySig = false;
									boolean hasMissingMandatoryPic = false;
									
									for(Signature sig: activity.mSignatures){
										if(!sig.mServiceKey.isEmpty() || !sig.mLocalPath.isEmpty()){
											hasDataFill = true;
										}
										
										if(!hasMissingMandatorySig){
											if(activity.mMandatory && sig.mServiceKey.isEmpty() && sig.mLocalPath.isEmpty()){
												hasMissingMandatorySig = true;
												break;
											}				
										}									
									}

									if(!hasMissingMandatoryPic){
										for(Photo photo: activity.mPhotos){
											if(!photo.mServiceKey.isEmpty() || !photo.mLocalPath.isEmpty()){
												hasDataFill = true;
											}
																				
											if(activity.mMandatory && photo.mServiceKey.isEmpty() && photo.mLocalPath.isEmpty()){
												hasMissingMandatoryPic = true;
												break;
											}									
										}
									}						
								
									if(hasMissingMandatorySig || hasMissingMandatoryPic){
										hasActivitiesIncompleted = true;
									}								
								}
								else{				
									if(activity.mMandatory && activity.mValue.isEmpty()){
										hasActivitiesIncompleted = true;
									}
								}
								
								task.mActivities.add(activity);
							}
						}
															
						// Only task.mIsCompleted is set here; this method derives no WOS-level
						// completion flag from top-level tasks.
						if(hasActivitiesIncompleted){
							task.mIsCompleted = false;
						}									
						else if(task.mMandatory && hasDataFill){
							task.mIsCompleted = true;
						}
						else if(task.mMandatory && !hasDataFill){
							task.mIsCompleted = false;
						}
						else if(!task.mMandatory){
							task.mIsCompleted = true;
						}
					}
																						
					// Every top-level task is added in the order of the WOS tasks array, even when
					// tasks_objects is missing.
					wos.mTasks.add(task);
				}
			}
			
		}
		
		// Cleared again before returning, so the maps hold none of this document's entries
		// afterwards; this also runs when no WOS matched.
		_collectServicesTaskMap.clear();
        _collectServicesTaskActivitiesMap.clear();
		return wos;
	}
	
	// PARSE SINGLE WOS
	public WOS parseWOS(String json, DBAdapter dbAdapter) throws JSONException {
		
		// Builds a full WOS from a document whose "wos" key holds a single WOS object, next to
		// tasks_objects. Fields, client and users are parsed as in the id-based variant. Service
		// tasks, however, are found by scanning collect per service instead of through the shared
		// maps, which stay untouched. Without a "wos" key an empty WOS is returned.
		SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		JSONObject jsiMainObj = new JSONObject(json);		
		
		WOS wos = new WOS();
		if(jsiMainObj.has("wos")){
			JSONObject jsoWosObj = jsiMainObj.getJSONObject("wos");
			
			wos.mId = jsoWosObj.isNull("wos_id") ? 0 : jsoWosObj.getLong("wos_id");
	        wos.mInfo = jsoWosObj.isNull("info") ? "" : jsoWosObj.getString("info");
	        wos.mObs = jsoWosObj.isNull("obs") ? "" : jsoWosObj.getString("obs");
			wos.mCheckin_at = jsoWosObj.isNull("checkin_at") ? "" : jsoWosObj.getString("checkin_at");
			wos.mCheckout_at = jsoWosObj.isNull("checkout_at") ? "" : jsoWosObj.getString("checkout_at");
			wos.mStartDate = jsoWosObj.isNull("start_date") ? "" : jsoWosObj.getString("start_date");
			wos.mEndDate = jsoWosObj.isNull("end_date") ? "" : jsoWosObj.getString("end_date");	
            wos.mStatus = jsoWosObj.isNull("status") ? "" : jsoWosObj.getString("status");
            wos.mStatusDescription = jsoWosObj.isNull("status_description") ? "" : jsoWosObj.getString("status_description");
            wos.mUpdated_at = jsoWosObj.isNull("updated_at") ? "" : jsoWosObj.getString("updated_at");

			try {
				wos.mStartDateSeconds = sdfUTC.parse(wos.mStartDate).getTime();
				wos.mEndDateSeconds = sdfUTC.parse(wos.mEndDate).getTime();				
			} catch (ParseException e) {
				e.printStackTrace();
			}					
			
			if (jsoWosObj.has("client")) {
				JSONObject jsoClient = jsoWosObj.getJSONObject("client");
				wos.mClientAddress = jsoClient.isNull("address") ? "" : jsoClient.getString("address");
                wos.mClientAddressComplement = jsoClient.isNull("address_complement") ? "" : jsoClient.getString("address_complement");
                wos.mClientAddressNumber = jsoClient.isNull("address_number") ? "" : jsoClient.getString("address_number");
				wos.mClientCity = jsoClient.isNull("city") ? "" : jsoClient.getString("city");
				wos.mClientId = jsoClient.isNull("client_id") ? 0 : jsoClient.getLong("client_id");
				wos.mClientCnpj = jsoClient.isNull("cnpj") ? "" : jsoClient.getString("cnpj");
				wos.mClientContactName = jsoClient.isNull("contact_name") ? "" : jsoClient.getString("contact_name");
                wos.mClientDistrict = jsoClient.isNull("district") ? "" : jsoClient.getString("district");
				wos.mClientEmail = jsoClient.isNull("email1") ? "" : jsoClient.getString("email1");
				wos.mClientHeadquarters = jsoClient.isNull("headquarters") ? 0 : jsoClient.getInt("headquarters");				
				wos.mClientInfo = jsoClient.isNull("info") ? "" : jsoClient.getString("info");
				wos.mClientLandmarks = jsoClient.isNull("landmarks") ? "" : jsoClient.getString("landmarks");				
				wos.mClientLatitude = jsoClient.isNull("latitude") ? 0 : jsoClient.getDouble("latitude");
				wos.mClientLongitude = jsoClient.isNull("longitude") ? 0 : jsoClient.getDouble("longitude");
				wos.mClientName = jsoClient.isNull("name") ? "" : jsoClient.getString("name");
				wos.mClientPhone1 = jsoClient.isNull("phone1") ? "" : jsoClient.getString("phone1");
				wos.mClientPhone2 = jsoClient.isNull("phone2") ? "" : jsoClient.getString("phone2");
                wos.mClientState = jsoClient.isNull("state") ? "" : jsoClient.getString("state");
                wos.mClientTradename = jsoClient.isNull("tradename") ? "" : jsoClient.getString("tradename");
				wos.mClientZipcode = jsoClient.isNull("zip_code") ? "" : jsoClient.getString("zip_code");
			}
						
			if (jsoWosObj.has("users")) {
				JSONArray jsaUserListArray = jsoWosObj.getJSONArray("users");
				for(int i = 0; i < jsaUserListArray.length(); i++){
					JSONObject jsoUserObj = jsaUserListArray.getJSONObject(i);
					User user = new User();
					user.mWosId = wos.mId;
					user.mId = jsoUserObj.isNull("user_id") ? 0 : jsoUserObj.getLong("user_id");
					user.mUsername = jsoUserObj.isNull("username") ? "" : jsoUserObj.getString("username");
					user.mLead = jsoUserObj.isNull("lead") ? false : jsoUserObj.getBoolean("lead");					
					wos.mUsers.add(user);
				}				
			}
			
			// This pass only looks for the general WOS note: an entry with no task_id, item_id or
			// activity_id key but with obs. The last such entry wins.
			if (jsoWosObj.has("collect")) {
				JSONArray jsoCollectArray = jsoWosObj.getJSONArray("collect");
				// GENERAL WOS OBSERVATION
				for (int ii = 0; ii < jsoCollectArray.length(); ii++) {
					JSONObject jsoCollect = jsoCollectArray.getJSONObject(ii);
					
					if(!(jsoCollect.has("task_id") || jsoCollect.has("item_id") || jsoCollect.has("activity_id")) && jsoCollect.has("obs")){
						wos.mObs = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
					}						
				}				
			}
									
			if (jsoWosObj.has("service")) {
				
				JSONArray jsaServiceListArray = jsoWosObj.getJSONArray("service");
				
				for (int i=0; i < jsaServiceListArray.length(); i++){
								
					Service service = new Service();		
					JSONObject jsoServiceObj = jsaServiceListArray.getJSONObject(i);										
		
					service.mWosId = wos.mId;
					service.mId = jsoServiceObj.isNull("service_id") ? 0 : jsoServiceObj.getLong("service_id");
					service.mTaskId = jsoServiceObj.isNull("task_id") ? 0 : jsoServiceObj.getLong("task_id");
					service.mName = jsoServiceObj.isNull("name") ? "" : jsoServiceObj.getString("name");
					service.mMandatory = !jsoServiceObj.isNull("mandatory") && jsoServiceObj.optBoolean("mandatory");
					service.mInfo = jsoServiceObj.isNull("info") ? "" : jsoServiceObj.getString("info");
										
					if(jsiMainObj.has("tasks_objects")){	
		
						// As in the id-based variant, the service's template task definition is
						// kept once per task id, as JSON text, in wos.mTasksJson.
						JSONObject jsoTaskCompleteObj = jsiMainObj.getJSONObject("tasks_objects").getJSONObject("" + service.mTaskId);
						
						boolean taskExists = false;
						for (TaskJson taskJson: wos.mTasksJson){
							if(taskJson.mTaskId == service.mTaskId){
								taskExists = true;
								break;
							}
						}
						
						if(!taskExists){
							TaskJson taskJson = new TaskJson();
							taskJson.mWosId = service.mWosId;
			                taskJson.mTaskId = service.mTaskId;
			                taskJson.mJson = jsoTaskCompleteObj.toString();
			                wos.mTasksJson.add(taskJson);
						}
					}
					
					boolean hasTasksIncompleted = false;
					if(jsoWosObj.has("collect")){					

						// The same collect array serves both the task discovery pass and the
						// per-activity updates below.
						JSONArray jsoCollectArray = jsoWosObj.getJSONArray("collect");
						
						// LOOP TO MAP COLLECTSERVICES - CLASS TASK
						for (int ii = 0; ii < jsoCollectArray.length(); ii++) {
							JSONObject jsoCollect = jsoCollectArray.getJSONObject(ii);
							
							// Entries for this service create one task per distinct task id and
							// task_sequence, in first-seen order, so each recorded sequence
							// becomes its own task.
							if(jsoCollect.has("service_id") && !jsoCollect.isNull("service_id") && jsoCollect.getLong("service_id") == service.mId) {								
								long task_sequence = jsoCollect.isNull("task_sequence") ? 0 : jsoCollect.getLong("task_sequence");
								long task_id = jsoCollect.isNull("task_id") ? 0 : jsoCollect.getLong("task_id");
								
								Task taskExists = null;
								if(service.mTasks.size() > 0){
									for (Task taskService:  service.mTasks){
										if(taskService.mId == task_id && taskService.mServiceSequence == task_sequence && taskService.mServiceId == service.mId) {
											taskExists = taskService;
											break;
										}
									}
								}
								
								if(taskExists == null){
			                        Task task = new Task();
			                        task.mWosId = wos.mId;
			                        task.mItemId = 0;
									task.mItemRootId = 0;
									task.mServiceId = service.mId;
			                        task.mId = task_id;
									task.mServiceSequence = task_sequence;
									service.mTasks.add(task);
								}
							}
						}
						
						// Tasks are filled in discovery order. Each reads its definition from
						// tasks_objects under its own task id, which throws if that id is missing.
						for (int ii = 0; ii < service.mTasks.size(); ii++) {
							
							Task task =  service.mTasks.get(ii);
							
							if (jsiMainObj.has("tasks_objects")) {						
								
								JSONObject jsoTaskCompleteObj = jsiMainObj.getJSONObject("tasks_objects").getJSONObject("" + task.mId);					
																		
								task.mName = jsoTaskCompleteObj.isNull("name") ? "" : jsoTaskCompleteObj.getString("name");
								task.mType = jsoTaskCompleteObj.isNull("type") ? "" : jsoTaskCompleteObj.getString("type");
								task.mInfo = jsoTaskCompleteObj.isNull("info") ? "" : jsoTaskCompleteObj.getString("info");
								task.mMandatory = jsoTaskCompleteObj.isNull("mandatory") ? false : jsoTaskCompleteObj.getBoolean("mandatory");
																
								boolean hasActivitiesIncompleted = false;
								boolean hasDataFill = false;
								if (jsoTaskCompleteObj.has("activities")) {								
									JSONArray jsaActivitiesArray = jsoTaskCompleteObj.getJSONArray("activities");
			
									for (int k=0; k < jsaActivitiesArray.length(); k++){																		
										Activity activity = new Activity();
										JSONObject jsoActivityObject =  jsaActivitiesArray.getJSONObject(k);
										
										activity.mWosId = wos.mId;
										activity.mItemId = task.mItemId;
										activity.mItemRootId = task.mItemRootId;
										activity.mTaskId = task.mId;
										activity.mServiceId = task.mServiceId;
										activity.mTaskServiceSequence = task.mServiceSequence;
										activity.mId = jsoActivityObject.isNull("activity_id") ? 0 : jsoActivityObject.getLong("activity_id");
										activity.mTitle = jsoActivityObject.isNull("title") ? "" : jsoActivityObject.getString("title");
										activity.mType = jsoActivityObject.isNull("type") ? "" : jsoActivityObject.getString("type");
                                        activity.mUnit = jsoActivityObject.isNull("unit") ? "" : jsoActivityObject.getString("unit");
		                        		activity.mDefaultValue = jsoActivityObject.isNull("default_value") ? "" : jsoActivityObject.getString("default_value");
		                        		activity.mHasObs = jsoActivityObject.isNull("has_obs") ? false : jsoActivityObject.getBoolean("has_obs");
										activity.mMandatory = jsoActivityObject.isNull("mandatory") ? false : jsoActivityObject.getBoolean("mandatory");
										activity.mInfo = jsoActivityObject.isNull("info") ? "" : jsoActivityObject.getString("info");
										activity.mFillOrder = jsoActivityObject.isNull("fill_order") ? 0 : jsoActivityObject.getInt("fill_order");
		                                activity.mPhotoGallery = jsoActivityObject.isNull("photo_gallery") ? false : jsoActivityObject.getBoolean("photo_gallery");
		                        		activity.mSync = true;			
		                        		activity.mServiceKey = jsoActivityObject.isNull("image_key") ? "" : "KEY://" + jsoActivityObject.getString("image_key");	                        
				                        
				                        activity.mLocalPath = "";
				                        activity.mValue = "";
				                        activity.mObs = "";							
										
										if(jsoActivityObject.has("options")){ // EXTRACT OPTIONS
											JSONArray jsaOptionsArray = jsoActivityObject.getJSONArray("options");
											for (int m=0; m < jsaOptionsArray.length(); m++){
												Option option = new Option();
												JSONObject jsoOptionObject =  jsaOptionsArray.getJSONObject(m);
												
												option.mWosId = wos.mId;
												option.mServiceId = task.mServiceId;
												option.mTaskServiceSequence = task.mServiceSequence;
												option.mItemId = task.mItemId;
												option.mItemRootId = task.mItemRootId;
												option.mTaskId = task.mId;
												option.mActivityId = activity.mId;
		
												option.mId = jsoOptionObject.isNull("option_id") ? 0 : jsoOptionObject.getLong("option_id");
												option.mTitle = jsoOptionObject.isNull("title") ? "" : jsoOptionObject.getString("title");						                        		
						                        option.mIsSelected = false; 
												
												activity.mOptions.add(option);										
											}
										}
										
										// EXTRACT SIGNATURES FROM USERS (SIGNATURE_EMPLOYEE)
										if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
										
											for(User user: wos.mUsers){
												Signature sig = new Signature();
												sig.mWosId = wos.mId;
												sig.mServiceId = task.mServiceId;
												sig.mTaskServiceSequence = task.mServiceSequence;
												sig.mItemId = task.mItemId;
												sig.mItemRootId = task.mItemRootId;
												sig.mTaskId = task.mId;
												sig.mActivityId = activity.mId;
												sig.mUserId = user.mId;
												sig.mUserName = user.mUsername;									
												sig.mLocalPath = "";
						            			sig.mServiceKey = "";
						            			sig.mSync = false; 
												activity.mSignatures.add(sig);
											}
										}
										
										if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)){
											
											Signature sig = new Signature();
											sig.mWosId = wos.mId;
											sig.mServiceId = task.mServiceId;
											sig.mTaskServiceSequence = task.mServiceSequence;
											sig.mItemId = task.mItemId;
											sig.mItemRootId = task.mItemRootId;
											sig.mTaskId = task.mId;
											sig.mActivityId = activity.mId;
											sig.mUserId = 0;
											sig.mUserName = SIGN_HERE_DEFAULT_TEXT;									
											sig.mLocalPath = "";
					            			sig.mServiceKey = "";
					            			sig.mSync = false; 
											
											activity.mSignatures.add(sig);
										}
																				
										// UPDATE DATA
										if(jsoWosObj.has("collect")){
											// Every service entry is tested against each activity,
											// so several entries with the same five ids are all
											// applied in order: text values keep the last one, and
											// PHOTO activities get one photo per entry. In the
											// id-based variant the map keeps only the last entry.
											for (int l = 0; l < jsoCollectArray.length(); l++) {
												JSONObject jsoCollect = jsoCollectArray.getJSONObject(l);
												
												if(jsoCollect.has("service_id") && !jsoCollect.isNull("service_id")){									
													long service_id = jsoCollect.isNull("service_id") ? 0 : jsoCollect.getLong("service_id");
													long task_sequence = jsoCollect.isNull("task_sequence") ? 0 : jsoCollect.getLong("task_sequence");
													long item_id = jsoCollect.isNull("item_id") ? 0 : jsoCollect.getLong("item_id");
													long task_id = jsoCollect.isNull("task_id") ? 0 : jsoCollect.getLong("task_id");
													long activity_id = jsoCollect.isNull("activity_id") ? 0 : jsoCollect.getLong("activity_id");
													long wos_id = jsoCollect.isNull("wos_id") ? 0 : jsoCollect.getLong("wos_id");
													
													long signature_user_id = jsoCollect.isNull("signature_user_id") ? 0 : jsoCollect.getLong("signature_user_id");
													String collect_at = jsoCollect.isNull("collect_at") ? "" : jsoCollect.getString("collect_at");
													long collectDate = 0;
													try {
														collectDate = sdfUTC.parse(collect_at).getTime();
													} catch (ParseException e) {
														e.printStackTrace();
													}
													
													// All five ids must match; item_id is read but only
													// copied onto photos.
													if(activity.mWosId == wos_id && activity.mServiceId == service_id && activity.mTaskServiceSequence == task_sequence && activity.mTaskId == task_id && activity.mId == activity_id){
														
														activity.mUpdatedAt = collectDate;
														
														if(activity.mType.equalsIgnoreCase(ActivityType.TEXT)
																|| activity.mType.equalsIgnoreCase(ActivityType.TEXTAREA)
																|| activity.mType.equalsIgnoreCase(ActivityType.NUMERIC)
																|| activity.mType.equalsIgnoreCase(ActivityType.BARCODE)){
															
															activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
														}
														else if(activity.mType.equalsIgnoreCase(ActivityType.CHECKBOX) 
																|| activity.mType.equalsIgnoreCase(ActivityType.RADIO)
																|| activity.mType.equalsIgnoreCase(ActivityType.SELECT)){
															
															// SELECT OPTIONS
															activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
															String[] values = activity.mValue.split(",");
															for(int m = 0; m < values.length; m++){
																String value = values[m];
																for(Option option: activity.mOptions){
																	if(value.equalsIgnoreCase(String.valueOf(option.mId))){
																		option.mIsSelected = true;
																	}
																}
															}
														}
														else if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
															
															for(Signature sig: activity.mSignatures){
																
																if(sig.mUserId == signature_user_id){		
																	sig.mUpdatedAt = collectDate;
																	sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
																}
															}
														}
														else if (activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)) {
															
															for(Signature sig: activity.mSignatures){
																sig.mUpdatedAt = collectDate;
																sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
																sig.mUserName = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
															}												
														}
						                        		else if(activity.mType.equalsIgnoreCase(ActivityType.PHOTO)){
						                        			
						                        			Photo photo = new Photo();
						    								photo.mWosId = wos_id;
                                                            photo.mServiceId = task.mServiceId;
                                                            photo.mTaskServiceSequence = task.mServiceSequence;
						    								photo.mItemId = item_id;
						    								photo.mTaskId = task_id;
						    								photo.mActivityId = activity_id;
						    								photo.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
						    								photo.mTitle = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
						    								photo.mLocalPath = "";
						    								photo.mUpdatedAt = collectDate;
						    								photo.mSync = true;
						    								activity.mPhotos.add(photo);
						                        		}
														
														activity.mObs = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
													}
												}
											}		
										}
										
										if(!hasDataFill && !activity.mValue.isEmpty()){
											hasDataFill = true;
										}
										
										// Signatures or photos decide the state of such
										// activities; otherwise a mandatory activity needs a
										// non-empty value.
										if(activity.mSignatures.size() > 0 || activity.mPhotos.size() > 0){
											boolean hasMissingMandatorySig = false;
											boolean hasMissingMandatoryPic = false;
											
											for(Signature sig: activity.mSignatures){
												if(!sig.mServiceKey.isEmpty() || !sig.mLocalPath.isEmpty()){
													hasDataFill = true;
												}
												
												if(!hasMissingMandatorySig){
													if(activity.mMandatory && sig.mServiceKey.isEmpty() && sig.mLocalPath.isEmpty()){
														hasMissingMandatorySig = true;
														break;
													}				
												}									
											}
	
											if(!hasMissingMandatoryPic){
												for(Photo photo: activity.mPhotos){
													if(!photo.mServiceKey.isEmpty() || !photo.mLocalPath.isEmpty()){
														hasDataFill = true;
													}
																						
													if(activity.mMandatory && photo.mServiceKey.isEmpty() && photo.mLocalPath.isEmpty()){
														hasMissingMandatoryPic = true;
														break;
													}									
												}
											}						
										
											if(hasMissingMandatorySig || hasMissingMandatoryPic){
												hasActivitiesIncompleted = true;
											}								
										}
										else{				
											if(activity.mMandatory && activity.mValue.isEmpty()){
												hasActivitiesIncompleted = true;
											}
										}
										
										task.mActivities.add(activity);
									}
								}
																	
								// As in the id-based variant, an incomplete service task marks the
								// service incomplete.
								if(hasActivitiesIncompleted){
									task.mIsCompleted = false;	
									hasTasksIncompleted = true;
								}									
								else if(task.mMandatory && hasDataFill){
									task.mIsCompleted = true;
								}
								else if(task.mMandatory && !hasDataFill){
									task.mIsCompleted = false;
									hasTasksIncompleted = true;
								}
								else if(!task.mMandatory){
									task.mIsCompleted = true;
								}
							}
						}
					}										
					
					// Same rule as the id-based variant: no incomplete task, and a mandatory
					// service must have at least one task.
					service.mIsCompleted = !hasTasksIncompleted && !(service.mMandatory && service.mTasks.size() == 0);
					wos.mServices.add(service);
				}
			}
			
			// ITEMS (MAIN)
			if(jsoWosObj.has("items")){															
				JSONArray jsaItemsArray = jsoWosObj.getJSONArray("items");
					for (int i=0; i < jsaItemsArray.length(); i++){
						JSONObject jsoItemObject = jsaItemsArray.getJSONObject(i);
						// Items here use the overload that reads collect from the document's "wos"
						// key, which this document shape provides.
						Item item = parseItem(wos.mId, 0, jsoItemObject, i, jsiMainObj, wos.mUsers);
						wos.mItens.add(item);
				}
			}					
			
			// TASKS (MAIN)
			if (jsoWosObj.has("tasks")) {			
				JSONArray jsaTasksArray = jsoWosObj.getJSONArray("tasks");
				for (int j=0; j < jsaTasksArray.length(); j++){				
					Task task = new Task();
					JSONObject jsoTaskObject =  jsaTasksArray.getJSONObject(j);
					
					// Top-level tasks have item, root, service and sequence 0. Their signature
					// slots are marked mSync false, while item-task slots are marked mSync true.
					if (jsiMainObj.has("tasks_objects")) {						
						task.mId = jsoTaskObject.isNull("task_id") ? 0 : jsoTaskObject.getLong("task_id");					
						JSONObject jsoTaskCompleteObj = jsiMainObj.getJSONObject("tasks_objects").getJSONObject("" + task.mId);
						task.mWosId = wos.mId;
						task.mItemId = 0;
						task.mItemRootId = 0;
						task.mName = jsoTaskCompleteObj.isNull("name") ? "" : jsoTaskCompleteObj.getString("name");
						task.mType = jsoTaskCompleteObj.isNull("type") ? "" : jsoTaskCompleteObj.getString("type");
						task.mInfo = jsoTaskCompleteObj.isNull("info") ? "" : jsoTaskCompleteObj.getString("info");
						task.mMandatory = jsoTaskCompleteObj.isNull("mandatory") ? false : jsoTaskCompleteObj.getBoolean("mandatory");
						
						boolean hasActivitiesIncompleted = false;
						boolean hasDataFill = false;
						if (jsoTaskCompleteObj.has("activities")) {								
							JSONArray jsaActivitiesArray = jsoTaskCompleteObj.getJSONArray("activities");
							for (int k=0; k < jsaActivitiesArray.length(); k++){																		
								Activity activity = new Activity();
								JSONObject jsoActivityObject =  jsaActivitiesArray.getJSONObject(k);
								
								activity.mWosId = wos.mId;
								activity.mItemId = task.mItemId;
								activity.mItemRootId = task.mItemRootId;
								activity.mTaskId = task.mId;
								activity.mServiceId = 0;
                                activity.mTaskServiceSequence = 0;
								activity.mId = jsoActivityObject.isNull("activity_id") ? 0 : jsoActivityObject.getLong("activity_id");
								activity.mTitle = jsoActivityObject.isNull("title") ? "" : jsoActivityObject.getString("title");
								activity.mType = jsoActivityObject.isNull("type") ? "" : jsoActivityObject.getString("type");
                                activity.mUnit = jsoActivityObject.isNull("unit") ? "" : jsoActivityObject.getString("unit");
		                        activity.mDefaultValue = jsoActivityObject.isNull("default_value") ? "" : jsoActivityObject.getString("default_value");
		                        activity.mHasObs = jsoActivityObject.isNull("has_obs") ? false : jsoActivityObject.getBoolean("has_obs");
								activity.mMandatory = jsoActivityObject.isNull("mandatory") ? false : jsoActivityObject.getBoolean("mandatory");
								activity.mInfo = jsoActivityObject.isNull("info") ? "" : jsoActivityObject.getString("info");
								activity.mFillOrder = jsoActivityObject.isNull("fill_order") ? 0 : jsoActivityObject.getInt("fill_order");
                                activity.mPhotoGallery = jsoActivityObject.isNull("photo_gallery") ? false : jsoActivityObject.getBoolean("photo_gallery");
		                        activity.mSync = true;			
		                        activity.mServiceKey = jsoActivityObject.isNull("image_key") ? "" : "KEY://" + jsoActivityObject.getString("image_key");	                        
                                
		                        activity.mLocalPath = "";
								activity.mValue = "";
								activity.mObs = "";
		                        
                                if(jsoActivityObject.has("options")){ // EXTRACT OPTIONS
									JSONArray jsaOptionsArray = jsoActivityObject.getJSONArray("options");
									for (int m=0; m < jsaOptionsArray.length(); m++){
										Option option = new Option();
										JSONObject jsoOptionObject =  jsaOptionsArray.getJSONObject(m);
										
										option.mWosId = wos.mId;
										option.mItemId = task.mItemId;
										option.mServiceId = 0;
                                        option.mTaskServiceSequence = 0;
										option.mItemRootId = task.mItemRootId;
										option.mTaskId = task.mId;
										option.mActivityId = activity.mId;

										option.mId = jsoOptionObject.isNull("option_id") ? 0 : jsoOptionObject.getLong("option_id");
										option.mTitle = jsoOptionObject.isNull("title") ? "" : jsoOptionObject.getString("title");
		                        		option.mIsSelected = false;
										
										activity.mOptions.add(option);										
									}
								}
		                        
								// EXTRACT SIGNATURES FROM USERS (SIGNATURE_EMPLOYEE)
								if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
								
									for(User user: wos.mUsers){
										Signature sig = new Signature();
										sig.mWosId = wos.mId;
										sig.mItemId = task.mItemId;
										sig.mServiceId = 0;
                                        sig.mTaskServiceSequence = 0;
										sig.mItemRootId = task.mItemRootId;
										sig.mTaskId = task.mId;
										sig.mActivityId = activity.mId;
										sig.mUserId = user.mId;
										sig.mUserName = user.mUsername;									
										sig.mLocalPath = "";
				            			sig.mServiceKey = "";
				            			sig.mSync = false;
										activity.mSignatures.add(sig);
									}
								}
								
								if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)){
									
									Signature sig = new Signature();
									sig.mWosId = wos.mId;
									sig.mItemId = task.mItemId;
									sig.mServiceId = 0;
                                    sig.mTaskServiceSequence = 0;
									sig.mItemRootId = task.mItemRootId;
									sig.mTaskId = task.mId;
									sig.mActivityId = activity.mId;
									sig.mUserId = 0;
									sig.mUserName = SIGN_HERE_DEFAULT_TEXT;									
									sig.mLocalPath = "";
			            			sig.mServiceKey = "";
			            			sig.mSync = false; 
									
									activity.mSignatures.add(sig);
								}															
										
								// UPDATE DATA
								if(jsoWosObj.has("collect")){								
									JSONArray jsoCollectArray = jsoWosObj.getJSONArray("collect");
									for (int l = 0; l < jsoCollectArray.length(); l++) {
										JSONObject jsoCollect = jsoCollectArray.getJSONObject(l);			
										
										// Matching is the same as for item activities, restricted
										// to entries without a service, with item id 0.
										if(!jsoCollect.has("service_id") || (jsoCollect.has("service_id") && jsoCollect.isNull("service_id"))){
											long item_id = jsoCollect.isNull("item_id") ? 0 : jsoCollect.getLong("item_id");
											long task_id = jsoCollect.isNull("task_id") ? 0 : jsoCollect.getLong("task_id");
											long activity_id = jsoCollect.isNull("activity_id") ? 0 : jsoCollect.getLong("activity_id");
											long wos_id = jsoCollect.isNull("wos_id") ? 0 : jsoCollect.getLong("wos_id");
											
											long signature_user_id = jsoCollect.isNull("signature_user_id") ? 0 : jsoCollect.getLong("signature_user_id");
											String collect_at = jsoCollect.isNull("collect_at") ? "" : jsoCollect.getString("collect_at");
											long collectDate = 0;
											try {
												collectDate = sdfUTC.parse(collect_at).getTime();
											} catch (ParseException e) {
												e.printStackTrace();
											}
											
											if(activity.mWosId == wos_id && activity.mItemId == item_id && activity.mTaskId == task_id && activity.mId == activity_id){
												
												activity.mUpdatedAt = collectDate;
												
												if(activity.mType.equalsIgnoreCase(ActivityType.TEXT) 
														|| activity.mType.equalsIgnoreCase(ActivityType.TEXTAREA)
														|| activity.mType.equalsIgnoreCase(ActivityType.NUMERIC)
														|| activity.mType.equalsIgnoreCase(ActivityType.BARCODE)){
													
													activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
												}
												else if(activity.mType.equalsIgnoreCase(ActivityType.CHECKBOX) 
														|| activity.mType.equalsIgnoreCase(ActivityType.RADIO)
														|| activity.mType.equalsIgnoreCase(ActivityType.SELECT)){
													
													// SELECT OPTIONS
													activity.mValue = jsoCollect.isNull("value") ? "" : jsoCollect.getString("value");
													String[] values = activity.mValue.split(",");
													for(int m = 0; m < values.length; m++){
														String value = values[m];
														for(Option option: activity.mOptions){
															if(value.equalsIgnoreCase(String.valueOf(option.mId))){
																option.mIsSelected = true;
															}
														}
													}
												}
												else if(activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)){
													
													for(Signature sig: activity.mSignatures){
														
														if(sig.mUserId == signature_user_id){		
															sig.mUpdatedAt = collectDate;
															sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
														}
													}
												}
												else if (activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE)) {
													
													for(Signature sig: activity.mSignatures){
														sig.mUpdatedAt = collectDate;
														sig.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
														sig.mUserName = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
													}												
												}
						               		else if(activity.mType.equalsIgnoreCase(ActivityType.PHOTO)){
		                        					
		                        					// A top-level PHOTO activity gets one photo per
		                        					// matching entry without a service, with service id
		                        					// and sequence 0.
		                        					Photo photo = new Photo();
		        									photo.mWosId = wos_id;
		        									photo.mItemId = item_id;
                                                    photo.mServiceId = 0;
                                                    photo.mTaskServiceSequence = 0;
		        									photo.mTaskId = task_id;
		        									photo.mActivityId = activity_id;
		        									photo.mServiceKey = jsoCollect.isNull("photo_key") ? "" : "KEY://" + jsoCollect.getString("photo_key");
		        									photo.mTitle = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
		        									photo.mLocalPath = "";
		        									photo.mUpdatedAt = collectDate;
		        									photo.mSync = true;
		        									activity.mPhotos.add(photo);
		                        				}
			                        			
												activity.mObs = jsoCollect.isNull("obs") ? "" : jsoCollect.getString("obs");
											}
										}					
									}					
								}
								
								if(!hasDataFill && !activity.mValue.isEmpty()){
									hasDataFill = true;
								}
								
								if(activity.mSignatures.size() > 0 || activity.mPhotos.size() > 0){
									boolean hasMissingMandatorySig = false;
									boolean hasMissingMandatoryPic = false;
									
									for(Signature sig: activity.mSignatures){
										if(!sig.mServiceKey.isEmpty() || !sig.mLocalPath.isEmpty()){
											hasDataFill = true;
										}
										
										if(!hasMissingMandatorySig){
											if(activity.mMandatory && sig.mServiceKey.isEmpty() && sig.mLocalPath.isEmpty()){
												hasMissingMandatorySig = true;
												break;
											}				
										}									
									}

									if(!hasMissingMandatoryPic){
										for(Photo photo: activity.mPhotos){
											if(!photo.mServiceKey.isEmpty() || !photo.mLocalPath.isEmpty()){
												hasDataFill = true;
											}
																				
											if(activity.mMandatory && photo.mServiceKey.isEmpty() && photo.mLocalPath.isEmpty()){
												hasMissingMandatoryPic = true;
												break;
											}									
										}
									}						
								
									if(hasMissingMandatorySig || hasMissingMandatoryPic){
										hasActivitiesIncompleted = true;
									}								
								}
								else{				
									if(activity.mMandatory && activity.mValue.isEmpty()){
										hasActivitiesIncompleted = true;
									}
								}
								
								task.mActivities.add(activity);
							}
						}
															
						// As in the id-based variant, top-level tasks set only their own flag.
						if(hasActivitiesIncompleted){
							task.mIsCompleted = false;
						}									
						else if(task.mMandatory && hasDataFill){
							task.mIsCompleted = true;
						}
						else if(task.mMandatory && !hasDataFill){
							task.mIsCompleted = false;
						}
						else if(!task.mMandatory){
							task.mIsCompleted = true;
						}
					}
																						
					// Top-level tasks go to wos.mTasks, separate from the tasks held by services
					// and items.
					wos.mTasks.add(task);
				}
			}
		}
	
		// Returned as built; this variant has no shared maps to clear.
		return wos;				
	}
	
	// PARSE WOS LIST
	public List<WOS> parseWOSList(String json, DBAdapter dbAdapter) throws JSONException {		
		// Builds a flat list of WOS summaries from wos_list, one per element and in order, without
		// services, items or tasks. Each gets the same date and tolerance handling as the WOS in
		// parseClientGroupList. The client name comes from the element's own client_name, not from
		// a group.
		List<WOS> wosList = new ArrayList<WOS>();		
		JSONObject jsiWOSListObj = new JSONObject(json);
		
		SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
		// wos_list is required; a missing key throws JSONException before any WOS is built.
		JSONArray jsiWOSListArray = jsiWOSListObj.getJSONArray("wos_list");
		for (int i=0; i < jsiWOSListArray.length(); i++){
			WOS wos = new WOS();
			JSONObject jsiWOSListObject =  jsiWOSListArray.getJSONObject(i);
			
			wos.mId = jsiWOSListObject.isNull("wos_id") ? 0 : jsiWOSListObject.getLong("wos_id");
            wos.mInfo = jsiWOSListObject.isNull("info") ? "" : jsiWOSListObject.getString("info");
			wos.mLead = jsiWOSListObject.isNull("lead") ? false : jsiWOSListObject.getBoolean("lead");
            wos.mToleranceBeforeMinutes = jsiWOSListObject.isNull("tolerance_minutes_before") ? -1 : jsiWOSListObject.getLong("tolerance_minutes_before");
            wos.mToleranceAfterMinutes = jsiWOSListObject.isNull("tolerance_minutes_after") ? -1 : jsiWOSListObject.getLong("tolerance_minutes_after");
			wos.mStartDate = jsiWOSListObject.isNull("start_date") ? "" : jsiWOSListObject.getString("start_date");
			wos.mEndDate = jsiWOSListObject.isNull("end_date") ? "" : jsiWOSListObject.getString("end_date");
            // A date that fails to parse is printed and leaves the remaining date fields at their
            // defaults, while the WOS is still added.
            try {
                wos.mStartDateSeconds = sdfUTC.parse(wos.mStartDate).getTime();
                wos.mEndDateSeconds = sdfUTC.parse(wos.mEndDate).getTime();
                if(wos.mToleranceBeforeMinutes != -1){
                    // Tolerances in minutes become milliseconds: 30 minutes after gives the start
                    // plus 1800000. A value of -1 (missing) makes the bound equal the start.
                    wos.mStartDateToleranceBeforeSeconds = wos.mStartDateSeconds - (wos.mToleranceBeforeMinutes * 60 * 1000);
                }
                else{
                    wos.mStartDateToleranceBeforeSeconds = wos.mStartDateSeconds;
                }
                if(wos.mToleranceAfterMinutes != -1){
                    wos.mStartDateToleranceAfterSeconds = wos.mStartDateSeconds + (wos.mToleranceAfterMinutes * 60 * 1000);
                }
                else{
                    wos.mStartDateToleranceAfterSeconds = wos.mStartDateSeconds;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            wos.mStatus = jsiWOSListObject.isNull("status") ? "" : jsiWOSListObject.getString("status");
            wos.mStatusDescription = jsiWOSListObject.isNull("status_description") ? "" : jsiWOSListObject.getString("status_description");
			wos.mUpdated_at = jsiWOSListObject.isNull("updated_at") ? "" : jsiWOSListObject.getString("updated_at");
            wos.mClientName = jsiWOSListObject.isNull("client_name") ? "" : jsiWOSListObject.getString("client_name");
			// Same initial flags as in the group list: not synced, syncing, error.
			wos.mSync = false;
			wos.mSyncing = true;
			wos.mError = true;
			wosList.add(wos);
		}	
		
		return wosList;
	}
}
