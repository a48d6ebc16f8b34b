/*
 * Shows the end-of-game screen with the player's avatar, a scaling trophy, two spinning images and
 * a coin total that counts up from the points held before this game to the current total. A Timer
 * fires every 250 ms on a background thread, adds coinsDelta, and posts the text update and a cash
 * sound to the UI thread until the total is reached. The close button reports to the hosting
 * activity through GameResultListener. The share path writes the splash logo to a cache file and
 * opens a chooser limited to matching share targets; its button is hidden in onCreateView.
 */
package com.dalritix.arsoccer.caimanera.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.game.GameDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FragmentGameResult extends Fragment
{
	/**
	 * Set only when the host activity implements GameResultListener; otherwise the close button
	 * does nothing.
	 */
	private GameResultListener m_listener;

	private View _view;
	ImageView betSpinImageView;
	ImageView betSpinFairyDust;
	
	int actualCoins; 
	int maxCoins;
	int coinsDelta;
	
	/**
	 * Drives the coin counter; updateCoinsCounter cancels it once maxCoins is reached.
	 */
	Timer t;
	
	public interface GameResultListener
	{
		void onGameResultClose();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		// The spin animations run only while the fragment is resumed and are cleared in onPause;
		// the views are looked up in onCreateView, which runs before onResume.
		betSpinImageView.startAnimation(AnimationUtils.loadAnimation(ApplicationManager.getContext(),  R.anim.rotate_indefinitely_ccw));
		betSpinFairyDust.startAnimation(AnimationUtils.loadAnimation(ApplicationManager.getContext(),  R.anim.rotate_indefinitely_cw_fast));
	}

	@Override
	public void onPause() 
	{
		super.onPause();

		betSpinImageView.clearAnimation();
		betSpinFairyDust.clearAnimation();
	}

	private Vector<ImageView> coins = new Vector<ImageView>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_game_result, null);
		_view = view;

		Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
		Button shareBtn = (Button) view.findViewById(R.id.shareBtn);

		shareBtn.setVisibility(View.GONE);
		
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_listener != null)
				{
					m_listener.onGameResultClose();
				}
			}
		});

		shareBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onShareIntent();				
			}
		});
		
		betSpinImageView = (ImageView) view.findViewById(R.id.betSpinImageView);
		betSpinFairyDust  = (ImageView) view.findViewById(R.id.betFairyDustImageView);
		
		ImageView avatarImage = (ImageView) view.findViewById(R.id.avatarImageView);
		avatarImage.setImageBitmap(ApplicationManager.playerDescriptor.playerAvatar);
		
		ImageView trophyView = (ImageView) view.findViewById(R.id.trophyImageView);
	
		GameDescriptor gameSettings = ApplicationManager.gameDescriptor;
		
		maxCoins = ApplicationManager.playerDescriptor.points;
		// Counting starts from the total before this game's winnings. Example: points 100 and
		// wonPoints 60 give a start of 40 and a step of 60/12 = 5, so twelve ticks of 250 ms reach
		// 100 in about 3 s; with wonPoints 5 the step is 1 and five ticks are needed.
		actualCoins = maxCoins - gameSettings.wonPoints;
		// Step of at least one coin so the counter always reaches maxCoins
		coinsDelta = Math.max(1, (maxCoins - actualCoins)/12);
		
		TextView textView = (TextView)view.findViewById(R.id.totalCoins);
		textView.setText(String.valueOf(actualCoins));
		
		trophyView.startAnimation(AnimationUtils.loadAnimation(ApplicationManager.getContext(), R.anim.scale_in_slow));
		
		t = new Timer();
		// The first tick comes 250 ms after the view is created and then repeats every 250 ms on
		// the timer's own thread, not the UI thread.
		t.schedule(new TimerTask()
		{
			public void run()
			{
				updateCoinsCounter();
			}
		}, 250, 250);
		
		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		if (activity instanceof GameResultListener)
		{
			m_listener = (GameResultListener) activity;
		}
	}

	private void updateCoinsCounter()
	{
		// With wonPoints 0 the start already equals maxCoins, so the first tick goes one over, is
		// clamped back and cancels the timer.
		actualCoins += coinsDelta;
		if (actualCoins >= maxCoins)
		{
			actualCoins = maxCoins;
			t.cancel();
		}
		
		// The TextView may only be touched on the UI thread, so the text and the cash sound are
		// posted there; the sound plays on every tick, including the final clamped one.
		ApplicationManager.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				((TextView)_view.findViewById(R.id.totalCoins)).setText(String.valueOf(actualCoins));
				ApplicationManager.playEffect(R.raw.cash);
			}
		});
	}

	
	/** Logo Storage **************************************************************************************** */
	private File getLogoFilePath()
	{
			// Stays null if the temp file can't be created; if a later step fails, the path of the
			// file written so far is still returned.
			File logoFilePath = null;
	
			try
			{
				File cacheDir = ApplicationManager.getContext().getCacheDir();
				logoFilePath = File.createTempFile("logo", "png", cacheDir);

				Bitmap bitmap = BitmapFactory.decodeResource(ApplicationManager.getCurrentActivity().getResources(), R.drawable.splash_logo);
				FileOutputStream logoFileStream = new FileOutputStream(logoFilePath);
				bitmap.compress(Bitmap.CompressFormat.PNG, 60, logoFileStream);
				logoFileStream.flush();
				logoFileStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			return logoFilePath;
	}
	/** Logo Storage **************************************************************************************** */

	/** Share Support **************************************************************************************** */
	private void onShareIntent()
	{
		
		File filePath = getLogoFilePath();
		// With "com" as the filter, any share target whose package or activity name contains that
		// substring is offered.
		share("com", filePath, "This is a test message");
	}
	
    void share(String nameApp, File fileName , String caption) 
    {
        try 
        {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            
            Uri uri = Uri.fromFile(fileName);
            
            // Only logs the file's size; the intents are built whether or not the file can be
            // read.
            if (fileName.canRead()){ // the file exists
               Log.d("ARSoccerWC", "******** CAN READ **********[" + fileName.length() + "]");
            }
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            // Lists the activities that accept an image/png ACTION_SEND; only these can become
            // share targets.
            List<ResolveInfo> resInfo = ApplicationManager.getCurrentActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) 
            {
                for (ResolveInfo info : resInfo) 
                {
                    Intent targetedShare = new Intent(Intent.ACTION_SEND);
                    targetedShare.setType("image/png");
                    // Only the names are lowercased, not nameApp, so nameApp must be given in
                    // lower case to match.
                    if (info.activityInfo.packageName.toLowerCase().contains(nameApp) || 
                        info.activityInfo.name.toLowerCase().contains(nameApp)) 
                    {
                        targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Sample Photo");
                        targetedShare.putExtra(Intent.EXTRA_TEXT, caption);
                        targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShare);
                    }
                }
                // The first matching intent becomes the chooser's main target and the rest are
                // offered as EXTRA_INITIAL_INTENTS; when nothing matched, remove(0) throws and the
                // catch below logs it.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
                startActivity(chooserIntent);
            }
        } 
        catch (Exception e) 
        {
            Log.v("VM", "Exception while sending image on" + nameApp + " " + e.getMessage());
        }
    }
    
    /**
     * Overload that wraps a path string in a File and delegates to the File version.
     */
    void share(String nameApp, String imagePath, String caption)
    {
    	
    	File file = new File(imagePath);
    	share(nameApp, file, caption);
    }
    /** Share Support **************************************************************************************** */
}
