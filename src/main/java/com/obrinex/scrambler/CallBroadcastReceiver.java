package com.obrinex.scrambler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/*
 * Registers a call state listener the first time a broadcast is received,
 * so the app can react to incoming and outgoing calls.
 */

public class CallBroadcastReceiver extends BroadcastReceiver {
	// Debug flag
	public static final boolean DEBUG = false;
	
	// Class references
	protected MyCallStateListener phoneListener = null;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// Only the first broadcast this receiver instance handles registers the listener. Later
		// broadcasts to the same instance reuse it, so that instance never registers a second
		// listener.
		if (phoneListener == null) {
			phoneListener = new MyCallStateListener(context);
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

}
