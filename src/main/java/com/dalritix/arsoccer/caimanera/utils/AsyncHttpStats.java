/*
 * Sends one usage event to a stats server as a GET query and stores any update notice it returns.
 * doInBackground takes the action code as its first argument. It fills the parameters table with
 * device, locale, time and action data, plus fields for some actions, and URL-encodes them into
 * the query string. The request goes out through an AndroidHttpClient whose user agent carries the
 * app name and version. On an HTTP 200 JSON reply that has new_version, it sets the update flags
 * in shared preferences; the open action clears both flags first.
 */
package com.dalritix.arsoccer.caimanera.utils;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AsyncHttpStats extends AsyncTask<Integer, Integer, Long>
{
	/**
	 * Action codes, sent as the action parameter and compared against params[0].
	 */
	public static int ACTION_OPEN = 1;
	public static int ACTION_CLOSE = 2;
	public static int ACTION_GAMESTART = 3;
	public static int ACTION_GAMEEND = 4;	
	
	private Hashtable<String,String> parameters;
	private int _action;
	
	/**
	 * Base address; doInBackground appends the query to this field, so each instance builds its
	 * request once.
	 */
	private String url = "http://game-server.example/stats/";
	
	public AsyncHttpStats() 
	{	
		parameters = new Hashtable<String,String>();		
	}
	
	@Override
	protected Long doInBackground(Integer... params)
	{
	    Date d = new Date();
	    Locale pl = ApplicationManager.getContext().getResources().getConfiguration().locale;
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
	    
		parameters.clear();
		parameters.put("uuid", Utilities.getUUID());
		parameters.put("country", pl.getCountry());
		parameters.put("language", pl.getLanguage());
		parameters.put("device", Utilities.getDeviceName());
		// params[0] must be present; the Integer is unboxed in the comparisons below.
		parameters.put("action", String.valueOf(params[0])); 
		parameters.put("date", String.valueOf(d.getTime()));
		
		// On open the update flags are reset before the request, so they come back on only if this
		// reply reports a new version.
		if(params[0] == ACTION_OPEN)
		{
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.putBoolean("new_version", false);
			ed.putBoolean("force_new_version", false);			
			ed.commit();
		}
		else if(params[0] == ACTION_GAMESTART)
		{
			parameters.put("gametype", String.valueOf(ApplicationManager.gameDescriptor.gameType));			
		}
		else if(params[0] == ACTION_GAMEEND)
		{
			parameters.put("game", ApplicationManager.gameDescriptor.toString());
		}
		
		// Kept when the package lookup fails, so the user agent still has a version part.
		String version = "UNKNOWN"; 
		
		PackageInfo pInfo;
		try
		{
			pInfo = ApplicationManager.getContext().getPackageManager().getPackageInfo(ApplicationManager.getContext().getPackageName(), 0);
			version = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		HttpClient client = AndroidHttpClient.newInstance("ARSoccer[" + Utilities.getLocalizedString(R.string.app_name) + "]/" + version);

		String p = "";
		
		// Pairs are joined with & in Hashtable iteration order, which is unspecified; only the
		// values are encoded, so a value of a b becomes a+b.
		Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
	    while (it.hasNext()) 
	    {
	        if(p.length() > 0)
	        	p += "&";
	        
	        Map.Entry<String,String> pairs = it.next();
	        
	        try
	        {
				p += pairs.getKey() + "=" + URLEncoder.encode(pairs.getValue(), "utf-8");
			}
	        catch (UnsupportedEncodingException e)
	        {
				e.printStackTrace();
			}
	    }		
		
	    url += "?"+p;
		
		HttpGet getRequest = new HttpGet(url);

		try
		{
			HttpResponse response = client.execute(getRequest);

			final int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					String strResponse = EntityUtils.toString(entity);
					JSONObject jsonObj = new JSONObject(strResponse);
					if(jsonObj.has("new_version"))
					{
						// force_new_version counts as true whenever the key exists, whatever its
						// value.
						boolean force = jsonObj.has("force_new_version");
						
						SharedPreferences.Editor ed = sharedPref.edit();
						ed.putBoolean("new_version", true);
						ed.putBoolean("force_new_version", force);			
						ed.commit();
					}
				}
			}

		} catch (Exception e)
		{

		} finally
		{
			// The client is closed on every path, including after a swallowed exception.
			if (client instanceof AndroidHttpClient)
			{
				((AndroidHttpClient) client).close();
			}
		}
		
		// The result is always null, so callers get no outcome from this task.
		return null;
	}
}
