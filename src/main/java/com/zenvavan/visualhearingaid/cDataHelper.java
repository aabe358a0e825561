package com.zenvavan.visualhearingaid;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a ready-made vha.db from the assets folder into the app's database folder, then opens it
 * directly by path.
 */
public class cDataHelper extends SQLiteOpenHelper {
	
	//The Android's default system path of your application database.
	 private static String DB_PATH = "/data/data/com.zenvavan.visualhearingaid/databases/";

	 private static final String DB_NAME = "vha.db";
	 public static final String TAG = "vha";
	 
	 private SQLiteDatabase myDataBase; 

	 private final Context databaseContext;
	 
	 private static final int DATABASE_VERSION = 1;
	 
	 /**
	  * Constructor
	  * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	  */
	 public cDataHelper(Context context) {
		 super(context, DB_NAME, null, DATABASE_VERSION);	    	
	    	this.databaseContext = context;
	 }	 

	 /**
	  * Creates a empty database on the system and rewrites it with your own database.
	  * */
	 public void createDataBase() throws IOException{

		 // Any SQLiteException counts as no database, so a file that exists but cannot be opened
		 // is copied over again.
		 boolean dbExist = doesDatabaseExist();
		 Log.i(TAG, "Pre-existing database check complete");
		 if(!dbExist){		 
			 // This creates the database folder and an empty file first, so the FileOutputStream
			 // below has somewhere to write. The copy then overwrites that file.
			 this.getReadableDatabase();	        	
			 try {
				 copyDataBase();
			 } catch (IOException e) {
				 // A copy failure reaches callers as an Error, not as the IOException this method
				 // declares.
				 throw new Error("Error copying database!");
			 }
		 }
	 }

 	/**
 	 * Check if the database exist 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean doesDatabaseExist() {
 		Log.i(TAG, "Checking for pre-existing database, please stand by...");
 		
 		SQLiteDatabase dbtest = null;
 		
 		try {
 			String myPath = DB_PATH + DB_NAME;
 			Log.i(TAG, "Checking for pre-existing database at path: " + myPath);

    		dbtest = SQLiteDatabase.openDatabase(myPath, null, 
 			   SQLiteDatabase.OPEN_READONLY
 			   | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    		Log.i(TAG, "Pre-existing database check complete for path: " + myPath);
    		
 		} catch(SQLiteException e) {
    		Log.i(TAG, "No pre-existing database found");
    	}

    	if(dbtest != null) {
    		dbtest.close();
    	}
    	
 		return dbtest != null;
	}

	/**
	  * Copies your database from your local assets-folder to the just created empty database in the
	  * system folder, from where it can be accessed and handled.
	  * This is done by transferring bytestream.
	  * */
	 private void copyDataBase() throws IOException{

		 try {
			 Log.i(TAG, "Syncing " + DB_NAME + " database, please stand by...");			 

			 InputStream myInput = databaseContext.getAssets().open(DB_NAME);
			 
			 String outFileName = DB_PATH + DB_NAME;
			 Log.i(TAG, "\nFROM: " + databaseContext.getAssets()
                 .toString() + "\nTO  : " + outFileName);				 
			 
			 OutputStream myOutput = new FileOutputStream(outFileName);

			 byte[] buffer = new byte[1024];
			 int length;
			 // read returns -1 at end of stream, so the loop stops at the first count that is not
			 // positive.
			 while ((length = myInput.read(buffer))>0){
				 myOutput.write(buffer, 0, length);
			 }
	
			 myOutput.flush();
			 myOutput.close();
			 myInput.close();
			 
		 } catch (IOException e) {
			 Log.i("VHA", e.toString());
			 throw e;
		 }	 
		 
	 }
 
	 public void openDataBase() throws SQLException{
	        Log.i(TAG, "Opening database, please stand by...");	 
	        //Open the database
	        String myPath = DB_PATH + DB_NAME;

	 		// This handle is separate from the helper's own database. close() shuts both.
	 		myDataBase = SQLiteDatabase.openDatabase(myPath, null, 
				   SQLiteDatabase.OPEN_READWRITE
				   | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

	 
	 }

	 @Override
	 public synchronized void close() {
	    
    	    if(myDataBase != null) {
    	    	myDataBase.close();
    	    }

    	    super.close();

	}

	/**
	 * Left empty because the tables arrive with the copied asset file, not from SQL run here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}	
	

}
