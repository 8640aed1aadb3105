// Stands in for starting the app on a phone (the README's start command): starts the Backend, points
// the definition's http://127.0.0.1/ urls at its port, runs ConduitFragAct under Robolectric with
// native graphics, lets WebLayer deliver the app definition (uploads and submissions go to the
// Backend), waits for the images, then writes the screen to target/screen.png and prints its texts.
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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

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
		// The native graphics set up their Java classes on the first thread that needs them: this
		// one, not an image loader's.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		String app = System.getProperty("app", WebLayer.SAMPLE_APP);
		Backend backend = Backend.start();
		String definition = new String(Files.readAllBytes(Paths.get(app)), StandardCharsets.UTF_8);
		WebLayer web = WebLayer.launch(new JSONObject(definition.replace("http://127.0.0.1/", backend.url("/"))));
		web.setBackend(backend);
		// The images come from the back end on the image loaders' threads: pump until it has had no
		// request for half a second.
		for (int seen = -1; seen != backend.requests().size();) {
			seen = backend.requests().size();
			long until = System.currentTimeMillis() + 500;
			web.pumpUntil(() -> System.currentTimeMillis() > until);
		}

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
		backend.stop();
	}
}
