/*
 * Robolectric tests drive the call scrambler through the phone states reported by the shadow
 * TelephonyManager and check the main screen, the prompt, the service, the notification, the
 * microphone and the saved option. Before each test the ScrambleManager singleton and the
 * receiver's static listener are cleared, so every test starts with no session. After each test
 * any manager is stopped and its notification awaited. Work done off the main thread is awaited by
 * polling with waitFor. Timed sleeps inside the prompt and the service are cut short by
 * waitInterrupting, which interrupts their threads.
 */
package com.obrinex.scrambler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CallScramblerTest {
	// Managers of earlier tests stay referenced, so their finalize() never runs inside a later test
	private static final List<Object> retiredManagers = new ArrayList<>();

	private Application app;
	private ShadowApplication shadowApp;

	@Before
	public void setUp() throws Exception {
		// Reflection swaps the private static instance for null, so the next getInstance call
		// builds a fresh manager. The old one is kept in retiredManagers first.
		Field instance = ScrambleManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		retiredManagers.add(instance.get(null));
		instance.set(null, null);
		// Clearing the static listener keeps a listener from an earlier test from reacting to this
		// test's call states.
		CallBroadcastReceiver.phoneListener = null;
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
	}

	@After
	public void stopScrambling() throws Exception {
		// Whatever manager getInstance returns for a null context is stopped. The wait lets the
		// notification clear, so neither a session nor notification 7 leaks into the next test.
		ScrambleManager manager = ScrambleManager.getInstance(null);
		if (manager != null) {
			manager.stop();
			waitFor(() -> notification() == null);
		}
	}

	// Job 1: the main screen follows call state events
	@Test
	public void mainScreenShowsNoCallThenInCall() {
		ActivityController<CallScramblerActivity> controller =
				Robolectric.buildActivity(CallScramblerActivity.class).setup();
		CallScramblerActivity activity = controller.get();
		assertStatus(activity, R.string.major_status_no_call, false, false);

		// The broadcast is delivered and the main looper idled before the state change, so the
		// receiver has already run when the shadow reports OFFHOOK.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		idle();
		assertStatus(activity, R.string.major_status_in_call, true, false);

		// A closed screen leaves no listener on the manager
		controller.destroy();
		// After destroy, the manager's PropertyChangeSupport must hold zero listeners, which shows
		// the activity unregisters itself.
		assertEquals(0, ScrambleManager.getInstance(app).getPropertyChangeSupport().getPropertyChangeListeners().length);
	}

	// Job 2: Scramble toggles the microphone, posts notification 7 and shows the scrambled state
	@Test
	public void scrambleButtonMutesMicrophoneAndNotifies() throws Exception {
		CallScramblerActivity activity = startScrambling();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Waiting first for mute and then for unmute shows that the microphone is toggled while
		// scrambling, not just switched off.
		waitFor(audio::isMicrophoneMute);
		waitFor(() -> !audio.isMicrophoneMute());
		Notification notification = notification();
		assertNotNull(notification);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Status and button updates are posted to the main looper, so it is idled before the
		// screen is checked.
		idle();
		assertStatus(activity, R.string.major_status_scrambled_call, false, true);
	}

	// Job 3: Stop ends the session: notification gone, microphone on, service stopped, back to "in call"
	@Test
	public void stopButtonEndsScrambling() throws Exception {
		CallScramblerActivity activity = startScrambling();
		activity.findViewById(R.id.stopScrambleButton).performClick();
		waitFor(() -> notification() == null);
		// A recorded stopService call is the sign that the service was asked to stop.
		waitFor(() -> shadowApp.getNextStoppedService() != null);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertFalse(audio.isMicrophoneMute());
		idle();
		assertStatus(activity, R.string.major_status_in_call, true, false);
	}

	@Test
	public void scramblingEndsWhenTheCallHangsUp() throws Exception {
		startScrambling();
		// Hanging up alone, with no button press, must end the session. It must also stop the
		// service and leave the audio mode at MODE_NORMAL.
		setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		waitFor(() -> shadowApp.getNextStoppedService() != null);
		assertFalse(ScrambleManager.getInstance(app).isScramblerRunning());
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
	}

	// Job 4: the auto-prompt option is saved on change and restored on resume
	@Test
	public void autoPromptOptionIsSavedAndRestored() {
		ActivityController<CallScramblerActivity> controller =
				Robolectric.buildActivity(CallScramblerActivity.class).setup();
		CheckBox checkBox = controller.get().findViewById(R.id.autoPromptCheckBox);
		assertTrue(checkBox.isChecked());

		checkBox.setChecked(false);
		assertFalse(prefs().getBoolean(CallScramblerActivity.AUTO_PROMPT_PROP_ID, true));

		controller.pause();
		// The preference is changed while the screen is paused, so only the resume step can bring
		// the checkbox back to checked.
		prefs().edit().putBoolean(CallScramblerActivity.AUTO_PROMPT_PROP_ID, true).commit();
		controller.resume();
		assertTrue(checkBox.isChecked());
	}

	// Job 5: an answered incoming call opens the prompt
	@Test
	public void answeredIncomingCallOpensPrompt() throws Exception {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		// The system hands each broadcast to a new receiver instance
		new CallBroadcastReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		waitFor(() -> shadowApp.peekNextStartedActivity() != null);
		assertEquals(ScrambleRequestDialogActivity.class.getName(),
				shadowApp.getNextStartedActivity().getComponent().getClassName());
		// The sleep outlasts the prompt delay by 300 ms, so any duplicate prompt would have been
		// started by the time of the check.
		Thread.sleep(MyCallStateListener.TIME_BEFORE_PROMPT + 300);
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void noPromptForOutgoingCallOrWithOptionOff() throws Exception {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		// A missed call, then an outgoing one
		setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		setCallState(TelephonyManager.CALL_STATE_IDLE, null);

		// With the option saved as false, even RINGING then OFFHOOK must start nothing.
		prefs().edit().putBoolean(CallScramblerActivity.AUTO_PROMPT_PROP_ID, false).commit();
		setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		Thread.sleep(MyCallStateListener.TIME_BEFORE_PROMPT + 300);
		assertNull(shadowApp.getNextStartedActivity());
	}

	// Job 6: the prompt starts scrambling, cancels, or closes itself when unanswered
	@Test
	public void promptScramblesCancelsAndTimesOut() throws Exception {
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		ScrambleRequestDialogActivity prompt = Robolectric.setupActivity(ScrambleRequestDialogActivity.class);
		prompt.findViewById(R.id.scrambleButton).performClick();
		// The Scramble button starts the session at once and closes the prompt.
		assertTrue(ScrambleManager.getInstance(app).isScramblerRunning());
		assertTrue(prompt.isFinishing());
		ScrambleManager.getInstance(app).stop();
		waitFor(() -> shadowApp.getNextStoppedService() != null);

		prompt = Robolectric.setupActivity(ScrambleRequestDialogActivity.class);
		prompt.findViewById(R.id.cancelButton).performClick();
		assertTrue(prompt.isFinishing());
		// Cancel must also leave a stopService call behind.
		assertNotNull(shadowApp.getNextStoppedService());

		ScrambleRequestDialogActivity unanswered = Robolectric.setupActivity(ScrambleRequestDialogActivity.class);
		// The threads of the prompt's nested classes are interrupted, so the timeout sleep ends
		// early and the prompt finishes without a real wait.
		waitInterrupting(ScrambleRequestDialogActivity.class, unanswered::isFinishing);
		waitFor(() -> shadowApp.getNextStoppedService() != null);
	}

	// Job 7: About shows the dialog, Close finishes the screen
	@Test
	public void menuShowsAboutAndCloses() {
		CallScramblerActivity activity = Robolectric.setupActivity(CallScramblerActivity.class);
		assertTrue(shadowOf(activity).clickMenuItem(CallScramblerActivity.ABOUT_ID));
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.about_dialog_title), shadowOf(about).getTitle().toString());
		assertEquals(activity.getString(R.string.about_dialog_content), shadowOf(about).getMessage().toString());
		assertEquals(activity.getString(R.string.about_dialog_ok), about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		assertTrue(shadowOf(activity).clickMenuItem(CallScramblerActivity.CLOSE_ID));
		assertTrue(activity.isFinishing());
	}

	// Job 8: closing the main screen stops the service only when idle
	@Test
	public void closingIdleMainScreenStopsService() {
		// Destroying the screen with no call in progress must stop ScrambleService.
		Robolectric.buildActivity(CallScramblerActivity.class).setup().destroy();
		assertEquals(ScrambleService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

		setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		Robolectric.buildActivity(CallScramblerActivity.class).setup().destroy();
		// During an OFFHOOK call the same destroy must not stop the service.
		assertNull(shadowApp.getNextStoppedService());
	}

	// Job 8: the sticky service hands itself out and its monitor clears a left-over notification
	@Test
	public void serviceMonitorClearsLeftOverNotification() throws Exception {
		ServiceController<ScrambleService> controller = Robolectric.buildService(ScrambleService.class).create();
		ScrambleService service = controller.get();
		// onStartCommand is called directly with a null intent and must report START_STICKY.
		assertEquals(ScrambleService.START_STICKY, service.onStartCommand(null, 0, 1));
		// The LocalBinder from onBind must hand back this same service instance.
		assertEquals(service, ((ScrambleService.LocalBinder) service.onBind(new Intent())).getService());

		ScrambleManager.getInstance(app).sendActiveNotification();
		assertNotNull(notification());
		// The monitor's sleep is interrupted, so its check runs at once and removes the
		// notification posted just before.
		waitInterrupting(ScrambleService.class, () -> notification() == null);

		controller.destroy();
		// The condition is already true, so this runs a single interrupt pass. That pass wakes any
		// ScrambleService thread still sleeping after destroy.
		waitInterrupting(ScrambleService.class, () -> true);
	}

	private CallScramblerActivity startScrambling() throws Exception {
		// OFFHOOK is set before the screen is built, so the Scramble button is enabled when it is
		// clicked.
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		CallScramblerActivity activity = Robolectric.setupActivity(CallScramblerActivity.class);
		activity.findViewById(R.id.scrambleCurrentCallButton).performClick();
		waitFor(() -> notification() != null);
		return activity;
	}

	/**
	 * The status text must match the given string resource, and the enabled state of both buttons
	 * must equal scrambleOn and stopOn.
	 */
	private void assertStatus(CallScramblerActivity activity, int status, boolean scrambleOn, boolean stopOn) {
		assertEquals(activity.getString(status), ((TextView) activity.findViewById(R.id.majorStatusTextView)).getText().toString());
		assertEquals(scrambleOn, ((Button) activity.findViewById(R.id.scrambleCurrentCallButton)).isEnabled());
		assertEquals(stopOn, ((Button) activity.findViewById(R.id.stopScrambleButton)).isEnabled());
	}

	private void setCallState(int state, String number) {
		// The shadow passes state and number to registered listeners. The number is null for every
		// state but RINGING here.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when no notification with SCRAMBLE_NOTIFICATION_ID is posted, which the
		// waits use as the sign that a session has ended.
		return shadowOf(manager).getNotification(ScrambleManager.SCRAMBLE_NOTIFICATION_ID);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(CallScramblerActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);
	}

	private static void idle() {
		// Runs every task queued on the main looper, such as broadcast delivery and UI updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The prompt timeout and the monitor period sleep for real; an interrupted sleep falls through
	private static void waitInterrupting(Class<?> owner, BooleanSupplier condition) throws InterruptedException {
		// On each poll every live thread is scanned. A thread running a frame of a nested or
		// anonymous class of owner is interrupted, for example ScrambleService$1, but not
		// ScrambleService itself. Then the condition is checked.
		waitFor(() -> {
			Thread.getAllStackTraces().forEach((thread, stack) -> {
				for (StackTraceElement frame : stack) {
					if (frame.getClassName().startsWith(owner.getName() + "$")) {
						thread.interrupt();
					}
				}
			});
			return condition.getAsBoolean();
		});
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 5 ms for up to 5000 ms and fails with "timed out" if the condition never
		// holds.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
	}
}
