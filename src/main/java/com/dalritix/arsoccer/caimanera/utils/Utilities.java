package com.dalritix.arsoccer.caimanera.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalritix.arsoccer.caimanera.ApplicationManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities {
	public static final String URL_POST_AVATAR="http://game-server.example/avatars/";
    public static Bitmap clipCanvasWithPath(Bitmap scaleBitmapImage, float widthLight, float heightLight, Path path)
    {
        Bitmap bmOverlay = null;
        
        // A null source yields null rather than throwing.
        if( scaleBitmapImage != null)
        {
            int w = scaleBitmapImage.getWidth();
            int h = scaleBitmapImage.getHeight();
            
            bmOverlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // empty bitmap where we recreate path and embed the input bitmap into it         
            Canvas mCanvas = new Canvas(bmOverlay);
            mCanvas.clipPath(path);
            mCanvas.drawBitmap(
            		scaleBitmapImage, 
            		new Rect(0, 0, scaleBitmapImage.getWidth(), scaleBitmapImage.getHeight()), 
            		new Rect(0, 0, w, h), 
            		null);
        }
        return bmOverlay;
    }

    public static Bitmap getEllipseShape(Bitmap scaleBitmapImage, float radiusWidth, float radiusHeight, float widthLight, float heightLight)
    {
        // The source bitmap must be non-null here because its size is read directly.
        int w = scaleBitmapImage.getWidth();
        int h = scaleBitmapImage.getHeight();
        
        int x = (w - (int)widthLight)/2;
        int y = (h - (int)heightLight)/2;
        
        Path path = new Path();
        
        RectF oval = new RectF(x, y, x + widthLight, y + heightLight);
        
        path.addOval(oval, Path.Direction.CCW);
        
        return clipCanvasWithPath(scaleBitmapImage, widthLight, heightLight, path);
    }
    
    public static Bitmap getRoundedShape(Bitmap scaleBitmapImage, float widthLight, float heightLight) {
        Path p = new Path();
        //Add the center circle to the path
        p.addCircle((float)(widthLight-1.0)/2, (float)(heightLight-1.0)/2, (float)Math.min(widthLight, heightLight)/2, Path.Direction.CCW);
        
        return clipCanvasWithPath(scaleBitmapImage, widthLight, heightLight, p);
    }

    /**
     * Method used to cut the bitmap into square shape and center the image cropped
     */
    public static Bitmap cropBitmap(Bitmap srcBmp){
		 Bitmap dstBmp = null;
    	 //Get the dimensions of the bitmap
    	 int bmWidth = srcBmp.getWidth();
    	 int bmHeight= srcBmp.getHeight();
    	 int firstPixel = 0;
    	 int firstHeightPixel = 0;

    	 // Square sides equal the shorter dimension. A 400x300 source starts at x = 200 - 150 = 50
    	 // and yields 300x300. Equal sides take the else branch with offset 0.
    	 if(bmWidth > bmHeight){
    	    //Determine the limit pixels we will use to draw by subtracting the
    	    // height of the image from the width and divide it by 2
    	    firstPixel = bmWidth/2 - bmHeight/2;
    	    firstHeightPixel = 0;
    	    dstBmp = Bitmap.createBitmap(srcBmp, firstPixel, firstHeightPixel, bmHeight, bmHeight);
    	 } else{
    	    firstPixel = 0;
    	    firstHeightPixel = bmHeight/2 - bmWidth/2;
    	    dstBmp = Bitmap.createBitmap(srcBmp, firstPixel, firstHeightPixel, bmWidth, bmWidth);
    	 }
    	 
    	 return dstBmp;
    }

    public static Bitmap cropAndResizeSquareBitmap(Bitmap srcBmp, int sizeBitmap){
    	Bitmap bmTmp = cropBitmap(srcBmp);
    	// The square crop comes first, so scaling to sizeBitmap x sizeBitmap keeps the aspect
    	// ratio.
    	return Bitmap.createScaledBitmap(bmTmp, sizeBitmap, sizeBitmap, true);
    }

	/**
	 * Method that return the value of an imputed size in DP to pixel according to device's specification
	 * @param dp value in DP
	 * @return receive the value in pixel associated to a DP distance
	 */
	public static float convertDpToPixel(float dp){
		// 160 dpi is the baseline density. At 320 dpi, 10 dp becomes 20 px. Before the metrics are
		// set, the value passes through unchanged.
		if(ApplicationManager.metrics != null){
			float px = dp * (ApplicationManager.metrics.densityDpi / 160f);
			return px;
		}
		return dp;
	}
	
	/**
	 * Convert input value in pixel to dpi
	 * @param px value in Pixel
	 * @return the value in dpi associated to a pixel distance
	 */
	public static float convertPixelsToDp(float px){
		if(ApplicationManager.metrics != null){
			float dp = px / (ApplicationManager.metrics.densityDpi / 160f);
			return dp;
		}
		return px;
	}
	
	/**
	 * Method that receive a name of the drawable and return the associated resource GID
	 * @param pDrawableName Name of the drawable
	 * @return the associated resource GID
	 */
	public static int getResourceID(String pDrawableName, String resourceType, String packageName){
		int resourceID = ApplicationManager.getCurrentActivity().getResources().getIdentifier(pDrawableName, resourceType, packageName);
		return (resourceID);
	}
	
	/**
	 * Return the drawable associated to the imputed idLocalized image
	 * @param idLocalized the id of the image to be returned
	 * @return associated drawable with the imputed idLocalized image
	 */
	public static Drawable getDrawable(int idLocalized){
		// Resource id 0 never names a resource, and getIdentifier returns it when a name is not
		// found. Such ids yield null here.
		if(idLocalized == 0){
			return null;
		}else{
			return ApplicationManager.getCurrentActivity().getResources().getDrawable(idLocalized);
		}
	}
	
	/**
	 *  Return the String associated to the imputed idLocalized string
	 * @param idLocalized the id of the string to be returned
	 * @return the String associated to the imputed idLocalized string
	 */
	public static String getLocalizedString(int idLocalized){
		if(idLocalized == 0){
			return null;
		}else{
			return ApplicationManager.getCurrentActivity().getResources().getString(idLocalized);			
		}
	}
	
	/**
	 * Return the UUID of the device, derived from the Android Id
	 * @return upper-case MD5 hex string of the Android Id
	 */
	public static String getUUID(){
		String androidId = Settings.Secure.getString(ApplicationManager.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// The Android Id is hashed, so the result is always 32 upper-case hex characters unless
		// md5 returns empty.
		androidId = md5(androidId).toUpperCase();
		return androidId;
	}
	
	public static void alert(final String title, final String content){
		// The dialog is built and shown on the UI thread, so alert can be called from background
		// threads.
		ApplicationManager.getCurrentActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getCurrentActivity());
				builder.setTitle(title)
					.setMessage(content)
					.setCancelable(false)
					.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {      

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * Method for converting DP size to Device Pixel size
	 */
	public static int dipsToPixels(int dps) {
		final float scale = ApplicationManager.getContext().getResources().getDisplayMetrics().density;
		// The extra 0.5 rounds to the nearest pixel. At density 1.5, 3 dp gives 4.5 + 0.5, which
		// is 5 px.
		int pixels = (int) (dps * scale + 0.5f);
		return pixels;
	}

	public static String formatSeconds(long millis)    
    {
		// Minutes are not wrapped at 60. For example, 125000 ms gives "2:05" and 3700000 ms gives
		// "61:40".
		long minutes = (millis / (1000*60));
		long seconds = (millis / 1000) % 60;
		@SuppressLint("DefaultLocale") String result = String.format("%d:%02d", minutes, seconds);
		return result;
    }

    public static int PxToDp(int px)
	{
	    DisplayMetrics displayMetrics = ApplicationManager.getContext().getResources().getDisplayMetrics();
	    // This scales by the physical horizontal dpi, not densityDpi, so results can differ from
	    // convertPixelsToDp.
	    int dp = Math.round(px  / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return dp;
	}
	
	
	public static int DpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = ApplicationManager.getContext().getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}

	public final static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns the signed byte into 0..255, so a byte such as -1
				// becomes "ff" and not a sign-extended "ffffffff".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single-digit values to two characters, so the 16 digest bytes always give
				// 32 hex characters.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			Log.d("ARSoccerWC", e.getLocalizedMessage());
		}
		// Reached only when the MD5 algorithm is unavailable; callers then get an empty string.
		return "";
	}

	/**
	 * Set the bitmap of the imputed image view with a fade effect
	 * @param imageView the image view with a fade out event
	 * @param bitmap the bitmap to be set
	 */
	public static void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap){
		Resources res = imageView.getResources();
		BitmapDrawable bitmapDrawable = new BitmapDrawable(res, bitmap);
		setImageDrawableWithFade(imageView , bitmapDrawable);
	}
	
	/**
	 * Set the bitmap as background of the imputed view group with a fade effect
	 * @param viewGroup the view group with a fade out event
	 * @param bitmap the bitmap to be set
	 */
	public static void setImageBitmapWithFade(ViewGroup viewGroup, Bitmap bitmap){
		Resources res = viewGroup.getResources();
		BitmapDrawable bitmapDrawable = new BitmapDrawable(res, bitmap);
		setImageDrawableWithFade(viewGroup, bitmapDrawable);
	}

	/**
	 * Set the imputed drawable into the image view with a fade out effect
	 * @param imageView image view that use the fade out listener
	 * @param drawable the drawable that will be used by the image view
	 */
	public static void setImageDrawableWithFade(final ImageView imageView, Drawable drawable){
		// Unlike the ViewGroup overload, this runs on the calling thread, so callers must already
		// be on the UI thread.
		Drawable currentDrawable = imageView.getDrawable();
		// Apply the transition.
		if(currentDrawable != null){
		    Drawable[] arrayDrawable = new Drawable[2];
		    arrayDrawable[0] = currentDrawable;
		    arrayDrawable[1] = drawable;
		    TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
		    // Cross-fading fades the old layer out while the new one fades in, over 250 ms.
		    transitionDrawable.setCrossFadeEnabled(true);
		    imageView.setImageDrawable(transitionDrawable);
		    transitionDrawable.startTransition(250);			
		}else{
			// Apply only
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * Set the imputed drawable as background of the view group with a fade out effect
	 * @param layoutView view group whose background is replaced
	 * @param drawable the drawable that will be used as background
	 */
	public static void setImageDrawableWithFade(final ViewGroup layoutView, final Drawable drawable){
		int sdk = android.os.Build.VERSION.SDK_INT;

		Drawable currentDrawable = layoutView.getBackground();
		// Apply the transition.
		if(currentDrawable != null){
		    Drawable[] arrayDrawable = new Drawable[2];
		    arrayDrawable[0] = currentDrawable;
		    arrayDrawable[1] = drawable;
		    final TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
		    transitionDrawable.setCrossFadeEnabled(true);

			// The background is set on the UI thread, so this method can be called from any
			// thread.
			ApplicationManager.getCurrentActivity().runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
						// setBackground exists only from API 16, so older versions use
						// setBackgroundDrawable.
						if(sdk < 16){
							layoutView.setBackgroundDrawable(transitionDrawable);		    
						}else{
							layoutView.setBackground(transitionDrawable);		    
						}
					transitionDrawable.startTransition(250);
				}
			});
		}else{
			// Apply only
			ApplicationManager.getCurrentActivity().runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
						if(sdk < 16){
							layoutView.setBackgroundDrawable(drawable);		    
						}else{
							layoutView.setBackground(drawable);		    
						}
				}
			});

		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static Point getScreenSize(){
		Display display = ApplicationManager.getCurrentActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		try {
			// Fall back to the deprecated width/height getters when getSize is unavailable
			display.getClass().getMethod("getSize", Point.class);
			display.getSize(size);
		} catch (Exception e) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
	    
		return size;
	}
	
	public static String getDeviceName() {
				  String manufacturer = Build.MANUFACTURER;
				  String model = Build.MODEL;
				  String brand = Build.BRAND;
				  // Skips repeating the manufacturer when the model name already begins with it.
				  if (model.startsWith(manufacturer)) {
				    return model+"-"+brand;
				  } else {
				    return manufacturer + " " + model+"-"+brand;
				  }
	}
}
