// The start: runs the app under Robolectric (the host) from its launcher, MainActivity, the way a
// phone would, and for each screen it shows prints the visible texts and saves a PNG of it under
// target/screens/. Run it with the README's start command.
package devicehost;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	
	@Test
	public void start() throws Exception {
		final Device device = new Device();
		final int[] number = {0};
		device.onShow = activity -> show(device, ++number[0]);
		device.launch();
		show(device, ++number[0]);
	}
	
	private static void show(Device device, int number) {
		Activity activity = device.top();
		File picture = new File("target/screens/" + number + "-" + activity.getClass().getSimpleName() + ".png");
		System.out.println("== Screen " + number + ": " + activity.getClass().getSimpleName() + " (" + picture + ")");
		System.out.println(device.screenText());
		try {
			device.savePicture(picture);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
