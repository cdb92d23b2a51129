/*
 * Prompt opened by MyCallStateListener in a new task when an incoming call is answered. Scramble
 * starts the muter and closes the prompt; Cancel closes it and stops ScrambleService. A background
 * thread closes it after AUTO_DISMISS_TIMEOUT milliseconds and stops the service if nobody has
 * answered.
 */
package com.obrinex.scrambler;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ScrambleRequestDialogActivity extends Activity {
	// Debug flag
	public static final boolean DEBUG = false;
	
	/**
	 * 15000 ms, so an unanswered prompt stays up for 15 seconds.
	 */
	public static final long AUTO_DISMISS_TIMEOUT = 15000;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.request_dialog);
		
		// Find references
		Button scrambleButton = (Button)findViewById(R.id.scrambleButton);
		Button cancelButton = (Button)findViewById(R.id.cancelButton);
		
		// Events
		scrambleButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The muter is started before finishing; its thread keeps running after this
				// activity closes.
				ScrambleManager.getInstance(ScrambleRequestDialogActivity.this).start();
				dismissDialog();
			}
		});
		
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				ScrambleManager.getInstance(ScrambleRequestDialogActivity.this).stopService();
			}
		});
		
		Runnable dialogAutoDismissTask = new Runnable() {
		    public void run() {
		    	try {
					Thread.sleep(AUTO_DISMISS_TIMEOUT);
				}
				catch (Exception exc) { }
		    	// After Scramble was tapped the activity is already finishing, so this check keeps
		    	// the timer from stopping the service during a running scramble.
		    	if (!ScrambleRequestDialogActivity.this.isFinishing()) {
		    		// Nobody answered the prompt in time, so close it
		    		dismissDialog();
		    		ScrambleManager.getInstance(ScrambleRequestDialogActivity.this).stopService();
		    	}
		    }
		};
		new Thread(dialogAutoDismissTask).start();
	}
	
	protected void dismissDialog() {
		try {
			// Also called from the timer thread, so any exception from finish is swallowed.
			this.finish();
		}
		catch (Exception exc) { }
	}
}
