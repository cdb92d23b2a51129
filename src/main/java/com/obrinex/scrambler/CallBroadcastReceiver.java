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
	protected static MyCallStateListener phoneListener = null;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// The system creates a new receiver instance for each broadcast, so the listener is kept in
		// a static field. Only the first broadcast in the process registers it; later ones reuse it.
		if (phoneListener == null) {
			phoneListener = new MyCallStateListener(context);
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

}
