/*
 * Hosts the shot view full screen with an ad banner along the bottom. The view's settings are read
 * from shared preferences when the activity is created and written back each time it stops. Pause
 * and resume are passed on to the view so its sensor listener follows the activity, and destroying
 * the activity releases the view's sounds. The volume keys adjust the music stream. The menu key
 * opens a dialog whose sensitivity slider and vibrate box change the view as soon as they are
 * moved.
 */
package garrolor.garrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class SchottGunn extends Activity
{
	/**
	 * onCreate reads this preferences file and onStop writes it.
	 */
	public static final String PREFS_NAME = "SchotGunPrefsFile";
	private Menu mMenu;
	// ------------------------------------------------------------------------
	private GraphView mGraphView;
	private SensorManager mSensorManager = null;
	private AudioManager mAudioManager = null;
	/**
	 * The first onResume is skipped because the view's constructor has already registered the
	 * listener; later resumes re-register it after onPause removed it.
	 */
	private boolean mResumed = false;
	private boolean mFirstRun = true;
	AdView adview;

	int jjj=12;
	
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView is called.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        adview = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

        // Defaults when nothing is stored: vibrate on, background shown, sensitivity 4,
        // right-handed.
        SharedPreferences mPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);       
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);   
        
        // The view therefore always gets false and registers its sensor listener at once.
        mFirstRun  = false;

        mGraphView = new GraphView(this, mSensorManager, mFirstRun);
        mGraphView.setVibrate(mPrefs.getBoolean("vibrate", true));
        mGraphView.setShowBG(mPrefs.getBoolean("showBG", true));
        // A stored value outside 2 to 12 is clamped by the view.
        mGraphView.setSenseOffset(mPrefs.getInt("sensitivity", 4));
        mGraphView.setLefty(mPrefs.getBoolean("lefty", false));
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 
                LayoutParams.FILL_PARENT);
        RelativeLayout rl = new RelativeLayout(this);
        // The view goes in at index 0 so the banner, added second, draws over its bottom edge.
        rl.addView(mGraphView, 0, params);

        params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT);

        // Ad banner sits at the bottom of the screen
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.addView(adview, 1, params);
        
        setContentView(rl);

        AdRequest request = new AdRequest();
        adview.loadAd(request);
    }

  @Override protected void onStart() 
  {
    super.onStart();
    mGraphView.invalidate();
  }

    @Override protected void onPause()
    {
    	// The view drops its sensor listener before the activity's own pause handling runs.
    	mGraphView.pause();
        super.onPause();
    }
    
    @Override protected void onResume()
    {
        super.onResume();
        if (mResumed)
        	mGraphView.resume();
        mResumed = true;
    }

    // Called when activity gets invisible.
    @Override protected void onStop()
    {
        // Settings are read back from the view, so changes made in the menu dialog are kept;
        // commit writes them before returning.
        super.onStop();
        
        // Save app preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("firstRun", mGraphView.getFirstRun());
        editor.putBoolean("vibrate", mGraphView.getVibrate());
        editor.putBoolean("showBG", mGraphView.getShowBG());
        editor.putBoolean("lefty", mGraphView.getLefty());
        editor.putInt("sensitivity", mGraphView.getSenseOffset());
        // Commit the edits!
        editor.commit();    
    }

    // The activity is finished for good, so the view's sound pool and player are released.
    @Override protected void onDestroy()
    {
        // After this call the view's sounds can no longer play.
        mGraphView.onStop();
        super.onDestroy();
    }
    
    @Override public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        super.onKeyDown(keyCode, event);
        
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
	            // The same music stream the view's sound pool plays on. FLAG_SHOW_UI shows the
	            // system volume panel.
	            case KeyEvent.KEYCODE_VOLUME_UP:
	            	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
	            		AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	                return true;
	                
	            case KeyEvent.KEYCODE_VOLUME_DOWN:
	            	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
		            		AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		             return true;
		             
	            case KeyEvent.KEYCODE_MENU:
	            {
	            	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	            	final View dv = inflater.inflate(R.layout.sensedialog,  null);
	                final Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            	
	            	// The seek bar runs the other way round from the sense offset
	            	int senseValue =12 - mGraphView.getSenseOffset();
	            	boolean enableVibrate = mGraphView.getVibrate();
	            
	            	AlertDialog dialog = new AlertDialog.Builder(this)
	            			.setTitle("Horn Settings")
	            			.setIcon(R.drawable.icon)
	            			.setView(dv)
	            			.setPositiveButton("Ok",  new DialogInterface.OnClickListener() 
	            			{
	            				public void onClick(DialogInterface dialog, int whichButton)
	            				{
	            					SeekBar sb = dv.findViewById(R.id.sensitivity);
	            					// Progress 10 gives offset 2, the lowest threshold. Progress
	            					// above 10 drops below 2 and is clamped back to 2.
	            					int sense = 12 - sb.getProgress();
	            					mGraphView.setSenseOffset(sense);
	            				}
	            			})
            		.create();

	            	dialog.show();
	            	// The slider and the checkbox start from the view's current values.
	            	SeekBar sb = dv.findViewById(R.id.sensitivity);
	            	sb.setProgress(senseValue);
	            	sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	                {
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
		            		// Each move applies at once, so the Ok button only reapplies the final
		            		// value.
		            		int sensitivity = 12 - seekBar.getProgress();
	            			mGraphView.setSenseOffset(sensitivity);
						}

						public void onStartTrackingTouch(SeekBar seekBar) 
						{
						}

						public void onStopTrackingTouch(SeekBar seekBar) 
						{
						}
	                });

	            	CheckBox cbVibrate = dv.findViewById(R.id.enableVibrate);
	            	cbVibrate.setChecked(enableVibrate);
	            	cbVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	                {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							mGraphView.setVibrate(isChecked);
							// Checking the box gives a 250 ms buzz as a preview. The change
							// applies at once, without waiting for Ok.
							if (isChecked)
								vibrator.vibrate(250);
						}
	                });
	                return true;
	            }
            }
        }
        // Keys not handled above go unclaimed, and so does any event other than a key press.
        return false;
    }
}
