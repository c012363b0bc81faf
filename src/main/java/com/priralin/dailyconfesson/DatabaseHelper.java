package com.priralin.dailyconfesson;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priralin.dailyconfesson.model.CurrentUser;

public class DatabaseHelper extends SQLiteOpenHelper
{
	//Database fields
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "daily_verses_db";
	
	
	//Table that stores all users
	private static final String TABLE_USERS = "table_users";
	//fields
	private static final String USER_ROW_ID = "_id";
	private static final String USER_ID = "user_id";
	private static final String USER_USERNAME = "user_username";
	private static final String USER_EMAIL = "user_email";
	
	//Table has only one row indicating who is the current user
	private static final String TABLE_CURRENT_USER = "table_current_user";
	//fields
	private static final String CURRENT_USER_ROW_ID = "_id";
	private static final String CURRENT_USER_USER_ID = "current_user_user_id";
	
	
	//inner class for creating and holding a single instance of (singleton) of the DatabaseHelper
	private static class SingletonHolder
	{
		/**
		 * The holder class is initialized on the first getInstance() call, so the helper is
		 * created once and lazily. DailyVersesApplication.onCreate must have run by then, or the
		 * context is null.
		 */
		public static DatabaseHelper mHelper = new DatabaseHelper(DailyVersesApplication.getContext());
	}
	
	//Singleton instance
	public static DatabaseHelper getInstance()
	{
		return SingletonHolder.mHelper;
	}
	
	
	private DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{	
		// IF NOT EXISTS makes this safe to run again on a database whose tables already exist.
		String usersTableStr = "CREATE TABLE IF NOT EXISTS " + TABLE_USERS
		+ "( " 
		+ USER_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
		+ USER_ID + " INTEGER, " 
		+ USER_USERNAME + " TEXT, " 
		+ USER_EMAIL + " TEXT "
		+ ")";
		db.execSQL(usersTableStr);
		
		String currentUserTableStr = "CREATE TABLE IF NOT EXISTS " + TABLE_CURRENT_USER
		+ "( " 
		+ CURRENT_USER_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
		+ CURRENT_USER_USER_ID + " INTEGER"
		+ " )";
		db.execSQL(currentUserTableStr);
	}
	
	//Add new user when register/login
	public void addNewUser(CurrentUser user)
	{
		SQLiteDatabase db = getWritableDatabase();
		
		//Add the new user / update his details
		ContentValues values = new ContentValues();
		values.put(USER_ID, user.getId());
		values.put(USER_USERNAME, user.getUsername());
		values.put(USER_EMAIL, user.getEmail());
		
		// Each call inserts a new row, even if that user id is already stored.
		db.insert(TABLE_USERS, null, values);
		
		// Clearing the table before the insert keeps table_current_user at one row at most.
		String deleteCurrentUserTable = "DELETE FROM " + TABLE_CURRENT_USER;
		db.execSQL(deleteCurrentUserTable);
		
		//Add the new user id as the current user id
		ContentValues values2 = new ContentValues();
		values2.put(CURRENT_USER_USER_ID, user.getId());
		db.insert(TABLE_CURRENT_USER, null, values2);
	}
	
	
	//True if a current user is stored
	public boolean hasCurrentUser()
	{
		String query = "SELECT * FROM " + TABLE_CURRENT_USER;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		// Any row at all counts as a signed-in user.
		if (cursor.moveToFirst())
		{
			cursor.close();
			return true;
		}
		else
		{
			cursor.close();
			return false;
		}
	}
	
	public CurrentUser getCurrentUser()
	{
		CurrentUser user = null;
		String query = "SELECT * FROM " + TABLE_CURRENT_USER;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst())
		{
			//get id of current user
			int id = cursor.getInt(cursor.getColumnIndex(CURRENT_USER_USER_ID));
			
			//search for his details
			Cursor usersCursor = db.query(TABLE_USERS, null, USER_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
			// If the user id appears in several rows, the first row the query returns is used. If
			// it has no row, null is returned.
			if (usersCursor.moveToFirst())
			{
				int usernameColumnIndex = usersCursor.getColumnIndex(USER_USERNAME);
				int emailColumnIndex = usersCursor.getColumnIndex(USER_EMAIL);
				
				String username = usersCursor.getString(usernameColumnIndex);
				String email = usersCursor.getString(emailColumnIndex);
				
				user = new CurrentUser(id, username, email);
			}
			usersCursor.close();
		}
		cursor.close();
		
		return user;
	}
	
	//Delete current user and all stored users
	public void deleteUser()
	{
		String deleteUserTableQuery = "DELETE FROM " + TABLE_CURRENT_USER;
		
		String deleteUsersTableQuery = "DELETE FROM " + TABLE_USERS;
		
		SQLiteDatabase db = getWritableDatabase();
		// The current-user row is cleared first, then every stored user.
		db.execSQL(deleteUserTableQuery);
		db.execSQL(deleteUsersTableQuery);
		
		//remove user avatar url from shared preferences
		SharedPreferences prefs = DailyVersesApplication.getContext().getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
		// commit() removes the avatar URL synchronously, before this method returns.
		prefs.edit().remove("key_user_avatar_url").commit();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	}
}
