/*
 * Freezes an activity's screen orientation at what it currently shows and later restores it.
 * getScreenOrientation maps the configuration orientation plus the display rotation to one fixed
 * ActivityInfo constant. lockScreenOrientation applies that constant and returns a Lock holding
 * the request that was active before, which unlockScreenOrientation puts back.
 */
package pl.com.norveno.android.libs.commons.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Surface;

public final class ScreenOrientationHelper {
	private static final String TAG = ScreenOrientationHelper.class.getSimpleName();
	/**
	 * Kept false, so the Log.d calls below never run.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * Rotations 0 and 90 give plain portrait or landscape; 180 and 270 give the reverse variants.
	 * For example, a landscape configuration at ROTATION_270 yields
	 * SCREEN_ORIENTATION_REVERSE_LANDSCAPE. A configuration orientation other than portrait or
	 * landscape, such as undefined, throws IllegalStateException.
	 */
	static public int getScreenOrientation(Activity activity)
	{ 
		final int screenOrientation = activity.getResources().getConfiguration().orientation;
		final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		
		if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
		{
			if(screenOrientation == Configuration.ORIENTATION_PORTRAIT)
			{
				if(DEBUG) Log.d(TAG, String.format("Rtation: %d, Orientation %d, Result: %d", rotation, screenOrientation, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				if(DEBUG) Log.d(TAG, String.format("Rtation: %d, Orientation %d, Result: %d", rotation, screenOrientation, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		else if(rotation == Surface.ROTATION_180 ||rotation == Surface.ROTATION_270)
		{
			if(screenOrientation == Configuration.ORIENTATION_PORTRAIT)
			{
				if(DEBUG) Log.d(TAG, String.format("Rtation: %d, Orientation %d, Result: %d", rotation, screenOrientation, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT));
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				if(DEBUG) Log.d(TAG, String.format("Rtation: %d, Orientation %d, Result: %d", rotation, screenOrientation, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE));
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		}
		
		throw new IllegalStateException(String.format("Unsupported orientation (%d) for rotation (%d)", screenOrientation, rotation));
	}
	
	static public Lock lockScreenOrientation(Activity activity)
	{
		// The current request is read before it is overwritten, so the Lock can restore it later,
		// even when it was unspecified.
		Lock result = new Lock(activity.getRequestedOrientation());
		
		// If getScreenOrientation throws here, the requested orientation is left unchanged and no
		// Lock is returned.
		activity.setRequestedOrientation(getScreenOrientation(activity));
		
		return result;
	}

	static public void unlockScreenOrientation(Activity activity, Lock lock)
	{
		// With a null lock, the screen keeps its current orientation instead of the saved request.
		activity.setRequestedOrientation( (lock != null) ? lock.previousOrientation: getScreenOrientation(activity) );
	}

	/**
	 * For callers that keep no Lock: the screen follows the sensor again.
	 */
	static public void unlockScreenOrientation(Activity activity)
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Immutable holder of the requested-orientation value saved by lockScreenOrientation.
	 */
	static public class Lock {
		public final int previousOrientation;

		public Lock(int previousOrientation) {
			this.previousOrientation = previousOrientation;
		}
	}
}
