/*
 * Caches news articles per country-language key in a singleton SQLite database. saveArticleList
 * replaces every stored row for one key in a single transaction and stamps them all with the same
 * request time, which getLastArticleUpdateTime then reads back from one row. getArticleList and
 * getLimitArticleList rebuild HubiiArticle objects from the rows of a key. All four data methods
 * are synchronized on the shared instance and close the database handle they opened before
 * returning.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.fentedex.netmaster.beans.HubiiArticle;
import com.fentedex.netmaster.beans.HubiiImage;
import com.fentedex.netmaster.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HubiiDatabase extends SQLiteOpenHelper {
    /**
     * The one shared helper, created lazily by getInstance; the synchronized methods below lock on
     * this object.
     */
    private static HubiiDatabase sInstance;

    /**
     * Synchronized so two threads calling it first at the same time still build only one helper.
     */
    public static synchronized HubiiDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HubiiDatabase(context);
        }
        return sInstance;
    }

    private HubiiDatabase(Context context) {
        // Version 2 is the schema with request_time, so a file still at version 1 goes through
        // onUpgrade.
        super(context, "hubii.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New installs get request_time from createTable directly and never need the ALTER in
        // onUpgrade.
        ArticleTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 files lack request_time; rows already stored keep it null after the
        // column is added.
        if (oldVersion < 2) {
            db.execSQL("alter table table_articles add column request_time integer;");
        }
    }

    /**
     * Returns the request_time saved with the articles of country_lang, or 0 when the key is
     * empty, no row exists or the query fails.
     */
    public synchronized long getLastArticleUpdateTime(String country_lang) {
        long back = 0;
        if (!TextUtils.isEmpty(country_lang)) {
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                db = getReadableDatabase();
                String selection = "country_lang=?";
                // Reading one row (limit "1") is enough because saveArticleList writes the same
                // cur_time into every row of a key.
                cursor = db.query("table_articles", new String[]{"request_time"}, selection,
                        new String[]{country_lang}, null, null, null, "1");
                if (cursor.moveToFirst()) {
                    back = cursor.getLong(0);
                } else {
                    back = 0L;
                }
            } catch (Exception e) {
                // on failure the update time stays 0
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return back;
    }

    /**
     * Returns false without touching the table when articles is null or empty or country_lang is
     * empty, and otherwise true unless an exception is thrown while writing.
     */
    public synchronized boolean saveArticleList(List<HubiiArticle> articles, String country_lang) {
        boolean back = false;
        if ((articles != null) && (articles.size() >= 1) && !TextUtils.isEmpty(country_lang)) {
            back = true;
            long cur_time = System.currentTimeMillis();
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                // The delete and all inserts share one transaction and only become permanent once
                // setTransactionSuccessful and endTransaction run after the loop.
                db.beginTransaction();

                String where = "country_lang=?";
                // Every old row for this key is removed first, so the stored list becomes exactly
                // the new list rather than a merge.
                db.delete("table_articles", where, new String[]{country_lang});

                ContentValues values = new ContentValues();
                String[] confilctColumns = new String[]{"id"};
                Iterator<HubiiArticle> iterator = articles.iterator();
                while (iterator.hasNext()) {
                    HubiiArticle article = iterator.next();
                    // Clearing is required because the image columns are only put when an image
                    // exists; without it an article with no image would inherit the previous
                    // article's img_url, img_height and img_width.
                    values.clear();

                    values.put("id", article.ArticleId);
                    values.put("excerpt", article.Excerpt);
                    values.put("header", article.Header);
                    values.put("published", article.Published);
                    values.put("published_time", article.PublishedTime);
                    values.put("publication_name", article.PublicationName);
                    values.put("country_lang", country_lang);
                    values.put("request_time", cur_time);

                    HubiiImage image = article.Image;
                    if (image != null) {
                        values.put("img_url", image.url);
                        values.put("img_height", image.height);
                        values.put("img_width", image.width);
                    }

                    // insert returns -1 instead of throwing when a row is rejected, for example
                    // for an id already stored under another country_lang, so that article is
                    // skipped and back stays true.
                    db.insert("table_articles", null, values);
                }

                db.setTransactionSuccessful();
                db.endTransaction();

            } catch (Exception e) {
                e.printStackTrace();
                back = false;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return back;
    }

    /**
     * Returns null for an empty key, an empty list when nothing is stored or reading fails, and
     * otherwise one HubiiArticle per row.
     */
    public synchronized List<HubiiArticle> getArticleList(String countryLanguage) {
        List<HubiiArticle> back = null;
        if (TextUtils.isEmpty(countryLanguage)) {
            LogUtils.debug("NewsActivity", "HubiiDb-getArticleList : countryLanguage is empty");
            back = null;
        } else {
            back = new ArrayList<>();
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                db = getReadableDatabase();
                String filter = "country_lang=?";
                cursor = db.query("table_articles", null, filter, new String[]{countryLanguage}, null, null, null);
                while (cursor.moveToNext()) {
                    HubiiArticle article = new HubiiArticle();
                    article.ArticleId = cursor.getString(cursor.getColumnIndex("id"));
                    article.Header = cursor.getString(cursor.getColumnIndex("header"));
                    article.Excerpt = cursor.getString(cursor.getColumnIndex("excerpt"));
                    article.Published = cursor.getString(cursor.getColumnIndex("published"));
                    article.PublishedTime = cursor.getLong(cursor.getColumnIndex("published_time"));
                    article.PublicationName = cursor.getString(cursor.getColumnIndex("publication_name"));
                    String img_url = cursor.getString(cursor.getColumnIndex("img_url"));
                    // Articles saved without an image have a null img_url and come back with Image
                    // left unset.
                    if (!TextUtils.isEmpty(img_url)) {
                        HubiiImage image = new HubiiImage(img_url);
                        // Width and height are read in separate try blocks so a failure on one
                        // keeps the image and the other value.
                        try {
                            image.width = cursor.getInt(cursor.getColumnIndex("img_width"));
                        } catch (Exception e1) {
                        }
                        try {
                            image.height = cursor.getInt(cursor.getColumnIndex("img_height"));
                        } catch (Exception e2) {
                        }
                        article.Image = image;
                    }
                    back.add(article);
                }
            } catch (Exception e) {
                // Clearing means a read error never yields a partial list; callers see the same
                // empty result as for an empty table.
                back.clear();
                e.printStackTrace();
                LogUtils.debug("NewsActivity", "HubiiDb-getArticleList : catch error!!! clear list");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return back;
    }

    /**
     * Like getArticleList but reads at most limits rows and does not fill PublishedTime, which
     * keeps the value a new HubiiArticle starts with.
     */
    public synchronized ArrayList<HubiiArticle> getLimitArticleList(String country_lang, int limits) {
        ArrayList<HubiiArticle> back = null;
        if (TextUtils.isEmpty(country_lang)) {
            back = null;
        } else {
            back = new ArrayList<>();
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                db = getReadableDatabase();
                String filter = "country_lang=?";
                // The limit "0, " + limits means offset 0 and count limits; for limits 5 it is "0,
                // 5", the first five rows.
                cursor = db.query("table_articles", null, filter, new String[]{country_lang}, null, null, null,
                        "0, " + limits);
                while (cursor.moveToNext()) {
                    HubiiArticle article = new HubiiArticle();
                    article.ArticleId = cursor.getString(cursor.getColumnIndex("id"));
                    article.Header = cursor.getString(cursor.getColumnIndex("header"));
                    article.Excerpt = cursor.getString(cursor.getColumnIndex("excerpt"));
                    article.Published = cursor.getString(cursor.getColumnIndex("published"));
                    article.PublicationName = cursor.getString(cursor.getColumnIndex("publication_name"));
                    String img_url = cursor.getString(cursor.getColumnIndex("img_url"));
                    if (!TextUtils.isEmpty(img_url)) {
                        HubiiImage image = new HubiiImage(img_url);
                        image.width = cursor.getInt(cursor.getColumnIndex("img_width"));
                        image.height = cursor.getInt(cursor.getColumnIndex("img_height"));
                        article.Image = image;
                    }
                    back.add(article);
                }

            } catch (Exception e) {
                // The list is not cleared here, so on failure the articles read so far are
                // returned.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return back;
    }

    public static class ArticleTable {

        /**
         * id is the primary key across all keys, and country_lang is NOT NULL because every query
         * filters on it.
         */
        public static void createTable(SQLiteDatabase db) {
            List<String> columes = new ArrayList<>();
            columes.add("id text primary key");
            columes.add("header text");
            columes.add("excerpt text");
            columes.add("img_url text");
            columes.add("img_width integer");
            columes.add("img_height integer");
            columes.add("published text");
            columes.add("published_time integer");
            columes.add("publication_name text");
            columes.add("country_lang text NOT NULL");
            columes.add("request_time integer");

            db.execSQL(WifiDeviceDbHelper.newCreateTableSql(columes, "table_articles"));
            columes.clear();
        }
    }
}
