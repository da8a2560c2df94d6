/*
 * Serves the media provider's content URIs from one in-memory SQLite table, storing the volume
 * name as a column so every volume shares the table. Query, update and delete all go through rows,
 * which turns the URI into a WHERE prefix on the volume and, for a single-item URI, the row id;
 * the caller's own selection is then combined with it, so the app's projections, selections and
 * sort orders run as written. Cursors returned by query are kept in the static list so tests can
 * check that the app closes them.
 */
package com.elrotec.android.bell365hybrid;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's media provider (authority "media"), which belongs to the host and
 * which Robolectric does not have: one SQLite table of audio rows per volume, so the app's own
 * projections, selections and sort orders run against it as written.
 */
public class MediaStoreStandIn extends ContentProvider {

  /** The cursors this provider has handed out, to see that the app closes them. */
  static final List<Cursor> cursors = new CopyOnWriteArrayList<>();

  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    // The list is static and outlives a provider instance, so it is cleared on each create or
    // cursors from an earlier test would be counted.
    cursors.clear();
    // A null path gives an in-memory database, which holds data only as long as this provider
    // instance.
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT,"
        + " title TEXT, title_key TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, duration INTEGER,"
        + " date_added INTEGER, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
        + " is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, is_drm INTEGER DEFAULT 0)");
    return true;
  }

  /** content://media/<volume>/audio/media[/<id>] */
  private SQLiteQueryBuilder rows(Uri uri) {
    List<String> segments = uri.getPathSegments();
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables("audio");
    builder.appendWhere("volume=");
    builder.appendWhereEscapeString(segments.get(0));
    if (segments.size() > 3) {
      builder.appendWhere(" AND _id=");
      builder.appendWhereEscapeString(segments.get(3));
    }
    return builder;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    Cursor cursor = rows(uri).query(db, projection, selection, args, null, null, sortOrder);
    cursors.add(cursor);
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The caller's values are copied; volume comes from the URI, title_key repeats the title, and
    // date_added is seconds since the epoch.
    ContentValues row = new ContentValues(values);
    row.put("volume", uri.getPathSegments().get(0));
    row.put("title_key", values.getAsString("title"));
    row.put("date_added", System.currentTimeMillis() / 1000);
    // The new row id is appended to the URI; a failed insert yields -1 and so a URI ending in -1.
    return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return rows(uri).update(db, values, selection, args);
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return rows(uri).delete(db, selection, args);
  }

  @Override
  public String getType(Uri uri) {
    // A URI with more than three segments names one item and reports audio/mpeg; otherwise the
    // directory type is returned.
    return uri.getPathSegments().size() > 3 ? "audio/mpeg" : "vnd.android.cursor.dir/audio";
  }
}
