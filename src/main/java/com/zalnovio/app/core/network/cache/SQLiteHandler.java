/*
 * Stores cached responses in one SQLite table keyed by url. getResponse reads a row into a
 * Response; addResponse inserts and updateResponse overwrites the row of the response's url, both
 * through toValues.
 */
package com.zalnovio.app.core.network.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cache database: one table of url, response and expiration time.
 */
public class SQLiteHandler extends SQLiteOpenHelper {

	/* Consts */
	private static final String DATABASE_NAME = "cache.db";
	/**
	 * Raising this makes onUpgrade drop the table, losing every cached response.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_RESPONSES = "responses";
	private static final String KEY_URL = "url";
	private static final String KEY_RESPONSE = "response";
	private static final String KEY_EXP_TIME = "expiration_time";

	/* Ctor */
	public SQLiteHandler(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The url primary key allows one row per url; the expiration time is kept as an INTEGER of
		// milliseconds.
		db.execSQL("CREATE TABLE " + TABLE_RESPONSES + " (" + KEY_URL + " TEXT PRIMARY KEY, "
				+ KEY_RESPONSE + " TEXT, " + KEY_EXP_TIME + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The cache is rebuilt empty rather than migrated.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESPONSES);
		onCreate(db);
	}

	/**
	 * @return the row for url; its url is null when there is none.
	 */
	public Response getResponse(String url){
		// Left with a null url and expiration 0 when no row matches.
		Response response = new Response();
		Cursor cursor = getReadableDatabase().query(TABLE_RESPONSES, new String[]{KEY_URL, KEY_RESPONSE, KEY_EXP_TIME},
				KEY_URL + " = ?", new String[]{url}, null, null, null);
		if (cursor.moveToFirst()){
			response.setUrl(cursor.getString(0));
			response.setResponse(cursor.getString(1));
			response.setExpirationTime(cursor.getLong(2));
		}
		cursor.close();
		
		return response;
	}

	public void addResponse(Response response){
		// Inserting a url already present breaks the primary key, so insert returns -1 and the row
		// is unchanged.
		getWritableDatabase().insert(TABLE_RESPONSES, null, toValues(response));
	}

	public void updateResponse(Response response){
		// Changes nothing when no row has this url.
		getWritableDatabase().update(TABLE_RESPONSES, toValues(response), KEY_URL + " = ?", new String[]{response.getUrl()});
	}

	private ContentValues toValues(Response response){
		ContentValues values = new ContentValues();
		values.put(KEY_URL, response.getUrl());
		values.put(KEY_RESPONSE, response.getResponse());
		values.put(KEY_EXP_TIME, response.getExpirationTime());
		return values;
	}
}
