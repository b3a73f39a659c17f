/*
 * Shows the signed-in member's card screen. onCreate keeps the application object and calls init,
 * which builds the layout, fills the text views from the current user, shows the card image and
 * starts a frame animation. onResume then refreshes the unread-notification badge each time the
 * screen comes back, so the count is current after returning from the notifications screen. init
 * must run before onResume, because the badge view that onResume updates is looked up in init.
 */
package com.galrevia.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrevia.main.base.CLApplication;

public class MyCardActivity extends Activity {
	private CLApplication mApplication;
	
	private Button btnNotifications;
	
	private TextView tvMemberName;
	private TextView tvExpiryDate;
	private TextView tvNotificationCount;
	
	private ImageView cardImage;
	private ImageView cardAnim;
	private TextView tvFullname;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (CLApplication)getApplication();
        init();
    }
    
    public void init() {
        setContentView(R.layout.my_card);

        tvMemberName = (TextView) findViewById(R.id.tvMemberName);
        tvExpiryDate = (TextView) findViewById(R.id.tvExpiryDate);
        
        // The full name view is looked up by name, as not every layout has it
        int tvFullnameResId = getResources().getIdentifier("tvFullName", "id", "au.com.galrevia.alinta");
        // getIdentifier returns 0 when no resource of that name and type exists in the given
        // package, so a layout without the view skips both the lookup and the setText.
        if (tvFullnameResId != 0) {
	        tvFullname = (TextView) findViewById(tvFullnameResId);
	        tvFullname.setText(mApplication.getCurrentUser().name);
        }

        // The expiry view gets the user's expDate, and the member-name view gets the user's
        // cardNumber.
        tvExpiryDate.setText(mApplication.getCurrentUser().expDate);
        tvMemberName.setText(mApplication.getCurrentUser().cardNumber);

        btnNotifications = (Button) this.findViewById(R.id.btnNotifications);
        // Opens NotificationsActivity; when the user comes back, onResume redraws the badge from
        // the user's unread count.
        btnNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyCardActivity.this, NotificationsActivity.class);
				startActivity(i);
			}
        });
        
        // Only looked up here; its text and visibility are set in onResume.
        tvNotificationCount = (TextView) findViewById(R.id.notification_count);
        
        // Load the member card bitmap, if there is one
        cardImage =(ImageView) findViewById(R.id.ivCard);
        // Uses the bitmap held by the application when there is one, otherwise the bundled
        // member_card_2 drawable.
        if (mApplication.getCardBitmap() != null) {
        	cardImage.setImageBitmap(mApplication.getCardBitmap());
        } else {
            cardImage.setImageDrawable(getResources().getDrawable(R.drawable.member_card_2));
        }
        
        // Load Card Animation
        cardAnim = (ImageView) findViewById(R.id.ivCardAnim);
        // The background must be the card_anim resource, because the runnable below casts it to
        // AnimationDrawable.
        cardAnim.setBackgroundResource(R.drawable.card_anim);
        
        // Starting is posted to the view's message queue so that it runs after the view is
        // attached and laid out, since an AnimationDrawable started directly during onCreate may
        // not animate.
        cardAnim.post(new Runnable() {
            public void run() {
            	AnimationDrawable frameAnimation = (AnimationDrawable) cardAnim.getBackground();
            	frameAnimation.start();
            }
        });
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	int notCount = mApplication.getCurrentUser().unreadNotifications;        
        // With 3 unread the badge shows "3" and is visible; with 0 or fewer it is set to GONE, so
        // it takes no space in the layout.
        if (notCount > 0) {
            tvNotificationCount.setText(String.valueOf(notCount));
            tvNotificationCount.setVisibility(View.VISIBLE);
        } else {
            tvNotificationCount.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    protected void adjustCardPosition() {
        Resources res = getResources();
    	
    	RelativeLayout.LayoutParams lpMemberName = (RelativeLayout.LayoutParams)tvMemberName.getLayoutParams();
    	RelativeLayout.LayoutParams lpExpiryDate = (RelativeLayout.LayoutParams)tvExpiryDate.getLayoutParams();
    	RelativeLayout.LayoutParams lpCardAnim = (RelativeLayout.LayoutParams)cardAnim.getLayoutParams();
    	
    	int orientation = res.getConfiguration().orientation;
        int screenLayout = res.getConfiguration().screenLayout;
    }


}
