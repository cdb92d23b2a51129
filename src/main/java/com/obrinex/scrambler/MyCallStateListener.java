package com.obrinex.scrambler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Prompts for scrambling when an incoming call is answered. It also forwards every call state
 * change to ScrambleManager listeners.
 */
public class MyCallStateListener extends PhoneStateListener {
	// Debug flag
	public static final boolean DEBUG = false;
	/**
	 * Delay in milliseconds before the prompt is launched.
	 */
	public static final long TIME_BEFORE_PROMPT = 10;
	
	// Util objects
	protected SharedPreferences mPrefs;
	
	// Class references
	protected Context context = null;
	protected boolean incoming = false;
	
	public MyCallStateListener(Context context) {
		this.context = context;
		mPrefs = this.context.getSharedPreferences(CallScramblerActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	protected boolean isPromptEnabled() {
		 if (mPrefs.getBoolean(CallScramblerActivity.AUTO_PROMPT_PROP_ID, true)) {
			 return true;
		 }
		 return false;
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				incoming = false;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// A ringing call counts as incoming only when it has a non-null, non-empty number.
				incoming = incomingNumber == null || incomingNumber.equalsIgnoreCase("") ? false : true;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Off-hook after ringing means an incoming call was answered. An outgoing call
				// goes from idle straight to off-hook with incoming still false, so it gets no
				// prompt.
				if (incoming) {
					if (isPromptEnabled()) {
						// Now let's do some heavy lifting and display the dialog
						Runnable dialogTask = new Runnable() {
						    public void run() {
						    	showDialog();
						    }
						};
						// Runs on its own thread so the sleep in showDialog does not block this
						// callback.
						new Thread(dialogTask).start();
					}
				}
				break;
		}
		// Fired as false to true every time. PropertyChangeSupport drops events whose old and new
		// values are equal, so the two values must differ.
		if (ScrambleManager.getInstance(context).getPropertyChangeSupport().hasListeners(ScrambleManager.CALL_STATE_CHANGED_PROPERTY)) {
    		ScrambleManager.getInstance(context).getPropertyChangeSupport().firePropertyChange(
    				ScrambleManager.CALL_STATE_CHANGED_PROPERTY, false, true);
    	}
	}
	
	protected void showDialog() {
		// Wait just a little bit for the previous window to establish itself
		try {
			Thread.sleep(TIME_BEFORE_PROMPT);
		}
		catch (Exception exc) { }
		
		// Alright, let's launch the scramble window and ask the user if they want to enable scrambling
		try {
			// NEW_TASK is needed because the context here is not an Activity.
			Intent intent = new Intent(context, ScrambleRequestDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (Exception exc) { }
	}
}
