/*
 * Shows a full-screen background that flips between two images each time the screen is touched or
 * the phone is swung hard enough sideways, and each flip comes with a shot sound at a random pitch
 * and a shake animation. Orientation readings keep a gravity estimate that the listener adds to
 * each accelerometer reading. A reading fires only when its x value reaches mSenseOffset, at least
 * 300 ms after the last shot. The constructor, pause and resume register or unregister that
 * listener. onSizeChanged scales the backgrounds and loads the sounds, so nothing can be drawn or
 * played before the first layout.
 */
package garrolor.garrolor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.Random;
import java.util.Vector;

public class GraphView extends View implements Runnable 
{
	Context mContext;
	public static final String APP_NAME = "SchotGun"; 
    
    public static final int STATE_IDLE = 0;
    public static final int STATE_PUMP1 = 1;
    public static final int STATE_PUMP2 = 2;
    public static final int NUM_SAMPLES = 2;
    /**
     * Chooses which background drawScene paints; every touch and every sensor-triggered shot
     * toggles it between STATE_OFF and STATE_ON.
     */
    private int lightState = STATE_OFF;
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    /**
     * Degrees-to-radians factor (π/180), applied to the orientation angles.
     */
    public static final float PI_OVER_180 = 0.017453292f;

     // drawing and game
    private Bitmap  mBitmap;
    private Bitmap  mOffBackground;
    private Bitmap  mOnBackground;

    private Bitmap	mPump;
    private Bitmap mGun;
    
    private Paint   mPaint = new Paint();
    private Canvas  mCanvas = new Canvas();
    private boolean mTouched = false;
    
    private float   mHeight;
    private int     mWidth;
    
    // sound
    private MediaPlayer mMP = new MediaPlayer();
    private SensorManager mSensorManager = null;
    private SoundPool	mSoundPool;
    private Vibrator	mVibrator;       
    private boolean    	mLefty = true;
       
    private Thread 	mThread = null;
    private boolean mPaused = false;

    private int		mMusicPosition = 0;

    private PowerManager.WakeLock  mWakeLock = null;
	private boolean mKeepScreenOn = true;
    
	private boolean mLoopStrings = true;
	/**
	 * Shot threshold compared with the corrected x acceleration in m/s²; setSenseOffset keeps it
	 * within 2 to 12.
	 */
	private int		mSenseOffset = 4;
	
	private int     mGunX = 100;
	private int		mGunY = 2;
	private int		mPumpOffset = 0;
	private int		mPump1;
	private int		mPump2;
	private int		mShot;
	private int		mState = STATE_IDLE;
	private boolean mFirstRun = true;
	private boolean mVibrate = true;
	private boolean mShowBG = true;

	private boolean mShowInstructions = false;

	 // Gravity components derived from the orientation sensor
	private float[] mGravity = {0,0};
	/**
	 * Time of the last sensor-triggered shot. Starting it at construction means the first shot
	 * needs 300 ms after the view is built.
	 */
	private long	mLastTime = System.currentTimeMillis();

	/**
	 * Holds at most NUM_SAMPLES recent y readings, oldest first.
	 */
	private Vector<Float> mAccelerations = new Vector<Float>();

	public GraphView(Context context, SensorManager sm, boolean firstRun) 
    {
        super(context);

        mContext = context;
        
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setFilterBitmap(true);

        PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, APP_NAME);
    	// Saves the view's own keep-screen-on setting before it is forced on below, so pause and
    	// onStop can restore it.
    	mKeepScreenOn = this.getKeepScreenOn();
        mSensorManager = sm;
       
        // Up to five sounds can play at once on the music stream, which the activity's volume keys
        // adjust.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);        
        mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        setKeepScreenOn(true);
        
        mFirstRun = firstRun;
        
        // The two sensor flags are OR-ed so one listener receives both kinds of reading, told
        // apart by the sensor argument.
        if (!mFirstRun)
        {
	        int sensor = SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER;
	        mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);   
        }
    }    

     protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        // The backgrounds are scaled to exactly w×h so that drawScene can paint them at 0,0 and
        // cover the view. Every size change reloads the sounds into the pool, and the fields keep
        // the newest IDs.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mCanvas.setBitmap(mBitmap);
        mCanvas.drawColor(Color.TRANSPARENT);
        
        mWidth = w;
        mHeight = h;

        mOffBackground = BitmapFactory.decodeResource(getResources(), R.drawable.off);
        mOnBackground = BitmapFactory.decodeResource(getResources(), R.drawable.on);
        mOffBackground = Bitmap.createScaledBitmap(mOffBackground, w, h, true);
        mOnBackground = Bitmap.createScaledBitmap(mOnBackground, w, h, true);

        initSounds();
        
        super.onSizeChanged(w, h, oldw, oldh);
    }
     
    @Override protected void onDraw(Canvas canvas)
    {
        synchronized (this) 
        {
	        if (mBitmap != null) 
	        {
	        	drawScene(canvas);
	        }
	    }
	}

    /**
     * Releases the sound pool and the media player, which are created only in the constructor, so
     * they cannot play again on this instance.
     */
    public void onStop()
    {    	
    	// The sound pool and player are released only after the listener is removed, so no late
    	// reading can try to play a released sound.
    	mSensorManager.unregisterListener(mListener);   
    	mSoundPool.release();
    	mMP.release();
    	mPaused = true;
        setKeepScreenOn(mKeepScreenOn);
    }

    public void run()
    {
    	// Each pass asks the handler to redraw and then sleeps 20 ms, about 50 frames a second. An
    	// interrupt only cuts the sleep short.
    	while(true)
    	{
    		handler.sendEmptyMessage(0);
    		try {
    			Thread.sleep(20);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}    		
    	}
    }

    @Override public boolean onTouchEvent(MotionEvent event) 
    {
        final int action = event.getAction();          

        // Only the first touch of a gesture fires. Because the method returns true for every
        // event, the later events of the gesture are consumed too.
        if (action == MotionEvent.ACTION_DOWN) 
        {    		
        	Random r = new Random();
        	// rate lies in [0, 0.25), so playback runs from 0.85 up to just under 1.10 times
        	// normal speed.
        	float rate = r.nextFloat() * 0.25f;
        	mSoundPool.play(mShot, 1.0f, 1.0f, 0, 0, 0.85f + rate);   
			if( lightState == STATE_OFF)
			    lightState = STATE_ON;
			else
			    lightState = STATE_OFF;
			startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.shake_x));
        }

        return true;
    }

    private void drawScene(Canvas canvas)
    {
	    if( lightState == STATE_OFF)
	    {
	      canvas.drawBitmap(mOffBackground, 0, 0, mPaint);
	    }
	    else
	    {
		      canvas.drawBitmap(mOnBackground, 0, 0, mPaint);
	    }
    }

     
    public void setLefty(boolean lefty)
    {
    	mLefty = lefty;
    	this.invalidate();
    }
    
    public boolean getLefty()
    {
    	return mLefty;
    }
    
    public void setLoopStrings(boolean loop)
    {
    	mLoopStrings = loop;    	
    }

    public boolean getLoopStrings()
    {
    	return mLoopStrings;
    }

    public void setSenseOffset(int senseOffset)
    {
    	// Out-of-range values are pinned: 0 becomes 2 and 15 becomes 12.
    	if (senseOffset < 2)	senseOffset = 2;
    	if (senseOffset > 12)	senseOffset = 12;
    	mSenseOffset = senseOffset;
    }
    
    public int getSenseOffset()
    {
    	return mSenseOffset;
    }

    public void pause()
    {
    	mPaused = true;
        setKeepScreenOn(mKeepScreenOn);
    	mSensorManager.unregisterListener(mListener);   
    }
    
    public void resume()
    {
    	mPaused = false;
        setKeepScreenOn(true);
    	// Re-registers at game rate, not the fastest rate that the constructor uses.
    	mSensorManager.registerListener(mListener,
    			SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER,
    			SensorManager.SENSOR_DELAY_GAME);
    }

	private final SensorListener mListener = new SensorListener() 
	{
		public void onAccuracyChanged(int sensor, int accuracy) 
		{
	    }
		
        public void onSensorChanged(int sensor, float[] values) 
        {
			long delta = (System.currentTimeMillis() - mLastTime);

            // Accelerometer readings are ignored until 200 ms after the last shot. Orientation
            // readings fall through to the else branch and always update gravity.
            if (delta >= 200 && sensor == SensorManager.SENSOR_ACCELEROMETER)
            {
                // The sensor's array is changed in place. With a 30° roll, gravity x is about
                // -4.90, so a raw x of 9.0 becomes 4.1, which fires at the default offset of 4.
                values[0] += mGravity[0];
                values[1] += mGravity[1];
                
                // Negating x makes a swing in the opposite direction reach the threshold.
                if (mLefty)
                	values[0] = -values[0];

                updateAccelReadings(values[1]);

				// Between 200 and 300 ms the y history is still updated, but no shot can fire.
				if (delta >= 300)
				{
		          if (values[0] >= mSenseOffset)
		          {
			        	Random r = new Random();
			        	float rate = r.nextFloat() * 0.25f;
		        		mSoundPool.play(mShot, 1.5f, 1.5f, 0, 0, 0.85f + rate);   
		        		startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.shake_x));
		        		if (mVibrate)
		        			mVibrator.vibrate(60);
		        		mState = STATE_IDLE;

						if( lightState == STATE_OFF)
						    lightState = STATE_ON;
						else
						    lightState = STATE_OFF;

						invalidate();
		        		// Only a shot resets the clock, so both time gates are measured from the
		        		// last shot.
		        		mLastTime = System.currentTimeMillis();
                }
				}
            }
            else if (sensor == SensorManager.SENSOR_ORIENTATION)
            {
                // Angles arrive in degrees. For example, 90 * 0.017453292 ≈ 1.5708 rad, and a 30°
                // roll gives mGravity[0] ≈ -9.81 * 0.5 ≈ -4.90.
                float roll = values[2] * PI_OVER_180;
                float pitch = values[1] * PI_OVER_180;
                // Gravity
                mGravity[0] = -(float)(SensorManager.GRAVITY_EARTH * Math.sin(roll));
                mGravity[1] = -(float)(SensorManager.GRAVITY_EARTH * Math.sin(pitch));
            }
	    }
	};
	

    
    private void initSounds()
    {
    	// Each load returns the ID that play needs later. Of these, only mShot is played.
    	mPump1 = mSoundPool.load(this.getContext(), R.raw.pump1, 0);
    	mPump2 = mSoundPool.load(this.getContext(), R.raw.pump2, 0);
    	mShot = mSoundPool.load(this.getContext(), R.raw.shot, 0);
    }
    
    public void setFirstRun(boolean enable)
    {
    	mFirstRun = enable;
    	// Setting this to true stops sensor shots. Setting it to false does not register the
    	// listener again.
    	if (mFirstRun)
    	{
            mSensorManager.unregisterListener(mListener);   
            mPumpOffset = 0;       	
            invalidate();
    	}
    }
    
    public boolean getFirstRun()
    {
    	return mFirstRun;
    }

    public void showInstructions()
    {
        // Sensor shots stay off until resume registers the listener again.
        mSensorManager.unregisterListener(mListener);   
	    mPumpOffset = 0;
	    mShowInstructions  = true;
        invalidate();
    }

    public boolean getVibrate() 
    {
    	return mVibrate;
    }
    
    public void setVibrate(boolean vibrate) 
    {
    	mVibrate = vibrate;
    }

    public boolean getShowBG() 
    {
    	return mShowBG;
    }
    
    public void setShowBG(boolean showBG) 
    {
    	mShowBG = showBG;
    	invalidate();
    }

	/**
	 * Gives the mean of the last NUM_SAMPLES y readings, or 0 until that many have arrived. For
	 * example, 1.0 then 3.0 gives 2.0, and a third reading of 5.0 drops the 1.0 and gives 4.0.
	 */
	private float updateAccelReadings(float value)
    {
    	if (mAccelerations.size() == NUM_SAMPLES)
		{
			mAccelerations.removeElementAt(0); //remove oldest entry	
		}

		mAccelerations.add(mAccelerations.size(), value); //add newest entry
		
		if( mAccelerations.size() >= NUM_SAMPLES ) //performs initial moving average 
		{
			float movingAverage = 0;
			for( int i = 0; i < mAccelerations.size(); i++ ) //add up the stored samples
			{
				movingAverage += mAccelerations.get(i);
			}
			return movingAverage / NUM_SAMPLES;
		}
		else
		{
			return 0;
		}
    }

	 /**
	  * The handler is built with the view, so its messages run on the thread that created the
	  * view. This is what lets run() request redraws from another thread.
	  */
	 private Handler handler = new Handler() 
	    {
	        @Override
	        public void handleMessage(Message msg)
	        {
				invalidate();
	        }
	    };

}
