/*
 * Holds one row of the user_profile table as an id, a name, the raw avatar bytes and a decoded
 * avatar bitmap, plus an in-memory score that is never written back to the database.
 */
package com.dalritix.arsoccer.caimanera.database;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DBItemPlayer 
{
	public static final String TABLE_NAME = "user_profile";
	
	public static final String[] COLUMNS = new String[] {
		"_id",
		"userName",
		"userAvatar"
	};

	public int playerId;
	public String playerName;
	public byte[] playerAvatarData;
	public Bitmap playerImage;
	
	private int score;
	
	/**
	 * Reads columns by position, so the cursor must sit on a row whose projection follows COLUMNS
	 * order: id, then name, then avatar.
	 */
	public DBItemPlayer(Cursor dbCursor)
	{
		this.playerId = dbCursor.getInt(0); 
		this.playerName = dbCursor.getString(1);
		this.playerAvatarData = dbCursor.getBlob(2);

		this.initializeBitmap();
		this.score = 0;
	}
	
	private void initializeBitmap() 
	{
		Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		
		BitmapFactory.Options options_playerImage = new BitmapFactory.Options();
		options_playerImage.inPreferredConfig = bitmapConfig;

		// Decode the stored blob into a Bitmap
		if (playerAvatarData != null)
		{
			// decodeByteArray gives null for bytes it can't decode, and a null blob also leaves
			// playerImage null, so callers must allow for a missing image.
			playerImage = BitmapFactory.decodeByteArray(playerAvatarData, 0, playerAvatarData.length, options_playerImage);
		}
	}
	
	public void addScore(int punctuation)
	{
		score += punctuation;
	}
	
	public int getScore()
	{
		return score;
	}
	
	public void resetScore()
	{
		score = 0;
	}
}
