package cn.calvera.zhenzhen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.calvera.zhenzhen.customView.BottomTabs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The app's start: launches it as Android would under Robolectric, against the stand-in servers
 * of stubs/, then prints what the screen shows and writes a PNG of the window.
 * -Dconfig=FILE the config server's data file (stubs/data/appconfig.json), or none for no server;
 * -Dstarts=N starts the app N times (later starts find the stored config);
 * -Dpng=FILE where the picture of the first start goes (target/start.png), later ones beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		String config = System.getProperty("config", "stubs/data/appconfig.json");
		HttpServer server = config.equals("none") ? null
				: StandInServer.start(new File(config), new File("stubs/www"));
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = Class
					.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			for (int i = 1; i <= Integer.getInteger("starts", 1); i++) {
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				ActivityController<? extends Activity> controller = Robolectric
						.buildActivity(launcher, launch).setup();
				Activity activity = controller.get();
				// Waits for the tabs, the retry screen or a dialog, then a little longer so that a
				// later start's fetch of the config is answered too.
				long end = System.currentTimeMillis() + 10000;
				for (int idle = 0; idle != 10 && System.currentTimeMillis() < end;) {
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idle();
					if (activity.findViewById(R.id.bottomtab) != null
							|| activity.findViewById(R.id.btn) != null
							|| ShadowAlertDialog.getLatestAlertDialog() != before) {
						idle++;
					}
				}
				System.out.println("== start " + i + " of " + context.getPackageName() + ", "
						+ launcher.getSimpleName() + ", action bar: "
						+ activity.getActionBar().getTitle());
				print(activity.getWindow().getDecorView(), "");
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (dialog != before && dialog.isShowing()) {
					System.out.println("dialog:");
					print(dialog.getWindow().getDecorView(), "  ");
				}
				View root = activity.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
						Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				String png = System.getProperty("png", "target/start.png");
				png = i == 1 ? png : png.replaceFirst("(\\.png)?$", "-" + i + ".png");
				FileOutputStream out = new FileOutputStream(png);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				System.out.println("picture of the window: " + new File(png).getAbsolutePath());
				controller.pause().stop().destroy();
			}
		} finally {
			if (server != null) {
				server.stop(0);
			}
		}
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = null;
		if (view instanceof BottomTabs) {
			line = "bottom tabs, selected: " + ((BottomTabs) view).getSelected();
		} else if (view instanceof WebView) {
			line = "web view: " + ((WebView) view).getUrl();
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line = view.getClass().getSimpleName() + ": " + ((TextView) view).getText();
		} else if (view instanceof ProgressBar) {
			line = "progress bar";
		}
		if (line != null) {
			System.out.println(indent + line);
			indent += "  ";
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i != ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
