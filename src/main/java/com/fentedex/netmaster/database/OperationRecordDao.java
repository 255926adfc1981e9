/*
 * Saves OperationRecord objects as rows of operation_record and supplies that table's CREATE
 * statement, using the dbHelper field and createTable contract it inherits from BaseDao.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fentedex.netmaster.utils.PreferenceStore;

public class OperationRecordDao extends BaseDao<OperationRecord>{

	public void saveItem(OperationRecord item) {
		SQLiteDatabase db =	dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("timestamp", item.getTimestamp());
		values.put("type", item.getType());
		PreferenceStore store = new PreferenceStore();
		// The package list is stored as a single JSON text value produced by PreferenceStore.
		values.put("packagenames", store.getJsonString(item.getPackageinfo()));
		values.put("mode_name", item.getMode_name());
		values.put("mode_parameter", item.getMode_parameber());
		values.put("switcher_type", item.getSwitcher_type());
		values.put("description", item.getDescription());
		// No id is put, so SQLite assigns the integer primary key; timesaver stays null because
		// saveItem never sets it.
		db.insert("operation_record", null, values);
		
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		String tableCreater = "create table operation_record(id integer primary key not null, timestamp integer not null," +
				"type integer not null, packagenames text, mode_name text, mode_parameter text, switcher_type integer, timesaver integer, description text)";
		db.execSQL(tableCreater);
	}

}
