package br.com.renlalix.model;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a base class for models. The objective class is create a
 * persistent value for synchronization.
 * 
 * 
 */
public abstract class BaseModel extends Model {

	public static final String SYNC_STATUS_COLUMN = "sync_status";
	public static final String REMOTE_ID_COLUMN = "remote_id";
	/**
	 * Status for rows that have been saved locally without being marked OK.
	 */
	public static final int SYNC_STATUS_NOT_CREATED = 3;
	public static final int SYNC_STATUS_OK = 1;
	@Column(name = SYNC_STATUS_COLUMN)
	public int syncStatus;

	@Override
	public void save() {
		// Any status other than OK, including the default 0, is stored as NOT_CREATED; a row stays
		// OK only if set so before saving.
		if (syncStatus != SYNC_STATUS_OK) {
			syncStatus = SYNC_STATUS_NOT_CREATED;
		}
		super.save();
	}

	/**
	 * Performs the object persistence in the same way as the
	 * <code>save()</code> method.
	 */
	public void saveAndPersistAttributes() {
		save();
	}

	/**
	 * Log all info about the values
	 */
	public static <T extends BaseModel> void logAll(Class<T> t) {
		Log.e("testDB", "existing values for: " + t.getSimpleName());
		List<T> values = new Select().from(t).execute();
		if (values != null) {
			for (T value : values) {
				Log.e("testDB", "id:" + value.getId() + ", rId:" + value.getRemoteId() + ", toString:"
					+ value.toString());
			}
		}
	}

	/**
	 * Get the value with the given remote id, it is the id provided by the
	 * server application.
	 * 
	 */
	public static <T extends BaseModel> T getWithRemoteId(Class<T> t, String remoteId) {
		if (remoteId == null) {
			return null;
		}
		return new Select().from(t).where(BaseModel.REMOTE_ID_COLUMN + " = ?", remoteId)
			.executeSingle();
	}

	/**
	 * Null remote ids are skipped, so the IN lists never bind null.
	 */
	private static void addRemoteId(List<Object> ids, Object remoteId) {
		if (remoteId != null) {
			ids.add(remoteId);
		}
	}

	/**
	 * Builds the bound list for IN, e.g. 3 gives "?,?,?"; 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				builder.append(',');
			}
			builder.append('?');
		}
		return builder.toString();
	}

	/**
	 * Batch delete for all values in the given collection.
	 * 
	 * @param objectsToRemove The collection of items to remove.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends BaseModel> void batchDeletePersistentValue(List<Object> objectsToRemove) {
		// Groups only consecutive items of the same class. The map keeps one id list per class,
		// taken from that class's last run, so items should come ordered by class. Elements that
		// are not BaseModel throw ClassCastException.
		if (!objectsToRemove.isEmpty()) {
			Map<Class<? extends Model>, List<Object>> hash = new HashMap<Class<? extends Model>, List<Object>>();
			List<Object> ids = new ArrayList<Object>();
			Class<? extends Model> currentClass = null;

			// Create the Hash object with class types and the query by class.
			for (int i = 0; i < objectsToRemove.size(); i++) {
				BaseModel model = (BaseModel) objectsToRemove.get(i);
				if (model.getClass().equals(currentClass)) {
					addRemoteId(ids, model.getRemoteId());
				}
				else {
					if (currentClass != null) {
						hash.put(currentClass, ids);
						ids = new ArrayList<Object>();
					}
					currentClass = (Class<? extends Model>) model.getClass();
					addRemoteId(ids, model.getRemoteId());
				}
			}
			// Stores the last run; currentClass is set here because the list is not empty.
			hash.put(currentClass, ids);

			// Itenerate over the hash keys to execute the delete for each
			// class.
			Iterator<Map.Entry<Class<? extends Model>, List<Object>>> it = hash.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Class<? extends Model>, List<Object>> pairs = it.next();
				Object[] args = pairs.getValue().toArray();
				String inList = placeholders(args.length);

				/*
				 * Alerts are also deleted by their local id when they have no
				 * remote id.
				 */
				if (pairs.getKey().equals(Alert.class)) {
					new Delete().from(pairs.getKey()).where(REMOTE_ID_COLUMN + " IN (" + inList + ")", args)
						.execute();
					// The same values bound for remote ids are matched here against the local Id
					// column.
					new Delete().from(pairs.getKey()).where("alerts.Id IN (" + inList
						+ ") AND " + REMOTE_ID_COLUMN + " IS NULL", args).execute();
				}
				else {
					new Delete().from(pairs.getKey()).where(REMOTE_ID_COLUMN + " IN (" + inList + ")", args)
						.execute();
				}
			}
		}
	}

	/**
	 * Method used to batch update values, verifies if the exists, if not it
	 * creates
	 * it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends BaseModel> void batchUpdatePersistentValue(List<Object> objectsToUpdate) {
		// Groups by consecutive class runs, like the batch delete, keeping both the ids and the
		// incoming objects.
		if (!objectsToUpdate.isEmpty()) {
			Map<Class<? extends Model>, List<Object>> hash = new HashMap<Class<? extends Model>, List<Object>>();
			Map<Class<? extends Model>, List<BaseModel>> hashOfObjects = new HashMap<Class<? extends Model>, List<BaseModel>>();
			List<Object> ids = new ArrayList<Object>();
			List<BaseModel> modelsForHash = new ArrayList<BaseModel>();
			Class<? extends Model> currentClass = null;

			// Create the Hash object with class types and the query by class.
			for (int i = 0; i < objectsToUpdate.size(); i++) {
				BaseModel model = (BaseModel) objectsToUpdate.get(i);
				if (model.getClass().equals(currentClass)) {
					addRemoteId(ids, model.getRemoteId());
					// Objects with a null remote id are still kept here, though their id is not
					// queried.
					modelsForHash.add(model);
				}
				else {
					if (currentClass != null) {
						hash.put(currentClass, ids);
						hashOfObjects.put(currentClass, modelsForHash);
						modelsForHash = new ArrayList<BaseModel>();
						ids = new ArrayList<Object>();
					}
					currentClass = (Class<? extends Model>) model.getClass();
					addRemoteId(ids, model.getRemoteId());
					modelsForHash.add(model);
				}
			}
			hash.put(currentClass, ids);
			hashOfObjects.put(currentClass, modelsForHash);

			// Itenerate over the hash keys to update or create the object
			// itself.
			Iterator<Map.Entry<Class<? extends Model>, List<Object>>> it = hash.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Class<? extends Model>, List<Object>> pairs = it.next();
				Object[] args = pairs.getValue().toArray();
				// One query per class fetches the local rows that already hold one of the incoming
				// remote ids.
				List<BaseModel> listToUpdate = new Select().from(pairs.getKey()).where(
					REMOTE_ID_COLUMN + " IN (" + placeholders(args.length) + ")", args).execute();
				List<BaseModel> listRemoteToUpdate = hashOfObjects.get(pairs.getKey());
				for (BaseModel remoteItem : listRemoteToUpdate) {
					boolean recordExists = false;
					for (BaseModel itemToUpdate : listToUpdate) {
						// An incoming item with a null remote id never matches, so it is always
						// saved as a new row.
						if (itemToUpdate.getRemoteId().equals(remoteItem.getRemoteId())) {
							itemToUpdate.updateFromRemote(remoteItem);
							recordExists = true;
							break;
						}
					}
					if (!recordExists) {
						// Goes through save, so its status becomes NOT_CREATED unless it already
						// holds OK.
						remoteItem.save();
					}
				}
			}
		}
	}

	public abstract void updateFromRemote(BaseModel object);

	public abstract void deletePersistentValue();

	public abstract String getRemoteId();

	/**
	 * Method used to execute the select Query verifying if all objects exist
	 * into the database
	 */
	public static <T extends BaseModel> List<T> batchSelect(Class<T> t, List<String> remoteIds) {
		// Null ids are dropped before binding.
		List<Object> ids = new ArrayList<Object>(remoteIds.size());
		for (int i = 0; i < remoteIds.size(); i++) {
			addRemoteId(ids, remoteIds.get(i));
		}
		Object[] args = ids.toArray();
		return new Select().from(t).where(REMOTE_ID_COLUMN + " IN (" + placeholders(args.length) + ")", args)
			.execute();
	}

	/**
	 * Performs for all the objects present in the collection provided the
	 * necessary steps to save them into the database.
	 * 
	 * @param models The Collection of BaseModel objects that will be persisted
	 *            in the
	 *            database.
	 */
	public static <T extends BaseModel> void saveAndPersistAttributes(List<T> models) {
		for (T model : models) {
			model.saveAndPersistAttributes();
		}
	}

	/**
	 * Get the value in database using the model type given with the status
	 * given.
	 * 
	 */
	public static <T extends BaseModel> List<T> getWithSyncStatus(Class<T> t, int status) {
		// The status is an int, written into the query directly.
		return new Select().from(t).where(SYNC_STATUS_COLUMN + " = " + status).execute();
	}

	/**
	 * Selects the objects that should be removed.
	 * 
	 * @param objects The objects to be analysed
	 * @return The objects that should be removed. For Drugs, it only includes
	 *         the drug if
	 *         it is not being used.
	 */
	public static List<Object> selectObjectsToRemove(List<Object> objects) {
		List<Object> itensToRemove = new ArrayList<Object>();
		for (Object object : objects) {
			if (object instanceof Drug) {
				// A drug still in use is never returned for removal; every other object always is.
				if (!Drug.isUsing((Drug) object)) {
					itensToRemove.add(object);
					Log.e("selectObjectsToRemove:", "Is not Using: " + object.toString());
				}
				else {
					Log.e("selectObjectsToRemove:", "Is Using: " + object.toString());
				}
			}
			else {
				itensToRemove.add(object);
			}
		}
		return itensToRemove;
	}
}
