// Stand-in for the phone that hosts the app: under Robolectric it installs the stand-ins (the
// keystore, the HTTPS server), starts the launcher activity, and keeps a back stack the way
// Android does (CLEAR_TOP, SINGLE_TOP, finishing returns to the screen below), so the app's own
// screens lead each other. It can read the texts a person sees and save a picture of the screen.
package devicehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import devicekeystore.AndroidKeyStoreProvider;
import stubserver.StubServer;

public class Device {
	
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents that no activity of the app handles (links), in the order they were sent. */
	public final List<Intent> outsideIntents = new ArrayList<>();
	private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
	/** Told of each screen as it comes up (the start prints and pictures it). */
	public Consumer<Activity> onShow;
	
	public Device() {
		AndroidKeyStoreProvider.install();
		try {
			StubServer.start();
		} catch (Exception e) {
			throw new IllegalStateException("The stand-in server did not start", e);
		}
	}
	
	/** Starts the app from its launcher entry and lets it settle. */
	public Activity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(intent);
		settle();
		return top();
	}
	
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> type) {
		Activity activity = top();
		if (!type.isInstance(activity)) {
			throw new AssertionError("Expected " + type.getSimpleName() + " on top, found " + (activity == null ? "nothing" : activity.getClass().getSimpleName()));
		}
		return (T) activity;
	}
	
	/** Runs what the app posted and follows the activities it started or finished. */
	public void settle() {
		boolean changed = true;
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				open(next);
				changed = true;
				continue;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					close(i);
					changed = true;
					break;
				}
			}
		}
	}
	
	/** Settles until the condition holds, waiting for the app's timers and threads (10 s at most). */
	public void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting; screen shows: " + texts());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/** Lets the app's timers run for the given time. */
	public void pass(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}
	
	public void pressBack() {
		top().onBackPressed();
		settle();
	}
	
	private void open(Intent intent) {
		if (intent.getComponent() == null) {
			outsideIntents.add(new Intent(intent));
			return;
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		int flags = intent.getFlags();
		boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			int found = -1;
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (type.isInstance(stack.get(i).get())) {
					found = i;
					break;
				}
			}
			if (found >= 0) {
				while (stack.size() - 1 > found) {
					close(stack.size() - 1);
				}
				if (singleTop) {
					stack.get(found).newIntent(intent);
					resumeTop();
					return;
				}
				stopped.remove(stack.get(found));
				close(found);
			}
		}
		else if (singleTop && type.isInstance(top())) {
			stack.get(stack.size() - 1).newIntent(intent);
			return;
		}
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (previous != null && !previous.get().isFinishing()) {
			previous.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent));
		stack.add(controller);
		controller.setup();
		if (onShow != null) {
			onShow.accept(controller.get());
		}
		if (previous != null && !previous.get().isFinishing()) {
			previous.stop();
			stopped.add(previous);
		}
	}
	
	private void close(int index) {
		ActivityController<? extends Activity> controller = stack.remove(index);
		if (index == stack.size() && !stopped.contains(controller)) {
			controller.pause();
			resumeTop();
			controller.stop();
		}
		stopped.remove(controller);
		controller.destroy();
	}
	
	private void resumeTop() {
		if (!stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing()) {
			ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
			if (stopped.remove(top)) {
				top.restart().resume();
			}
		}
	}
	
	/** The texts a person sees: the top screen's shown texts, then those of a dialog over it. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		if (top() != null) {
			collect(top().getWindow().getDecorView(), texts);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}
	
	public String screenText() {
		return String.join("\n", texts());
	}
	
	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText().toString();
			if (text.isEmpty() && textView.getHint() != null) {
				text = "[" + textView.getHint() + "]";
			}
			if (!text.trim().isEmpty()) {
				texts.add(text.trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
	
	/** Draws the top screen into a PNG file. */
	public void savePicture(File file) throws Exception {
		View root = top().getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		file.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
	}
}
