/*
 * Fills a list with the players of one team, picked by listType, from
 * ApplicationManager.gameDescriptor. Each row shows a name and score taken from the player's
 * custom properties. The local player gets the stored avatar and a ring, while other players get a
 * downloaded avatar. Row layouts alternate by position parity, rows slide in from their team's
 * side, and padding grows with position.
 */
package com.dalritix.arsoccer.caimanera.fragments;

import android.app.Activity;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.utils.ImageDownloader;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import de.exitgames.api.loadbalancing.Player;

public class PlayerRowAdapter extends BaseAdapter {
	private Activity m_activity;
    private static final String   IMAGE_CACHE_DIR          = "images";

    public  static final String LIST_HOME    = "TEAM_LOCAL";
    public  static final String LIST_VISITOR = "TEAM_VISITING";    
	/**
	 * Must hold one of the two constants itself, since getView compares it by reference.
	 */
	public  String listType   = LIST_HOME;
	   
    private final ImageDownloader imageDownloader;
    private final int paddingStep;
    private Animation rightInFull;
    private Animation leftInFull;
    
    int avatarSize;

    public PlayerRowAdapter(Activity a)
    {
    	// One twenty-fourth of the screen width. For a 1080-pixel-wide screen the step is 45, so
    	// row 3 is indented 135 pixels.
    	paddingStep = Utilities.getScreenSize().x/24;
    	m_activity = a;
        imageDownloader = new ImageDownloader();
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;
    	
    	Bitmap b = BitmapFactory.decodeResource(a.getResources(),R.drawable.no_avatar_profile,options);
    	// The placeholder avatar's width becomes the size requested for downloaded avatars.
    	this.avatarSize = b.getWidth();

    	leftInFull = AnimationUtils.loadAnimation(ApplicationManager.getContext(), R.anim.playerslist_push_leftin_full);
    	rightInFull = AnimationUtils.loadAnimation(ApplicationManager.getContext(), R.anim.playerslist_push_rightin_full);
    }

    public int getCount(){
    	int result = 0;
    	
    	try {
        	// Any exception, such as a missing descriptor or team, yields an empty list instead of
        	// a crash.
        	result = ApplicationManager.gameDescriptor.getPlayersForTeam(listType).size();
        	} catch (Exception e) { result = 0; }
    	
    	return result;
    }

    public Object getItem(int position){
        // Unlike getCount, this and getItemId let exceptions from the descriptor propagate.
        return ApplicationManager.gameDescriptor.getPlayersForTeam(listType).get(position);
    }

    public long getItemId(int position){
    	return ApplicationManager.gameDescriptor.getPlayersForTeam(listType).get(position).getID();
    }

    /**
     * Even and odd rows have different layouts, so the list recycles a row only for a position of
     * the same parity.
     */
    @Override
    public int getViewTypeCount(){
    	return 2;
    }

    @Override
    public int getItemViewType(int position){
    	return position % 2;
    }

    public View getView(int position, View convertView, ViewGroup parent){
    	View v = convertView;
    	
        // Inflates only when nothing is recycled; a recycled view has the same parity type, so its
        // left or right layout already fits.
        if (v == null) {
            LayoutInflater i = (LayoutInflater)m_activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            int resID = -1;
            
        	if (listType == PlayerRowAdapter.LIST_HOME) {
        		// Odd positions get the right-hand layout and even positions the left.
        		resID = (position % 2 == 1) ? R.layout.setup_row_home_right_layout : R.layout.setup_row_home_left_layout;
        	}
        	else { 
        		resID = (position % 2 == 1) ? R.layout.setup_row_visitor_right_layout : R.layout.setup_row_visitor_left_layout;        		
        	}

        	// Inflate the view from the selected layout
        	v = i.inflate(resID, null);
        }
 
        TextView textView = (TextView)v.findViewById(R.id.txtUserName);
        TextView scoreView = (TextView)v.findViewById(R.id.scoreTextView);

        Player p = (Player)this.getItem(position);

        // Header Strings
        String playerName = p.getName();
        // The ssid property is the id sent with the avatar request.
        String playerId = (String)p.m_customProperties.get("ssid");
        
        // A missing Player name falls back to the playerName custom property, and a missing score
        // shows as "0".
        if ( playerName == null )
        	playerName = (String)p.m_customProperties.get("playerName");
        
        String playerScore = (String)p.m_customProperties.get("playerScore");
        if (playerScore == null)
        	playerScore = "0";

        // Text sizing
        if (playerName!=null && playerName.length() > 12 ){
        	// A name longer than 12 characters becomes its first 9 plus "...", so a 14-character
        	// name ends up exactly 12 long.
        	playerName = playerName.substring(0,9) + "..."; // ELLIPSIS
        }

        boolean isLocal = p.m_isLocal;
        
        // Set text
        textView.setText(playerName);
        scoreView.setText(playerScore);
        
        if (!isLocal){
	        // A recycled row may still hold the local player's ring.
	        ((ImageView)v.findViewById(R.id.imgUserRingAvatar)).setImageDrawable(null);

	        // Avatar download
        	
	        imageDownloader.download(
	        		"http://avatars.example/avatars/?cmd=GET&s=" + this.avatarSize + "&id=" + playerId, 
	        		(ImageView)v.findViewById(R.id.imgUserAvatar));
        }
        else
        {
			final ImageView imgr = (ImageView)v.findViewById(R.id.imgUserAvatar);
			
			// The local player's avatar is the bitmap held by playerDescriptor, so no download is
			// made.
			imgr.setImageBitmap(ApplicationManager.playerDescriptor.playerAvatar);

			ImageView theRing = (ImageView) v.findViewById(R.id.imgUserRingAvatar);
			
        	// The ring is decoded again each time a local player's row is bound.
        	Bitmap bm = BitmapFactory.decodeResource(ApplicationManager.getContext().getResources(), R.drawable.select_avatar_ring_local);
        	theRing.setImageBitmap(bm);
        }

        // Animations
        v.clearAnimation();
        // For example, position 2 with a step of 45 gives 90 pixels, applied on the right for home
        // rows and on the left for visitor rows.
        int basePadding = (position * paddingStep);
        if (listType == PlayerRowAdapter.LIST_HOME) {
	    	v.startAnimation(this.leftInFull);
	    	v.setPadding(0, 0, basePadding, 0);
        }
        else {
	    	v.startAnimation(this.rightInFull);
	    	v.setPadding(basePadding, 0, 0, 0);
        }
        
        return v;
    }

}
