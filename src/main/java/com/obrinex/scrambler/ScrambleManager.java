/*
 * Process-wide singleton that holds the telephony and audio services and runs a RandomMuter
 * background thread. During a call, that thread alternately unmutes and mutes the microphone for
 * durations read from MUTE_TABLE. Creating the instance starts ScrambleService. State changes are
 * published through a PropertyChangeSupport under two property names: the muter thread fires the
 * scramble state at its start and end, and MyCallStateListener fires the call state. The muter
 * stops when stop() clears its flag or when the phone is no longer off-hook, and its finally block
 * cancels the notification, unmutes and stops the service.
 */
package com.obrinex.scrambler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.locks.ReentrantLock;

public class ScrambleManager {
	// Debug flag
	public static final boolean DEBUG = false;
	
	// Property constants
	public static final int SCRAMBLE_NOTIFICATION_ID = 7;
	/**
	 * Fired false to true when the muter thread starts and true to false when it ends;
	 * PropertyChangeSupport skips events whose old and new values are equal, so these pairs must
	 * differ.
	 */
	public static final String SCRAMBLE_STATE_CHANGED_PROPERTY = "scrambleStateChangeProperty";
	public static final String CALL_STATE_CHANGED_PROPERTY = "callStateChangeProperty";
	
	// Singleton object
	private static ScrambleManager instance = null;
	/**
	 * Guards construction so that concurrent first calls build only one instance; the inner null
	 * check runs under the lock.
	 */
	private static final ReentrantLock instanceLock = new ReentrantLock();
	
	// Tables of durations in milliseconds. One row is picked at random per scramble session and
	// its entries are read in turn, alternating between unmute time and mute time.
	public static final int[][] MUTE_TABLE = {
		{
			457,797,337,879,175,694,135,941,535,282,367,278,404,288,101,815,
			514,598,318,650,522,308,620,1030,644,744,141,1010,710,307,731,622,332,981,260,1068,745,998,
			755,331,383,469,81,584,131,745,627,972,4,911,288,641,684,1071
		},
		{
			428,390,219,1043,413,963,536,647,714,750,727,1041,171,692,665,448,432,201,658,1174,
			452,253,526,1055,6,1169,251,304,58,206,296,305,600,807,707,1043,475,233,291,731,328,367,
			452,664,779,654,283,520,415,519,649,1091,150,1109
		},
		{
			73,936,101,873,212,550,108,314,448,410,71,248,738,722,334,1020,658,764,799,429,427,464,
			594,579,778,274,14,450,206,444,636,768,666,520,59,675,716,267,
			559,746,279,242,141,1177,188,923,349,305,676,653,669,207,258,639,659,805,453,914,662,755
		},
		{
			561,470,743,436,152,737,618,487,737,211,11,705,182,309,238,564,701,454,324,282,
			392,1008,603,1124,606,884,688,619,37,609,573,437,552,1137,264,
			964,286,944,620,1011,267,809,174,685,395,209,278,1166,15,437,389,
			1034,502,401,397,834
		},
		{
			162,
			554,196,749,177,561,0,631,247,1119,537,1146,472,802,119,438,188,943,305,584,600,325,19,1037,82,905,485,457,606,
			869,191,558,19,1070,640,1104,741,318,302,759,764,1020,430,275,514,412,493,412,747,991,644,1066,524,765
		}
	};
	
	// Util objects
	protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * Records the last requested mute state; setMute sets it before calling the audio service, so
	 * it holds even when that call fails.
	 */
	protected boolean muteState = false;
	protected RandomMuter randomMuter = null;
	protected TelephonyManager tManager = null;
	protected AudioManager aManager = null;
	protected Context context = null;
	
	private ScrambleManager(Context context) {
		// The application context is kept because the singleton outlives the activities that pass
		// themselves in.
		this.context = context.getApplicationContext();
		randomMuter = new RandomMuter();
		tManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		aManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		// Start the background service
    	Intent intent = new Intent(this.context, ScrambleService.class);
    	// Starting the service here means the first getInstance call with a non-null context
    	// starts ScrambleService.
    	this.context.startService(intent); 
	}
	
	/**
	 * The application context of the first non-null context passed is kept for the life of the
	 * instance. A null context returns the existing instance, or null if none exists yet.
	 */
	public static ScrambleManager getInstance(Context context) {
		if (instance == null && context != null) {
			instanceLock.lock();
			try {
				if (instance == null) {
					instance = new ScrambleManager(context);
				}
			}
			finally {
				instanceLock.unlock();
			}
		}
		return instance;
	}
	
	public void cleanNotification() {
		if (!isScramblerRunning()) {
			cancelNotification();
		}
	}
	
	public boolean isScramblerRunning() {
		return randomMuter.isRunning();
	}
	
	public boolean isInCall() {
		return (tManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
	}
	
	public boolean isRinging() {
		return (tManager.getCallState() == TelephonyManager.CALL_STATE_RINGING);
	}
	
	/**
	 * Exceptions are swallowed because this runs on the muter thread before its try/finally, where
	 * a throw would end the thread without that cleanup.
	 */
	protected void sendActiveNotification() {
		try {
			// Go ahead and notify the user that something is, in fact, happening.
			sendNotification(
					context.getString(R.string.active_note_ticker),
					context.getString(R.string.active_note_content_title),
					context.getString(R.string.active_note_content));
		}
		catch (Exception exc) { }
	}
	
	protected void stopService() {
		context.stopService(new Intent(context, ScrambleService.class));
	}
	
	/*
	 * Sends top toolbar notification to user
	 */
	protected void sendNotification(String tickerText, String contentTitle, String contentText) {
		// A when of zero gives the notification no timestamp of its own.
		int icon = R.drawable.ic_stat_notify_msg;
	    long when = 0;
	    
	    Intent notificationIntent = new Intent(context, CallScramblerActivity.class);
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

	    final Notification notification = new Notification(icon, tickerText, when);
	    // NO_CLEAR and ONGOING keep the user from dismissing it, so it goes away only through
	    // cancelNotification.
	    notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
	    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

	    final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(SCRAMBLE_NOTIFICATION_ID, notification);
	}
	
	/*
	 * Cancels top toolbar notification message for user
	 */
	protected void cancelNotification() {
	    final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(SCRAMBLE_NOTIFICATION_ID);
	}
	
	public void start() {
		randomMuter.start();
	}
	
	public void stop() {
		randomMuter.stop();
	}
	
	public boolean isMuted() {
		return muteState;
	}
	
	/**
	 * Unmuting during a call switches to MODE_IN_CALL; muting, or unmuting once the call has
	 * ended, switches to MODE_NORMAL. Audio service exceptions are swallowed, and muteState is
	 * already updated by then.
	 */
	public void setMute(boolean mute) {
		try {
			muteState = mute;
			aManager.setMicrophoneMute(mute);
			if (!mute && isInCall()) {
				aManager.setMode(AudioManager.MODE_IN_CALL);
			}
			else {
				aManager.setMode(AudioManager.MODE_NORMAL);
			}
		}
		catch (Exception e) { }
	}
	
	private static void sleep(long time)
    {
		SystemClock.sleep(time);
    }
	
	protected class RandomMuter implements Runnable {
		protected boolean running = false;
		
		public RandomMuter() {
			running = false;
		}
		
		/**
		 * A start while the flag is set does nothing; otherwise the flag is set before the thread
		 * starts, so isScramblerRunning is true at once.
		 */
		public void start() {
			if (!running) {
				running = true;
				new Thread(this).start();
			}
		}
		
		/**
		 * Only clears the flag; the thread notices it after its current sleep, either at the check
		 * after the unmuted period or at the loop head.
		 */
		public void stop() {
			running = false;
		}
		
		public boolean isRunning() {
			return running;
		}
		
		public void run() {
			if (getPropertyChangeSupport().hasListeners(SCRAMBLE_STATE_CHANGED_PROPERTY)) {
		    	getPropertyChangeSupport().firePropertyChange(
		    			SCRAMBLE_STATE_CHANGED_PROPERTY, false, true);
		    }
			
			sendActiveNotification();
			try {
				// Picks a row: Math.round gives 0 to 5 for five rows, and 5 is clamped to the last
				// row; for example a random value of 0.95 gives 4.75, which rounds to 5 and
				// becomes 4.
				int index = Math.round(MUTE_TABLE.length * (float) Math.random());
				if (index == MUTE_TABLE.length) {
					index = MUTE_TABLE.length - 1;
				}
				int sleepVector[] = MUTE_TABLE[index];
				int sleepCounter = 0;
				while (running) {
					// While the phone is ringing the microphone is left alone and the loop polls
					// once a second.
					if (!isRinging()) {
						int sleepTime = 0;
						try {
							setMute(false);
							// The counter wraps to the row start, so a long call cycles through
							// the same row repeatedly.
							if (sleepCounter >= sleepVector.length) {
								sleepCounter = 0;
							}
							sleepTime = sleepVector[sleepCounter];
							sleepCounter++;
							// Each pass uses two consecutive entries: with entries a then b, the
							// microphone is open for a ms and then muted for b ms.
							sleep(sleepTime);
							
							setMute(true);
							// Check if we should be exiting before sleeping
							if (!running) {
								break;
							}
							if (sleepCounter >= sleepVector.length) {
								sleepCounter = 0;
							}
							sleepTime = sleepVector[sleepCounter];
							sleepCounter++;
							sleep(sleepTime);
						}
						catch (Exception exc) { }
						
						// Once the call leaves off-hook the loop ends by itself, even without
						// stop().
						if (!isInCall()) {
							running = false;
						}
					}
					else {
						sleep(1000);
					}
				}
			}
			finally {
				// Cleanup runs however the loop ends: the notification is removed, listeners see
				// true to false, and the microphone is unmuted.
				cancelNotification();
				if (getPropertyChangeSupport().hasListeners(SCRAMBLE_STATE_CHANGED_PROPERTY)) {
			    	getPropertyChangeSupport().firePropertyChange(
			    			SCRAMBLE_STATE_CHANGED_PROPERTY, true, false);
			    }
				setMute(false);
				// Stopping the service here ties its lifetime to the scramble session when
				// scrambling ran.
				stopService();
			}
		}
		
		public void finalize() throws Throwable {
		    super.finalize();
		}
	}
	

	/**
	 * MyCallStateListener fires call-state events directly on this object.
	 */
	public final PropertyChangeSupport getPropertyChangeSupport() {
	    return propertyChangeSupport;
	}

	public final void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	    getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
	}

	public final void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
	    getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
	}

	public final void addPropertyChangeListener(PropertyChangeListener listener) {
	    getPropertyChangeSupport().addPropertyChangeListener(listener);
	}

	public final void removePropertyChangeListener(PropertyChangeListener listener) {
	    getPropertyChangeSupport().removePropertyChangeListener(listener);
	}

	public final void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	    getPropertyChangeSupport().removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Stops the muter, removes the notification and unmutes if the instance is ever collected.
	 */
	public void finalize() throws Throwable {
		// Stop any operations
		stop();
		cancelNotification();
		// Reset any audio
		setMute(false);
	    super.finalize();
	}
}
