/*
 * Keeps the app's local SQLite state in five tables: the logged-in email, a user profile, a
 * category version number, a category list and check-in records. Each method opens the database
 * through the helper and works on one table, and writes close the connection when done. Reads
 * return null, or -1 for the version, when their table has no usable row. Login and profile are
 * linked: setUserCredentials reads the email saved by setLoginCredentials and writes nothing until
 * that row exists, while getSessionToken and getLoginID read back from the stored profile row.
 */
package com.telravo.halp.sqlitedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telravo.halp.modal.Categories;
import com.telravo.halp.modal.CheckIn;
import com.telravo.halp.modal.User;

import java.util.ArrayList;

public class HalpDB extends SQLiteOpenHelper
{
	
	/**
	 * The helper creates this file at this version; onCreate runs only when the file does not
	 * exist yet, and a higher version number makes the helper call onUpgrade on an existing copy
	 * instead.
	 */
	private static String DATABASE_NAME = "halp.db";
	private static int DATABASE_VERSION = 1;
	private String TAG = "Database";
	/**
	 * Table names are joined straight into the SQL strings below, so they have to stay plain
	 * identifiers.
	 */
	private String LOGIN_CREDENTIALS = "login_credentials";
	private String USER_CREDENTIALS = "user_credentials";
	private String CATEGORY_VERSION_CHECK = "category_version_check";
	private String CATEGORIES = "categories";
	private String CHECK_IN_STATUS = "check_in_status";
	private Context contxt = null;
	private enum loginType 
	{
	    NATIVE, FACEBOOK, GMAIL
	}
	

	public HalpDB(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		contxt = context;
	}


	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Each statement uses "if not exists", so running onCreate against tables that already
		// exist leaves them and their rows as they are.
		String sqlQueryLogin =
			"create table if not exists " + LOGIN_CREDENTIALS + "( email_id text, status text);";
		db.execSQL(sqlQueryLogin);
		
		
		// This column order fixes the positions getUserCredentials reads with getString(0) to
		// getString(17); for example, device_token is last at index 17, so adding or moving a
		// column shifts every later index. userId holds User.login_id, while user_id holds
		// User.user_id.
		String sqlQueryUserCredentials = 
		"create table if not exists " + USER_CREDENTIALS
				+ "( name text, email_id text, password text, server_token text, login_type text, phone text, about text, current_location text, userId text, user_followers text, user_following text, user_reviews text, user_beenhere text, user_bookmarks text, user_rating text, photourl text, user_id text, device_token text);";
		db.execSQL(sqlQueryUserCredentials);
		
		String sqlQueryCategoryVersionCheck =
			"create table if not exists " + CATEGORY_VERSION_CHECK
					+ "( version_number text);";
		db.execSQL(sqlQueryCategoryVersionCheck);
		
		String sqlQueryCategory = 
			"create table if not exists " + CATEGORIES
					+ "( name text, url text);";
		db.execSQL(sqlQueryCategory);
		
		// checkin_status receives CheckIn.establishment_status, and the column order matches the
		// indexes getCheckinStatus reads.
		String sqlQueryCheckInStatus = 
				"create table if not exists " + CHECK_IN_STATUS
						+ "( establishment_id text, checkin_status text, establishment_name text);";
			db.execSQL(sqlQueryCheckInStatus);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}
	
	
	
	/**
	 * Appends a row without clearing the table, so two calls leave two rows and getEmailId returns
	 * whichever the cursor yields first; clearLoginCredentials empties the table before a new
	 * login is stored.
	 */
	public void setLoginCredentials(String email_id, String status)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("email_id", email_id);
		values.put("status", status);
		db.insert(LOGIN_CREDENTIALS, null, values);
		db.close();
	}
	
	/**
	 * A null result means no login row exists, and setUserCredentials treats that as having
	 * nowhere to write.
	 */
	public String getEmailId()
	{
		String emailID = null;
		SQLiteDatabase db = getWritableDatabase();
		
		String query = "SELECT email_id FROM " + LOGIN_CREDENTIALS + ";";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			emailID = cursor.getString(0);
		}
		cursor.close();
		return emailID;
	}
	
	/**
	 * Null when no profile row is stored, or when the stored row has no server_token.
	 */
	public String getSessionToken()
	{
		String sessionToken = null;
		User userCredentials = getUserCredentials();
		if (userCredentials != null)
			sessionToken = userCredentials.server_token;
		
		return sessionToken;
	}
	
	/**
	 * Comes from the userId column at index 8, not from the separate user_id column.
	 */
	public String getLoginID()
	{
		String loginID = null;
		User userCredentials = getUserCredentials();
		if (userCredentials != null)
			loginID = userCredentials.login_id;
		
		return loginID;
	}

	
	
	/**
	 * setLoginCredentials must run first, because with no login email this method writes nothing
	 * and only logs. If no profile row exists, every field is inserted, nulls included; otherwise
	 * only the supplied fields update the row whose email_id equals the login email.
	 */
	public void setUserCredentials(User userCredentials)
	{
		String emailId = getEmailId();
		System.out.println("Email!!!"+emailId);
		if (emailId != null)
		{
			User existingData = getUserCredentials();
			if(existingData==null){
				SQLiteDatabase db = getWritableDatabase();
				ContentValues data = new ContentValues();
				data.put("name", userCredentials.name);
				data.put("email_id", userCredentials.email);
				data.put("password", userCredentials.password);
				data.put("server_token", userCredentials.server_token);
				data.put("login_type", userCredentials.login_type);
				data.put("phone", userCredentials.phone);
				data.put("about", userCredentials.about);
				data.put("current_location", userCredentials.current_location);
				data.put("userId", userCredentials.login_id);
				data.put("device_token", userCredentials.device_token);
				data.put("user_followers", userCredentials.user_followers);
				data.put("user_following", userCredentials.user_following);
				data.put("user_reviews", userCredentials.user_reviews);
				data.put("user_beenhere", userCredentials.user_beenhere);
				data.put("user_bookmarks", userCredentials.user_bookmarks);
				data.put("user_rating", userCredentials.user_rating);
				data.put("photourl",userCredentials.photoURL);
				data.put("user_id",userCredentials.user_id);
				db.insert(USER_CREDENTIALS, null, data);
				db.close();
				
			}else{
				// only overwrite columns for which a non-empty value was supplied
				SQLiteDatabase db = getWritableDatabase();
				// For example, a User with a new server_token and an empty name changes
				// server_token alone and keeps the stored name, so this path can never set a
				// column back to empty.
				ContentValues data = new ContentValues();
				if(userCredentials.name!=null&&userCredentials.name.length()>0){
				data.put("name", userCredentials.name);
				}
				if(userCredentials.email!=null && userCredentials.email.length()>0){
				data.put("email_id", userCredentials.email);
				}
				if(userCredentials.password!=null && userCredentials.password.length()>0){
				data.put("password", userCredentials.password);
				}if(userCredentials.server_token!=null && userCredentials.server_token.length()>0){
				data.put("server_token", userCredentials.server_token);
				}
				if(userCredentials.login_type!=null && userCredentials.login_type.length()>0){
				data.put("login_type", userCredentials.login_type);
				}
				if(userCredentials.phone!=null && userCredentials.phone.length()>0){
				data.put("phone", userCredentials.phone);
				}
				if(userCredentials.about!=null&&userCredentials.about.length()>0){
				data.put("about", userCredentials.about);
				}
				if(userCredentials.current_location!=null&&userCredentials.current_location.length()>0){
				data.put("current_location", userCredentials.current_location);
				}
				if(userCredentials.login_id!=null&&userCredentials.login_id.length()>0){
				data.put("userId", userCredentials.login_id);
				}
				if(userCredentials.device_token!=null&&userCredentials.device_token.length()>0){
				data.put("device_token", userCredentials.device_token);
				}
				if(userCredentials.user_followers!=null&&userCredentials.user_followers.length()>0){
				data.put("user_followers", userCredentials.user_followers);
				}
				if(userCredentials.user_following!=null&&userCredentials.user_following.length()>0){
				data.put("user_following", userCredentials.user_following);
				}
				if(userCredentials.user_reviews!=null&&userCredentials.user_reviews.length()>0){
				data.put("user_reviews", userCredentials.user_reviews);
				}
				if(userCredentials.user_beenhere!=null&&userCredentials.user_beenhere.length()>0){
				data.put("user_beenhere", userCredentials.user_beenhere);
				}
				if(userCredentials.user_bookmarks!=null&&userCredentials.user_bookmarks.length()>0){
				data.put("user_bookmarks", userCredentials.user_bookmarks);
				}
				if(userCredentials.user_rating!=null&&userCredentials.user_rating.length()>0){
				data.put("user_rating", userCredentials.user_rating);
				}
				if(userCredentials.photoURL!=null&&userCredentials.photoURL.length()>0){
				data.put("photourl",userCredentials.photoURL);
				}
				if(userCredentials.user_id!=null&&userCredentials.user_id.length()>0){
				data.put("user_id",userCredentials.user_id);
				}
				
				// The match is on the login email, not on the email being written, so a stored row
				// with a different email_id is left unchanged and nothing is inserted in its
				// place.
				db.update(USER_CREDENTIALS, data, "email_id=?", new String[] { emailId });
				db.close();
			}
		}
		else 
			Log.d(TAG, "DB-UserCredentials: WriteError!");
	}
	
	/**
	 * Once the profile table is empty, getUserCredentials, getSessionToken and getLoginID all
	 * return null until a new profile is written.
	 */
	public void clearUserCredentials()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from " + USER_CREDENTIALS);
		db.close();
	}
	
	/**
	 * With the login row gone, getEmailId returns null and setUserCredentials stops writing until
	 * setLoginCredentials runs again.
	 */
	public void clearLoginCredentials()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from " + LOGIN_CREDENTIALS);
		db.close();
	}
	
	/**
	 * Maps only the first row the cursor yields, reading columns by position in the onCreate
	 * order; returns null when the table is empty.
	 */
	public User getUserCredentials()
	{
		User userCredentials = null;
		SQLiteDatabase db = getWritableDatabase();
		
		String query = "SELECT * FROM " + USER_CREDENTIALS + ";";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			userCredentials = new User();
			userCredentials.name = cursor.getString(0);
			userCredentials.email = cursor.getString(1);
			userCredentials.password = cursor.getString(2);
			userCredentials.server_token = cursor.getString(3);
			userCredentials.login_type = cursor.getString(4);
			userCredentials.phone = cursor.getString(5);
			userCredentials.about = cursor.getString(6);
			userCredentials.current_location = cursor.getString(7);
			userCredentials.login_id = cursor.getString(8);
			userCredentials.user_followers = cursor.getString(9);
			userCredentials.user_following = cursor.getString(10);
			userCredentials.user_reviews = cursor.getString(11);
			userCredentials.user_beenhere = cursor.getString(12);
			userCredentials.user_bookmarks = cursor.getString(13);
			userCredentials.user_rating = cursor.getString(14);
			userCredentials.photoURL = cursor.getString(15);
			userCredentials.user_id = cursor.getString(16);
			userCredentials.device_token = cursor.getString(17);
		}
		cursor.close();
		return userCredentials;
	}
	
	/**
	 * Replaces the stored version, so getCategoryVersionCheck reads the newest one.
	 */
	public void setCategoryVersionCheck(String version_number)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from " + CATEGORY_VERSION_CHECK);
		ContentValues values = new ContentValues();
		values.put("version_number", version_number);
		db.insert(CATEGORY_VERSION_CHECK, null, values);
		db.close();
	}
	/**
	 * Returns -1 when there is no row or the stored text is not a whole number: "12" gives 12,
	 * while "1.2" or a null value makes parseInt throw, and the catch leaves -1.
	 */
	public int getCategoryVersionCheck()
	{
		int version = -1;
		SQLiteDatabase db = getWritableDatabase();
		
		String query = "SELECT version_number FROM " + CATEGORY_VERSION_CHECK + ";";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			try {
				version = Integer.parseInt(cursor.getString(0));
			} catch (Exception ex) {
				ex.printStackTrace();
		}
		}
		cursor.close();
		return version;
	}
	/**
	 * Adds one row without checking for an existing one with the same name, so repeated calls
	 * store duplicates.
	 */
	public void setCategories(Categories categories)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", categories.name);
		values.put("url", categories.url);
		db.insert(CATEGORIES, null, values);
		db.close();
	}
	/**
	 * Inserts the items in list order on one open connection and keeps the rows already there;
	 * clearCategories has to run first to replace the list rather than extend it. An empty list
	 * opens and closes the database with no insert.
	 */
	public void setCategories(ArrayList<Categories>categoriesList)
	{
		SQLiteDatabase db = getWritableDatabase();
		for(int i=0;i<categoriesList.size();i++)
		{
			ContentValues values = new ContentValues();
			Categories categories = new Categories();
			categories = categoriesList.get(i);
			values.put("name", categories.name);
			values.put("url", categories.url);
			db.insert(CATEGORIES, null, values);
		}
		db.close();
	}
	/**
	 * Builds one Categories per row in cursor order from columns 0 and 1, but returns null rather
	 * than an empty list when the table has no rows.
	 */
	public ArrayList<Categories> getCategories()
	{
		ArrayList<Categories> categoriesList =null;
		SQLiteDatabase db = getWritableDatabase();
		
		String query = "SELECT * FROM " + CATEGORIES + ";";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.getCount() > 0)
		{
			categoriesList = new ArrayList<Categories>();
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) 
			{
				Categories categories = new Categories();
				categories.name = cursor.getString(0);
				categories.url = cursor.getString(1);
				categoriesList.add(categories);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return categoriesList;
	}
	
	/**
	 * Empties the table, so getCategories returns null until setCategories stores new rows.
	 */
	public void clearCategories()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from " + CATEGORIES);
		db.close();
	}
	/**
	 * Always appends, so the same establishment_id can appear in several rows; getCheckinStatus
	 * returns all of them.
	 */
	public void setCheckinStatus(CheckIn checkIn)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("establishment_id", checkIn.establishment_id);
		values.put("checkin_status", checkIn.establishment_status);
		values.put("establishment_name", checkIn.establishment_name);
		db.insert(CHECK_IN_STATUS, null, values);
		db.close();
	}
	/**
	 * Returns null when the table is empty; otherwise it builds one CheckIn per row, with column 1
	 * read into establishment_status.
	 */
	public ArrayList<CheckIn> getCheckinStatus()
	{
		ArrayList<CheckIn> checkInList =null;
		SQLiteDatabase db = getWritableDatabase();
		String query = "SELECT * FROM " + CHECK_IN_STATUS + ";";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.getCount() > 0)
		{
			checkInList = new ArrayList<CheckIn>();
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) 
			{
				CheckIn checkIn = new CheckIn();
				checkIn.establishment_id = cursor.getString(0);
				checkIn.establishment_status = cursor.getString(1);
				checkIn.establishment_name = cursor.getString(2);
				checkInList.add(checkIn);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return checkInList;
	}
}
