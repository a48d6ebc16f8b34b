/*
 * Holds a player's profile (name, hair and body ids, points and avatar bitmap) and persists the
 * local player's copy. The name, ids, points and the avatarUpdated flag live in the default
 * SharedPreferences, while the avatar is stored as a PNG file named arsoccer_avatar in the app's
 * files directory. The Context constructor loads both. set, addPoints and setAvatar write changes
 * back with synchronous commits, and setAvatar passes a newly saved avatar to
 * uploadAvatarToServer, which starts a background upload only while customAvatar is true and
 * avatarUpdated is false.
 */
package com.dalritix.arsoccer.caimanera.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.utils.AsyncAvatarUpdate;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PlayerDescriptor
{
	public 	String playerName;
	public  String playerNode;
	public 	boolean customAvatar;
	public 	boolean avatarUpdated;
	public 	int bodyId;
	public 	int hairId;
	public  int points;
	public Bitmap playerAvatar;
		
	/**
	 * Loads saved values, with defaults of the default_player_name string, 1 for hair and body,
	 * and 1000 points. The avatar is loaded before uploadAvatarToServer because loading is what
	 * sets customAvatar.
	 */
	public PlayerDescriptor(Context context)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		playerName = sharedPref.getString("userName", 
				context.getResources().getString(R.string.default_player_name));
		
		hairId = sharedPref.getInt("hairId", 1);
		bodyId = sharedPref.getInt("bodyId", 1);
		points = sharedPref.getInt("points", 1000);
		avatarUpdated = sharedPref.getBoolean("avatarUpdated",false);
		playerAvatar = getAvatarFromDisk();
		uploadAvatarToServer();
	}

	public PlayerDescriptor(String playerName)
	{
		this(playerName,null);
	}
	
	/**
	 * With a null avatar, as from the one-argument constructor, saveAvatar deletes the stored
	 * avatar file and the flags keep their defaults.
	 */
	public PlayerDescriptor(String playerName, Bitmap avatar)
	{
		this.playerName = playerName;
		setAvatar(avatar);
	}
	
	public void set(String playerName, int headId, int bodyId)
	{
		set(playerName, headId, bodyId, null);
	}
	
	/**
	 * headId is stored under the hairId key. A null avatar leaves the current avatar and its file
	 * untouched.
	 */
	public void set(String playerName, int headId, int bodyId, Bitmap avatar)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
		
		this.playerName = playerName;
		hairId = headId;
		this.bodyId = bodyId;
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("userName", playerName);
		editor.putInt("hairId", headId);
		editor.putInt("bodyId",bodyId);
		editor.commit();
		
		//update the avatar
		if(avatar!=null)
		{
			setAvatar(avatar);
		}
	}
	
	public void addPoints(int points)
	{
		// Negative amounts, such as a bet, are taken from the points; zero is still written to the
		// preferences.
		SharedPreferences  sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
		// Worked example: 1000 points plus a win of 800 gives 1800, stored under the points key.
		this.points += points;			
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("points", this.points);
		editor.commit();
	}
	
	/**
	 * Sets an avatar for the player. 
	 * @param avatar : A bitmap.
	 * */
	public void setAvatar(Bitmap avatar)
	{
		// Kept in memory even when saving fails; only a successful save resets avatarUpdated, in
		// memory and in the preferences, so that the upload below goes ahead.
		playerAvatar = avatar;
		if(saveAvatar(avatar))
		{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
			
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("avatarUpdated",false);
			editor.commit();
			
			customAvatar = true;
			avatarUpdated = false;
			uploadAvatarToServer();
		}
	}
	     
    /**
     * Any exception falls back to the bundled select_avatar image with customAvatar false; a file
     * that exists is decoded and marks the avatar as custom.
     */
    private Bitmap getAvatarFromDisk()
    {
    	Bitmap retVal;
    	String filename = "arsoccer_avatar";
    	try
		{
			String fileName = ApplicationManager.getContext().getFilesDir()+"/"+filename;
	
			File f = new File(fileName);
			
			//if exists, load it
			if(f.exists())
			{
				customAvatar = true;
				retVal = BitmapFactory.decodeFile(fileName);
			}
			else
			{
				customAvatar = false;
				retVal = BitmapFactory.decodeResource(ApplicationManager.getContext().getResources(), R.drawable.select_avatar);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			retVal = BitmapFactory.decodeResource(ApplicationManager.getContext().getResources(), R.drawable.select_avatar);
			customAvatar = false;
		}	 
		
		return retVal;    
    }
      
         
    /**
     * Returns true only after the PNG bytes are written and the stream closed; a null avatar
     * deletes the file and returns false, and errors are printed and also give false.
     */
    private boolean saveAvatar(Bitmap avatar)
    {
    	final String filename = "arsoccer_avatar";
    	boolean bSaved = false;
    	
    	try
    	{
    		if(avatar==null)
    		{
    			ApplicationManager.getContext().deleteFile(filename);
    		}
    		else
    		{
    			ByteArrayOutputStream stream = new ByteArrayOutputStream();
    			avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
			
    			FileOutputStream outputStream = ApplicationManager.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
    			try
    			{
    				outputStream.write(stream.toByteArray());
    			}
    			finally
    			{
    				// Closed in finally so that a failed write still releases the file.
    				outputStream.close();
    			}
    			bSaved = true;
    		}
    	}
        catch (Exception ex) {
        	ex.printStackTrace();
        }  
        
        return bSaved;
    }
    
    public void uploadAvatarToServer()
    {
    	// Runs only for a custom avatar not yet marked as uploaded; the task is given the avatar
    	// upload URL and three null arguments.
    	if(customAvatar && !avatarUpdated)
        {
        	AsyncAvatarUpdate aau = new AsyncAvatarUpdate(Utilities.URL_POST_AVATAR); 
        	aau.execute(new String[] {null, null, null});
        }
    }
}
