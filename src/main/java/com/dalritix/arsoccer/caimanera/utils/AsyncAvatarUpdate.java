/*
 * Uploads the player's avatar to a server in the background and records success in shared
 * preferences. doInBackground encodes the avatar bitmap from ApplicationManager as PNG. It posts
 * the bytes as multipart form data together with the device UUID and player name, and returns the
 * response body, or null on any error. onPostExecute sets the avatarUpdated flag only for a
 * non-null response.
 */
package com.dalritix.arsoccer.caimanera.utils;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dalritix.arsoccer.caimanera.ApplicationManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncAvatarUpdate extends AsyncTask<String, String, String>
{
	private String postURL;

	public AsyncAvatarUpdate(String url)
	{
		postURL = url;
	}
	
	@Override
	protected String doInBackground(String... params)
	{
		// avatar to upload
		Bitmap refAvatar = ApplicationManager.playerDescriptor.playerAvatar;

		String strResponse = null;

		try
		{
			 ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 // PNG is lossless, so the quality argument of 100 does not change the output.
			 refAvatar.compress(Bitmap.CompressFormat.PNG, 100, bos); 

			 byte[] data = bos.toByteArray();

			// sending server
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(postURL);
			
		    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		    // The multipart boundary and the uuid field both take the UUID from Utilities.
		    builder.setBoundary( Utilities.getUUID());
		    builder.setCharset( Charset.defaultCharset());		    
		    
		    // The PNG bytes go in the part named avatar; cmd, uuid and uname follow as text parts.
		    builder.addBinaryBody("avatar", data);		  
		    
		    builder.addTextBody("cmd","PUT");		    
		    builder.addTextBody("uuid",  Utilities.getUUID());
		    builder.addTextBody("uname", ApplicationManager.playerDescriptor.playerName);
		    
		    HttpEntity entity = builder.build();
		    
		    postRequest.setEntity(entity);
			
			HttpResponse response = httpClient.execute(postRequest);
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(),
							"UTF-8"));
			// Lines are joined without separators, so a two-line body comes back as one string.
			StringBuilder s = new StringBuilder();
			while (true)
			{
				String line = reader.readLine();

				if (line == null)
				{
					break;
				}
				else
				{
					s = s.append(line);
				}
			}

			reader.close();
			httpClient.getConnectionManager().shutdown();

			strResponse = String.valueOf(s);

		} catch (Exception e)
		{
			// Any failure, including a null avatar bitmap, lands here and leaves strResponse null.
			e.printStackTrace();
		}

		return strResponse;
	}	
	
	@Override
	protected void onPostExecute(String result)
	{
		// A failed upload gives no response and stays unmarked, so the next start sends it again.
		if (result == null)
			return;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        // onPostExecute runs on the UI thread, and commit writes the flag synchronously.
        editor.putBoolean("avatarUpdated", true);

        editor.commit();
	}
}
