/* The start (not a test): runs the app's launcher under Robolectric, the app's host here, with the stand-ins started and the settings pointed at them. */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivex.ha.ActivityDownloadView;
import com.drarivex.ha.ActivityMenuView;
import com.seltarel.cloud.AppDelegate;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		CloudServer cloud = new CloudServer();
		ZWaveController controller = new ZWaveController(8580);
		DoorPhone doorPhones = new DoorPhone(10001);
		try {
			cloud.register("demo", "demo");
			cloud.addUnit("AB12-CD34", "001A2B3C4D5E", "DP106", "5001", "Front door", new byte[0]);
			controller.addNode(2, "Lamp", "Smart Plug", "Binary Switch", "Living").battery = "80";
			controller.addNode(3, "Door sensor", "Contact", "Binary Sensor", "Living");
			doorPhones.addUnit("001A2B3C4D5E", "DP106");
			AppDelegate.ServerAddress = cloud.address();
			AppDelegate.ScanAddress = "127.0.0.1";
			AppDelegate.ScanPort = 10001;
			AppDelegate.WifiApAddress = "127.0.0.1";
			new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();

			ActivityMenuView menu = Robolectric.buildActivity(ActivityMenuView.class).setup().get();
			Intent prepare = shadowOf(menu).getNextStartedActivity();
			if (prepare != null) {
				ActivityDownloadView download = Robolectric.buildActivity(ActivityDownloadView.class, prepare).setup().get();
				long end = System.currentTimeMillis() + 10000;
				while (!download.isFinishing() && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
				System.out.println("Image data: " + (download.isFinishing() ? "prepared" : "not prepared"));
			}
			View screen = menu.getWindow().getDecorView();
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			System.out.println("The screen shows:");
			print(screen);
			Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			File file = new File(System.getProperty("user.dir"), "target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file);
		} finally {
			cloud.stop();
			controller.stop();
			doorPhones.stop();
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
