// Stands in for starting the app on a phone (the README's start command): runs ConduitFragAct under
// Robolectric with native graphics, lets WebLayer deliver the app definition, then writes the screen
// to target/screen.png and prints its texts.
//   mvn -q test -Dtest=Launch [-Dapp=path/to/app.json] [-Dscreen=path/to/screen.png]
package webstub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-normal-long-notround-port-xhdpi")
public class Launch {

	@Test
	public void launch() throws Exception {
		String app = System.getProperty("app", WebLayer.SAMPLE_APP);
		WebLayer web = WebLayer.launch(WebLayer.load(app));

		View screen = web.activity().getWindow().getDecorView();
		if (screen.getWidth() == 0) {
			DisplayMetrics metrics = web.activity().getResources().getDisplayMetrics();
			screen.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screen", "target/screen.png"));
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("App: " + app);
		System.out.println("Screen: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
		System.out.println("Texts on screen:");
		for (String text : WebLayer.visibleTexts(screen)) {
			System.out.println("  " + text.replace('\n', ' '));
		}
		System.out.println("Asked by the native side: " + web.requests());
	}
}
