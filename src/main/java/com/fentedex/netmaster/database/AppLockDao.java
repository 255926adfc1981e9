/*
 * Stores ignored packages as OperationLog rows in the app_lock table, using the dbHelper from
 * BaseDao. saveItem writes one row, findAllItems rebuilds every row in id order, and deleteItem
 * removes rows by package name. Because of this, repeated saves of one package are all removed
 * together.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Packages the user keeps out of boosting and blocking (ignore list), one row per saved
 * operation log.
 */
public class AppLockDao extends BaseDao<OperationLog> {

	/**
	 * Inserts one entry. id is left out so SQLite assigns it.
	 */
	public void saveItem(OperationLog item) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("timestamp", item.getTimestamp());
		values.put("type", item.getType());
		// Only the package name is stored from the PackageInfo2, so findAllItems returns a
		// PackageInfo2 with just the name set.
		values.put("packagename", item.getPackageinfo().getPackagsname());
		values.put("description", item.getDescription());
		db.insert("app_lock", null, values);
	}

	/**
	 * All entries in insertion order, each with its package wrapped in a PackageInfo2.
	 */
	public List<OperationLog> findAllItems() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<OperationLog> items = new ArrayList<OperationLog>();
		// Ordered by id, which SQLite increases with each insert, giving insertion order.
		Cursor cursor = db.query("app_lock", null, null, null, null, null, "id");
		while (cursor.moveToNext()) {
			OperationLog item = new OperationLog();
			item.setId(cursor.getLong(cursor.getColumnIndex("id")));
			item.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
			item.setType(cursor.getInt(cursor.getColumnIndex("type")));
			PackageInfo2 packageInfo = new PackageInfo2();
			packageInfo.setPackagsname(cursor.getString(cursor.getColumnIndex("packagename")));
			item.setPackageinfo(packageInfo);
			item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			items.add(item);
		}
		cursor.close();
		return items;
	}

	/**
	 * Removes every entry of the package.
	 */
	public void deleteItem(PackageInfo2 packageInfo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("app_lock", "packagename=?", new String[]{packageInfo.getPackagsname()});
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		// id integer primary key aliases SQLite's rowid, so an insert without an id gets one
		// assigned.
		db.execSQL("create table app_lock(id integer primary key not null, timestamp integer not null," +
				"type integer not null, packagename text, description text)");
	}
}
