/*
 * Shows whether a call is active and whether scrambling is running, and lets the user start or
 * stop scrambling through the ScrambleManager singleton. Each button disables itself when tapped.
 * The button states are then rebuilt by updateStatusButtonState once ScrambleManager reports a
 * scramble-state or call-state property change, which the two stored listeners hand to the UI
 * thread. The auto-prompt checkbox is stored in the shared preferences file that
 * MyCallStateListener reads when an incoming call is answered. onDestroy unregisters both
 * listeners and may stop the background service.
 */
package com.obrinex.scrambler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Main screen; all scrambling state lives in ScrambleManager, so the activity only reads it and
 * sends start and stop requests.
 */
public class CallScramblerActivity extends Activity {
	// Debug flag
	public static final boolean DEBUG = false;
	
	// Constants
	public static final String PREF_FILE_NAME = "scrambler.prefs"; // prefs file name
	/**
	 * Preference key shared with MyCallStateListener; both readers default it to true, so
	 * prompting is on until the user unchecks the box.
	 */
	public static final String AUTO_PROMPT_PROP_ID = "autoPrompt";
	
	/**
	 * Menu item ids, matched in onOptionsItemSelected against the ids given in
	 * onCreateOptionsMenu.
	 */
	public static final int CLOSE_ID = 0;
	public static final int ABOUT_ID = 1;
	
	// Gui references
	protected TextView majorStatusTextView = null;
	protected Button scrambleButton = null;
	protected Button stopScrambleButton = null;
	protected CheckBox autoPromptCheckBox = null;
	
	// Util objects
	protected SharedPreferences mPrefs;
	// Added to the ScrambleManager singleton, removed again in onDestroy
	protected PropertyChangeListener scrambleStateListener = null;
	/**
	 * Both listeners are kept in fields because removePropertyChangeListener needs the same
	 * instances in onDestroy.
	 */
	protected PropertyChangeListener callStateListener = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // Enable dithering
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
        setContentView(R.layout.main);
        
        // GUI references
        majorStatusTextView = (TextView)findViewById(R.id.majorStatusTextView);
        autoPromptCheckBox = (CheckBox)findViewById(R.id.autoPromptCheckBox);
        scrambleButton = (Button)findViewById(R.id.scrambleCurrentCallButton);
        stopScrambleButton = (Button)findViewById(R.id.stopScrambleButton);
        
        // Load preferences
        mPrefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        
        // Set listeners
        scrambleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button is re-enabled only by updateStatusButtonState, which runs when the
                // muter thread fires its scramble-state event on starting.
                scrambleButton.setEnabled(false);
                ScrambleManager.getInstance(CallScramblerActivity.this).start();
            }
		});
		stopScrambleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// stop() only clears the muter's running flag, so the button stays disabled until
            	// the thread finishes its current sleep and fires the end event.
            	stopScrambleButton.setEnabled(false);
                ScrambleManager.getInstance(CallScramblerActivity.this).stop();
            }
		});
		// Configs
		autoPromptCheckBox.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                    	// Save pref
						SharedPreferences.Editor ed = mPrefs.edit();
						// Written at once, not only in onPause, so MyCallStateListener, which
						// reads this key on each answered incoming call, sees the change straight
						// away.
						ed.putBoolean(AUTO_PROMPT_PROP_ID, autoPromptCheckBox.isChecked());
				        ed.commit();
                    }
			});
		
		// Initialize button state
		updateStatusButtonState();
	
		// Scramble events are fired from the RandomMuter thread, not the UI thread, so view
		// updates are posted to the view's thread.
		ScrambleManager.getInstance(this).addPropertyChangeListener(
				ScrambleManager.SCRAMBLE_STATE_CHANGED_PROPERTY, scrambleStateListener = new PropertyChangeListener() {
		        public void propertyChange(PropertyChangeEvent evt) {
		            // Update state
		        	    majorStatusTextView.post(new Runnable() {
						@Override
						public void run() {
							// Update button states
							updateStatusButtonState();
						}
		        	    });
		        }
		});
		
		// Call-state events come from MyCallStateListener with constant old and new values, so the
		// handler re-reads the manager's state rather than the event.
		ScrambleManager.getInstance(this).addPropertyChangeListener(
				ScrambleManager.CALL_STATE_CHANGED_PROPERTY, callStateListener = new PropertyChangeListener() {
		        public void propertyChange(PropertyChangeEvent evt) {
		            // Update state
		        	majorStatusTextView.post(new Runnable() {
		        		@Override
		        		public void run() {
		        			// Update button states
		        			updateStatusButtonState();
		        		}
		        	});
		        }
		});
		
		// Clean notification if not needed
		ScrambleManager.getInstance(this).cleanNotification();
    }
	
	/**
	 * Three outcomes: not off-hook (idle or ringing) disables both buttons; off-hook and
	 * scrambling enables only stop; off-hook and not scrambling enables only scramble.
	 */
	protected void updateStatusButtonState() {
		if (!ScrambleManager.getInstance(CallScramblerActivity.this).isInCall()) {
			scrambleButton.setEnabled(false);
			stopScrambleButton.setEnabled(false);
			majorStatusTextView.setText(getString(R.string.major_status_no_call));
		}
		else {
			if (ScrambleManager.getInstance(CallScramblerActivity.this).isScramblerRunning()) {
				scrambleButton.setEnabled(false);
				stopScrambleButton.setEnabled(true);
				majorStatusTextView.setText(getString(R.string.major_status_scrambled_call));
			}
			else {
				scrambleButton.setEnabled(true);
				stopScrambleButton.setEnabled(false);
				majorStatusTextView.setText(getString(R.string.major_status_in_call));
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Save preferences
		SharedPreferences.Editor ed = mPrefs.edit();
		// Saves the checkbox again when the screen is left, mirroring the immediate save in the
		// change listener.
		ed.putBoolean(AUTO_PROMPT_PROP_ID, autoPromptCheckBox.isChecked());
        ed.commit();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Restore preferences
		boolean autoPrompt = 
			mPrefs.getBoolean(AUTO_PROMPT_PROP_ID, true);
		// Restores the box from the stored value, which defaults to true.
		autoPromptCheckBox.setChecked(autoPrompt);
	}
	
	@Override
	public void onDestroy() {
		// If not in a call or we are not "scrambling" then we can shutdown the service
		if (!ScrambleManager.getInstance(this).isInCall() && 
			!ScrambleManager.getInstance(this).isRinging() && 
			!ScrambleManager.getInstance(this).isScramblerRunning()) {
			// The service is stopped only when the phone is idle and no scramble is running;
			// otherwise it is left for the muter's finally block or the prompt dialog to stop.
			ScrambleManager.getInstance(this).stopService();
		}
		// The singleton outlives this activity, so both listeners must be removed or they would
		// keep the destroyed activity reachable and keep updating its views.
		ScrambleManager.getInstance(this).removePropertyChangeListener(ScrambleManager.SCRAMBLE_STATE_CHANGED_PROPERTY, scrambleStateListener);
		ScrambleManager.getInstance(this).removePropertyChangeListener(ScrambleManager.CALL_STATE_CHANGED_PROPERTY, callStateListener);
		super.onDestroy();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem aboutMenuItem = menu.add(Menu.NONE, ABOUT_ID, Menu.NONE, getString(R.string.about_menu_name));
		aboutMenuItem.setIcon(android.R.drawable.ic_menu_info_details);
		aboutMenuItem.setAlphabeticShortcut('a');

		MenuItem closeMenuItem = menu.add(Menu.NONE, CLOSE_ID, Menu.NONE, getString(R.string.close_menu_name));
		closeMenuItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		closeMenuItem.setAlphabeticShortcut('c');
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ABOUT_ID:
				// A null positive-button listener makes the OK button just close the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.about_dialog_title))
						.setMessage(getString(R.string.about_dialog_content))
						.setPositiveButton(getString(R.string.about_dialog_ok), null)
						.show();
				return true;
			case CLOSE_ID:
				this.finish();
				return true;
			}
		// Ids other than the two added here go to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
