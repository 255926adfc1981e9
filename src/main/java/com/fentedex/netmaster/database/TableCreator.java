/*
 * Contract for types that create their own table in a given database.
 */
package com.fentedex.netmaster.database;

import android.database.sqlite.SQLiteDatabase;

public interface TableCreator<E> {
    public void createTable(SQLiteDatabase db);
}
