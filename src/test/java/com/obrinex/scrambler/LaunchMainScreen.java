/*
 * Finds the launcher activity through the package manager, builds it under Robolectric with the
 * launch intent, and prints its title, status text, both buttons and the auto-prompt checkbox.
 */
package com.obrinex.scrambler;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host here: opens the launcher activity that the manifest declares, under
 * Robolectric, and prints its main screen. Run it with: mvn -q test -Dtest=LaunchMainScreen
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainScreen {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Limiting the MAIN/LAUNCHER query to the app's own package makes resolveActivity return
		// the manifest's launcher entry. It returns null if there is none, and the next line then
		// fails.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
		// The intent gets the resolved class name, so the activity is built with the same intent a
		// launch would give it.
		intent.setClassName(app, launcher.activityInfo.name);
		// setup runs create, start and resume, so the views show their state as they are after
		// launch.
		Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();

		System.out.println("Opened " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		System.out.println("  status: " + ((TextView) screen.findViewById(R.id.majorStatusTextView)).getText());
		// Each button prints its label followed by on or off, taken from isEnabled.
		for (int id : new int[] { R.id.scrambleCurrentCallButton, R.id.stopScrambleButton }) {
			Button button = screen.findViewById(id);
			System.out.println("  [" + button.getText() + "] " + (button.isEnabled() ? "on" : "off"));
		}
		CheckBox autoPrompt = screen.findViewById(R.id.autoPromptCheckBox);
		System.out.println("  [" + (autoPrompt.isChecked() ? "x" : " ") + "] " + autoPrompt.getText());
	}
}
