/*
 * Turns a camera image into a 256 by 256 round avatar in the background and hands it to a
 * listener. doInBackground crops the first bitmap to a square, scales it to MASK_SIZE and then
 * applies the rounded shape. onPostExecute passes the result to the listener on the UI thread, if
 * a listener was given.
 */
package com.dalritix.arsoccer.caimanera.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class AvatarSetFaceFromCammeraResult extends AsyncTask<Bitmap, Void, Bitmap>
{   
    public interface AvatarProcessingListener
    {
    	public void onAvatarProcessed(Bitmap bitmap);
    }
    
    private AvatarProcessingListener _listener;    
    /**
     * Holds the intermediate square bitmap from the last run.
     */
    private Bitmap data = null;
    private int MASK_SIZE = 256;
    
    public AvatarSetFaceFromCammeraResult(AvatarProcessingListener imageListener)
    {   
    	_listener = imageListener; 
    }    

    @Override
    protected Bitmap doInBackground(Bitmap... params)
    {   	        
        data = Utilities.cropAndResizeSquareBitmap(params[0], MASK_SIZE);
        
        Bitmap result = Utilities.getRoundedShape(data, MASK_SIZE, MASK_SIZE);
    	
    	return result; 
    }            
    
    @Override
    protected void onPostExecute(Bitmap bitmap)
    {   
    	if(_listener != null)
    		_listener.onAvatarProcessed(bitmap);
    }
}
