/*
 * Creates and upgrades battery_stat.db by handing table DDL to the TableCreator objects that
 * DaoFactory returns for numeric item types.
 */
package com.fentedex.netmaster.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 继承SQLiteOpenHelper实现数据库创建和升级
 */
public class BatteryStatDbHelper extends SQLiteOpenHelper {

    private static final String TAG = BatteryStatDbHelper.class.getSimpleName();

    /**
     * Numeric types passed to DaoFactory.createItemDao during creation, in this order.
     */
    private int[] tableTypes = {1, 2, 3, 4, 5, 6, 7, 8};

    public BatteryStatDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (int i = 0; i < tableTypes.length; i++) {
            TableCreator tableCreator = DaoFactory.getInstance().createItemDao(tableTypes[i]);

            // Each table is created in its own try, so a type whose creation throws is logged and
            // the loop goes on with the next type.
            try{
                tableCreator.createTable(db);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 changes anything. From there, two schedule tables are
        // dropped and rebuilt through types 7 and 8; each drop sits in its own try so a missing
        // table does not stop the rebuild.
        if (oldVersion == 1) {
            try{
                db.execSQL("drop table scheduletime;");
            }catch(Exception e){
                e.printStackTrace();
            }

            DaoFactory.getInstance().createItemDao(7).createTable(db);

            try{
                db.execSQL("drop table schedulepower;");
            }catch(Exception e){
                e.printStackTrace();
            }

            DaoFactory.getInstance().createItemDao(8).createTable(db);


        }
    }

}
