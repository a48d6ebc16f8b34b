package com.dalritix.arsoccer.caimanera.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Singleton wrapper around a prebuilt SQLite file that is copied from the app assets.
 * getInstance() returns null until initialize() has run.
 */
public class DBEngine extends SQLiteOpenHelper
{
	    
	private static DBEngine _instance;

	private static String DB_PATH = "/data/data/com.dalritix.arsoccer/databases/"; 
	private static String DB_NAME = "arsoccer.sqlite";
 
	private SQLiteDatabase database; 
	private Context m_context;
	
	/**
	 * Copies the bundled database to DB_PATH + DB_NAME if no openable file is there yet, then
	 * opens it read-write. A failed copy surfaces as an Error, not an IOException.
	 */
	public static void initialize(Context context)
	{
		String database = context.getAssets()+DB_NAME;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		_instance = new DBEngine(context, database);
		
		try
		{
			_instance.createDatabase();
		}
		catch (IOException e)
		{
			throw new Error("Unable to create database");
		}

		try
		{
			_instance.openDataBase();
		}
		catch (SQLException sqle)
		{
			throw sqle;
		}
	}

    public static DBEngine getInstance()
    {
    	return _instance;
    }
	
	/** 
	 * Constructor 
	 * Takes and keeps a reference of the passed context in order to access to the application assets and resources. 
	 * @param context 
	 */
	public DBEngine(Context context, String databasePath) 
	{
		// The helper is at version 3, but onCreate and onUpgrade only log, so the whole schema
		// comes from the copied asset file.
		super(context, databasePath, null, 3);
		this.m_context = context;
	}	
 
	/**
	 * The copy happens only when checkDataBase() finds nothing to open. An existing file is never
	 * replaced, so a changed asset reaches only installs without a database.
	 */
	public void createDatabase() throws IOException
	{
		boolean dbExist = checkDataBase();

		if(dbExist)
			;//do nothing - database already exist
		else
		{
			//By calling getReadableDatabase(), an empty database will be created into the default system 
			//path of your application
			//so we are going to retrieve that path and overwrite the file 
			this.getReadableDatabase();
			try 
			{
				copyDataBase();
			} 
			catch (IOException e) 
			{
				throw new Error("Error copying database");
			}
		}
    }
 
    /**
     * Check if the database already exists to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase()
    {
    	SQLiteDatabase checkDB = null;

    	try
    	{
    		// Any SQLiteException, including one from an unreadable file, counts as "doesn't
    		// exist" and leads to a copy over that path.
    		checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
    	}
    	catch(SQLiteException e)
    	{ 
    		//database doesn't exist yet.		
    	}

    	if(checkDB != null)
    		checkDB.close();

    	return checkDB == null ? false : true;
    }
    
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring ByteStream.
     * */
    private void copyDataBase() throws IOException
    {
    	//Open your local db as the input stream
    	InputStream myInput = m_context.getAssets().open("database/"+DB_NAME);
 
    	// Path to the just created empty db
    	String outFileName = DB_PATH + DB_NAME;
 
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// read() returns -1 at end of stream, which ends the loop.
    	while ((length = myInput.read(buffer))>0)
    	{
    		myOutput.write(buffer, 0, length);
    	}
 
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }
 
    public void openDataBase() throws SQLException
    {
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
    	// This handle is separate from the ones SQLiteOpenHelper manages. All queries below use
    	// it.
    	database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }
 
    /**
     * Closes the handle from openDataBase() as well as any handle the helper itself opened.
     */
    @Override
	public synchronized void close() 
    {
    	    if(database != null)
    		    database.close();
    	    super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
	    Log.d("DBENGINE", "On Create required!");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	    Log.d("DBENGINE", "On Update Rquired!!");
	}
 
    /**
     * This method sets the given datbase instance as the datbase instance of this datbase engine.
     * @param database the datbase instance we are setting
     */
    public void setDatabase(SQLiteDatabase database)
    {
		this.database = database;
	}
    
    /**
     * This method returns the datbase instance referenced by this datbase engine.
     * @return the datbase instance referenced by this datbase engine.
     */
	public SQLiteDatabase getDatabase() 
	{
		return database;
	}

	public final String language = "en";
	
	public void ageVerified()
	{
		ContentValues values = new ContentValues();
		values.put("birthdate", "1970-12-14"); // XXX Hard-coded string
		// Every call inserts another row. isAgeVerified() only counts rows, so the stored value is
		// never read back.
		database.insert("AGE_VERIFIED", null, values);
	}

	public boolean isAgeVerified()
	{
		boolean available = false;

		// True when AGE_VERIFIED holds at least one row, whatever its birthdate.
		Cursor cursor = database.query("AGE_VERIFIED", new String[] {"birthdate"}, null, null, null, null, null);
		
		if(cursor.getCount() > 0)
		{
			available = true;
		}
		
		cursor.close();
		return available;
	}
	
	/**
	 * Cache of user_profile rows. Callers get this same Vector, so it changes under them when a
	 * write refreshes it.
	 */
	private final Vector<DBItemPlayer> m_players = new Vector<DBItemPlayer>();
	
	public Vector<DBItemPlayer> getStoredPlayers()
	{
		return getStoredPlayers(false);
	}
	
	public Vector<DBItemPlayer> getStoredPlayers(boolean forceRenew) 
	{
		// An empty table is queried again on every call, because size 0 always triggers a reload.
		if (forceRenew == true || m_players.size() == 0)
		{
			m_players.removeAllElements();
			// Column order must match the indexes read by DBItemPlayer's constructor. Rows are
			// sorted by userName.
			Cursor cursor = database.query(DBItemPlayer.TABLE_NAME, DBItemPlayer.COLUMNS, null, null, null, null, "userName");

			// On an empty cursor, moveToFirst() leaves it after the last row, so the loop body
			// never runs.
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				DBItemPlayer player = new DBItemPlayer(cursor);
				m_players.add(player);

				cursor.moveToNext();
			}

			cursor.close();
		}

		return m_players;
	}

	private final Vector<DBTournamentTeam> m_tournamentTeams = new Vector<DBTournamentTeam>();
	
	public Vector<DBTournamentTeam> getStoredTournamentTeams()
	{
		return getStoredTournamentTeams(false);
	}
	
	public Vector<DBTournamentTeam> getStoredTournamentTeams(boolean forceRenew)
	{
		if (forceRenew == true || m_tournamentTeams.size() == 0)
		{
			m_tournamentTeams.removeAllElements();
			
			
			Cursor cursor = database.query(
					DBTournamentTeam.TABLE_NAME, 
					DBTournamentTeam.COLUMNS, 
					null,
					null,
					null, 
					null, 
					"teamName");

			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				DBTournamentTeam teams = new DBTournamentTeam(cursor);
				m_tournamentTeams.add(teams);
	
				cursor.moveToNext();
			}

			cursor.close();
		}

		return m_tournamentTeams;
	}

	public boolean addNewTeam(String teamId, String teamName, String userPhone)
	{
		boolean result = false;
		
		ContentValues cv = new ContentValues();
		
		// A null phone is stored as a fixed placeholder number instead.
		if (userPhone == null)
			userPhone = "99999999";

		cv.put(DBTournamentTeam.COLUMNS[0], teamId);
		cv.put(DBTournamentTeam.COLUMNS[1], teamName);
		cv.put(DBTournamentTeam.COLUMNS[2], userPhone);
		
		long id = database.insert(DBTournamentTeam.TABLE_NAME, null, cv);
		
		// insert() returns -1 on failure, otherwise the new row ID.
		if (id > 0)
		{
			result = true;
		}
		
		// The cache is reloaded even when the insert failed.
		getStoredTournamentTeams(true);
		return result;
	}
	
	public boolean addNewPlayer(String strPlayerName, Bitmap bitmap)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 60 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 60, stream);
		byte[] imageInByte = stream.toByteArray();

		return addNewPlayer(strPlayerName, imageInByte);
	}

	public boolean addNewPlayer(String strPlayerName, byte[] imageInByte) 
	{
		// Deletes every stored player first, so at most one profile row remains after this insert.
		database.delete(DBItemPlayer.TABLE_NAME, null, null);
		
		ContentValues cv = new ContentValues();
		cv.put("userAvatar", imageInByte);
		cv.put("userName", strPlayerName);
		
		long id = database.insert(DBItemPlayer.TABLE_NAME, null, cv);
		
		getStoredPlayers(true);
		return id > 0;
	}
	
	public void deletePlayer(DBItemPlayer playerDescriptor)
	{
		// Matches the row whose _id equals the playerId read from the cursor.
		database.delete(DBItemPlayer.TABLE_NAME, "_id=" + playerDescriptor.playerId, null);
		getStoredPlayers(true);
	}
	
	/**
	 * True unless "hide" is set to true in the private "ARWorldSoccer" preferences. A missing key
	 * means the instructions are shown.
	 */
	public boolean mustShowInstructions(Activity activity)
	{
		SharedPreferences settings = activity.getSharedPreferences("ARWorldSoccer" , 0 );
		boolean hideInstructions = settings.getBoolean("hide", false);
		
		if (hideInstructions)
			return false;
		
		return true;
	}
}
