/*
 * Keeps a local SQLite database of usage sessions, opened through SQLiteAssetHelper, and can list
 * those sessions for export. open() sets the db field that addSession and ExportVhaSession both
 * use, so it must be called first; close() closes the helper. Inserts run as compiled statements
 * with every value bound as text. The export reads every session row, ordered by column t and with
 * t shown in local time.
 */
package com.zenvavan.visualhearingaid;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

class cData {
	private static final String TAG = "VHA";
	private SQLiteDatabase db;
	private SQLiteAssetHelper dbHelper;
	private Context context;

    void close() {
    	dbHelper.close();
	}
	
	cData(Context context) {
		this.context = context;
	}	
	
	/**
	 * Builds a new helper on each call and returns this, so a caller can write new
	 * cData(context).open().
	 */
	cData open() throws SQLException {
		Log.i(TAG, "Generating new database handler, please stand by...");
		dbHelper = new SQLiteAssetHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		db = dbHelper.getWritableDatabase();
		return this;
	}	
	
	// Values are bound as text; a null value is stored as the text "null"
	private long execInsertSQL(String sql, String... args) {
		Log.i("cData", "SQL INSERT: " + sql);
		SQLiteStatement statement = db.compileStatement(sql);
		// SQLite parameter indices start at 1, so args[0] fills the first ? in the statement.
		for (int i = 0; i < args.length; i++) {
			statement.bindString(i + 1, String.valueOf(args[i]));
		}
		// Android's executeInsert returns the new row ID, or -1 if the insert failed; the caller
		// gets that value unchanged.
		long rowId = statement.executeInsert();
		statement.close();
		return rowId;
	}
	
	long addSession(String wc, String duration, String device,
            String totalWordCount, String inputType, String deviceName) {

		// The column list and the argument list must stay in the same order, because each ? is
		// filled by position: wc goes to wordcount and deviceName goes to devicename.
		return execInsertSQL("INSERT INTO " + TABLE_SESSION + " (" + FIELD_WORDCOUNT + ", " + 
							 FIELD_DURATION + ", " + FIELD_DEVICE + ", " + FIELD_TOTALWORDCOUNT + ", " +
                             FIELD_INPUTTYPE + ", " + FIELD_DEVICENAME + ") VALUES (?, ?, ?, ?, ?, ?);",
                             wc, duration, device, totalWordCount, inputType, deviceName);		
	}		
	
	Cursor ExportVhaSession() {  
		Cursor c = db.rawQuery( 	   

				"SELECT RowID, datetime(" + 
				FIELD_T + ", 'localtime')" + 
				" AS 'Use Date', " + 
				FIELD_WORDCOUNT + ", " + 
				FIELD_DURATION + ", " + 
				FIELD_DEVICE + ", " + 
                FIELD_TOTALWORDCOUNT + ", " +
                FIELD_DEVICENAME + ", " +
                FIELD_INPUTTYPE +
				" FROM " + TABLE_SESSION + " ORDER BY " + FIELD_T + ";" 
		
				, 
				null);
		if (c != null) { 
			// The cursor is moved to its first row before it is returned. On an empty table
			// moveToFirst returns false and the cursor has no current row.
			c.moveToFirst(); 
		}		
		return c;
	}

	// Local Database
	private static final String DATABASE_NAME = "vha.db";
	private static final String TABLE_SESSION = "session";
	private static final int DATABASE_VERSION = 1;			
	private static final String FIELD_WORDCOUNT = "wordcount";	
	private static final String FIELD_DURATION = "duration";
	private static final String FIELD_DEVICE = "devicevendorid";
	private static final String FIELD_TOTALWORDCOUNT = "totalwordcount";
    private static final String FIELD_INPUTTYPE = "inputtype";
	private static final String FIELD_DEVICENAME = "devicename";

	/**
	 * Sorts the export and supplies its 'Use Date' column; addSession never sets this column.
	 */
	private final static String FIELD_T = "t";

	static String mKey1() {
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAw4oOqzZzeskEyIJpvgiaixDC9FoDhuP7T6LDk7pw0MkIOd4TAa/+k5e+vC7E/26HqeJPDusf7LtkaUAlKLjnlyAYrAWYlVDU/3SJC0wAn6";
	}		
		
	static String sixZuluVictor() {
		return "/lZpmwyOP0/1vsGogA37MK/LI4LEMtCSXk6AGjIcSyuhQ/xgfDbgm0mIUJOfWwZz15bMmARJAWSxOkTp5753EEyuIqpvAa23gq3Ak4i/3ma9aZRYRNfaVWhd5K";
	}

	static String instrumentApproachILS() {
		return "nuqq302PBT3mVTG0Fu/HTUHvkTNG+ZHaHUXHS/nc841SoJ1PbneDuVPxfzCCmkhpu7rwzDcuBtterSa5jYnaCTwPyhU4mwZUIUvxWnQKpAYNy5krEQIDAQAB";
	}
	
}
