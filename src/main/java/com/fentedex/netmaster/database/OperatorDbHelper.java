/*
 * Singleton helper for YYS.db. It holds a table mapping a mobile network code to an operator name
 * and a gray list of package names, both seeded from asset text files when the database is
 * created, and any version change drops both tables and seeds them again. getOperator reads the
 * carrier name from TelephonyManager and, when that name is longer than 20 characters, looks up a
 * replacement by network code. grayListHaveThisPkg and deleteGrayListItem query and edit the gray
 * list. initDatabase forces the first open and records that state through SmartLockUtils.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;

import com.fentedex.netmaster.utils.SmartLockUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class OperatorDbHelper extends SQLiteOpenHelper {

    private static OperatorDbHelper instance;

    /**
     * Set only by initDatabase and kept in memory for this instance; isMbInited reports it.
     */
    private boolean databaseInited = false;
    Context context;

    private OperatorDbHelper(Context context) {
        // Version 6: opening a file stored at an older version runs onUpgrade.
        super(context, "YYS.db", null, 6);
        this.context = context;
    }

    /**
     * 创建表时的回调
     *
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created before seeding, because the asset loaders below insert into
        // them.
        db.execSQL("CREATE TABLE IF NOT EXISTS operators(appmnc text PRIMARY KEY NOT NULL,operator varchar(255) NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS grayList(packageName text PRIMARY KEY NOT NULL)");

        getOperatorFromAssetsAndInsert(db);
        getGrayPackageFromAssetsAndInsert(db);
    }

    /**
     * 更新表结构
     *
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both version numbers are ignored. Every upgrade discards the existing rows, including
        // gray-list deletions, and reloads the assets.
        dropTables(db );
        onCreate(db);
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS \"grayList\"");
        db.execSQL("DROP TABLE IF EXISTS \"operators\"");

    }

    //创建单例
    public static synchronized OperatorDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new OperatorDbHelper(context);
        }
        return instance;
    }

    /**
     * getReadableDatabase opens the file and runs onCreate or onUpgrade when needed, so the seed
     * data exists before the flag is saved.
     */
    public void initDatabase() {
        getReadableDatabase();
        databaseInited = true;
        SmartLockUtils.setAssentsDatabaseState(context, databaseInited);
    }

    /**
     * 读取assets文件，
     */
    public void getOperatorFromAssetsAndInsert(SQLiteDatabase db) {

        String line;
        String allString = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open("operators.txt"));
            BufferedReader bufReader = new BufferedReader(inputReader);

            // The whole file is joined with newlines and split again below; split drops trailing
            // empty strings, so the final newline adds no empty entry.
            while ((line = bufReader.readLine()) != null)
                allString += line + "\n";
            inputReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        String[] splitLines = allString.split("\\n");
        // One ContentValues is reused, with both keys overwritten on each pass. insert reports a
        // key conflict by returning -1, so a repeated code keeps its first row.
        ContentValues values = new ContentValues();
        for (int i = 0; i < splitLines.length; i++) {
            // Each line must read code=name. Only the text between the first and second '='
            // becomes the operator, so "a=b=c" stores b, and a line without '=' throws here.
            String[] items = splitLines[i].split("=");
            values.put("appmnc", items[0]);
            values.put("operator", items[1]);
            db.insert("operators", null, values);
        }
    }

    /**
     * 读取assets文件，
     */
    public void getGrayPackageFromAssetsAndInsert(SQLiteDatabase db) {

        String line;
        String allString = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open("grayList.txt"));

            BufferedReader bufReader = new BufferedReader(inputReader);

            while ((line = bufReader.readLine()) != null)
                allString += line + "\n";
            inputReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        String[] splitLines = allString.split("\\n");
        ContentValues values = new ContentValues();
        for (int i = 0; i < splitLines.length; i++) {
            // Each line, as read, is one package name; a duplicate fails the primary key and
            // insert skips it.
            values.put("packageName", splitLines[i]);
            db.insert("grayList", null, values);
        }
    }

    /**
     * 查看graylist表中是否有该包名的数据
     *
     * @param packageName 要查询的包名
     * @return 是否有数据
     */
    public boolean grayListHaveThisPkg(String packageName) {
        Cursor cursor = null;
        boolean result = false;
        SQLiteDatabase readableDatabase = null;
        try {
            readableDatabase = getReadableDatabase();
            cursor = readableDatabase.query("grayList", null, "packageName=?", new String[]{packageName}, null, null, null);
            // Any row means the package is listed; a query error also yields false.
            if (cursor.moveToNext())
                result = true;

        } catch (Exception e) {
            result = false;
        } finally {
            if (cursor != null)
                cursor.close();
            // Closing the database here means the next call through this helper reopens it.
            if (readableDatabase != null)
                readableDatabase.close();
        }
        return result;
    }

    /**
     * 在graylist表中删除一条数据
     *
     * @param packageName 要删除的灰名单pkg
     * @return 是否操作成功
     */
    public boolean deleteGrayListItem(String packageName) {
        boolean result = true;
        SQLiteDatabase readableDatabase = null;
        try {
            readableDatabase = getReadableDatabase();
            // delete returns the number of removed rows, so a package that is not in the list
            // still yields true; only an exception yields false.
            int delete = readableDatabase.delete("grayList", "packageName=?", new String[]{packageName});
            if (delete == -1)
                result = false;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (readableDatabase != null)
                readableDatabase.close();
        }
        return result;
    }


    public String getOperator() {
        String operatorText;

        TelephonyManager telephonyManage = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // A null name becomes empty, so the length and contains checks below cannot fail on null.
        operatorText = telephonyManage.getNetworkOperatorName();
        if (operatorText == null)
            operatorText = "";

        String appmnc;
        String result = "";
        // Only names longer than 20 characters trigger the database lookup; shorter names go
        // straight to the suffix stripping.
        if (operatorText.length() > 20) {
            appmnc = telephonyManage.getNetworkOperator();

            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor cursor = null;

            // A five-character network code gets a 0 after its first three characters to form the
            // six-character lookup key, so "12345" becomes "123045".
            if (appmnc.length() == 5) {
                appmnc = appmnc.substring(0, 3) + "0" + appmnc.substring(3, appmnc.length());
            }

            if (appmnc != null && !appmnc.equals("")) {
                try {
                    cursor = readableDatabase.rawQuery("select * from operators where appmnc = ?", new String[]{appmnc});
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    // If several rows match, the last one read wins; column 1 holds the operator
                    // name.
                    while (cursor.moveToNext()) {
                        result = cursor.getString(1);
                    }
                    cursor.close();
                }
            }

            // With no match the long name stays in operatorText, and a match replaces it.
            if (result.equals("")) {
                result = telephonyManage.getNetworkOperatorName();
            } else {
                operatorText = result;
            }

            readableDatabase.close();

        }

        // Strips a space followed by a 2g, 3g or 4g tag in either case, so "Foo 4G" becomes "Foo".
        if (operatorText.contains(" 2g") || operatorText.contains(" 2G") ||
                operatorText.contains(" 3G") || operatorText.contains(" 4G") ||
                operatorText.contains(" 3g") || operatorText.contains(" 4g")) {
            operatorText = operatorText.replace(" 2g", "").replace(" 2G", "")
                    .replace(" 3G", "").replace(" 4G", "")
                    .replace(" 3g", "").replace(" 4g", "");
        }
        return operatorText;
    }

    public boolean isMbInited() {
        return databaseInited;
    }

}
