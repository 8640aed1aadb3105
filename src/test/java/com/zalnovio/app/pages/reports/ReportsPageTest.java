/*
 * Robolectric tests run the sample app with only its reports page and drive the form. They cover
 * building the controls, reading their values, validation, photo slots with upload, retry, delete
 * and cancel, submission, and answers that come late or fail. setUp starts a local Backend and
 * cuts the definition down, adding the localization strings that the assertions compare against.
 * Each test then calls launch, sometimes more than once, which starts the app, points the web
 * layer at that back end and settles. Helpers reach the controls by their index in the controls
 * container, and settle lets a frame pass and the web layer answer after each action. Some tests
 * hold the app's AsyncTask work in a PausedExecutorService so that background steps run in a set
 * order against user actions.
 */
package com.zalnovio.app.pages.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnovio.app.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import webstub.Backend;
import webstub.WebLayer;

/**
 * The sample's reports page, alone in its definition, through its jobs; the web layer posts its
 * uploads (20) and submissions (21) to the test's back end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReportsPageTest {

	/**
	 * A PNG from the app's resources, used both as the picked photo and as the camera shot.
	 */
	private static final String IMAGE = "src/main/res/drawable/splash_screen.png";
	/**
	 * Positions of the form's controls in the controls container, in the sample page's order.
	 */
	private static final int EMAIL = 0, PHONE = 1, DETAILS = 2, URGENT = 3, KIND = 4, BRANCH = 5, GENDER = 6,
			COUNTRY = 7, STATE = 8, DAY = 9, HOUR = 10, WHERE = 11, PHOTOS = 12;

	/**
	 * Replaced when a test restarts the back end; tearDown stops whichever one is current.
	 */
	private Backend backend;
	private JSONObject def;
	private WebLayer web;

	/** The device's media store: the scan of a file that an intent passes on gives the file's own uri. */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Hands back the file at arg as its own uri under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the spinner tells its selection as on a device
		backend = Backend.start();
		def = WebLayer.load(WebLayer.SAMPLE_APP);
		JSONArray pages = def.getJSONArray("pages");
		// Keeps the reports page as the only page; if several matched, the last one would win.
		for (int i = 0; i < pages.length(); i++) {
			if ("reports".equals(pages.getJSONObject(i).getString("type"))) {
				def.put("pages", new JSONArray().put(pages.getJSONObject(i)));
			}
		}
		// {name} is filled with the control's name, as in 'Email is required'.
		def.getJSONObject("localization").put("ReportsInvalidInputMessage", "{name} is required")
				.put("ReportsInvalidEmail", "Bad email").put("ReportsInvalidFormPopupTitle", "Form not valid")
				.put("ReportsSavedSuccessfullyMessage", "Saved").put("ReportsSaveFailedMessage", "Not saved")
				.put("GenderNotSpecified", "Gender?").put("GenderFemale", "Female").put("BranchSouth", "South")
				.put("CountryNotSpecified", "Country?").put("StateNotSpecified", "State?");
	}

	@After
	public void tearDown() {
		backend.stop();
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private void launch() {
		web = WebLayer.launch(def);
		// The back end is set after the app starts; settle then lets the first page load be
		// answered.
		web.setBackend(backend);
		settle();
	}

	/** What the back end stored as its id-th post. */
	private byte[] stored(int id) throws Exception {
		// Fetches a stored post from the back end over HTTP; id 1 is the first post this back end
		// stored.
		try (InputStream in = new URL(backend.url("/stored/" + id)).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A frame lays the views out (the spinners tell their selection then), then the web layer answers. */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		web.pump();
	}

	private View control(int index) {
		// Direct children of the controls container, by the indexes above.
		return ((ViewGroup) web.activity().findViewById(R.id.report_page_controls_container)).getChildAt(index);
	}

	private String text(int index) {
		return ((TextView) control(index)).getText().toString();
	}

	private CharSequence error(int index) {
		return ((TextView) control(index)).getError();
	}

	private void type(int index, String text) {
		((EditText) control(index)).setText(text);
	}

	private void select(int index, int position) {
		((Spinner) control(index).findViewById(R.id.report_control_combobox_spinner)).setSelection(position);
		settle();
	}

	/** Opens the control's picker, sets it to a, b (, c) and presses OK. */
	private void pick(int index, int a, int b, int c) {
		// The click opens a date or time dialog. a, b and c are year, zero-based month and day, or
		// hour and minute with c unused.
		control(index).performClick();
		settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog instanceof DatePickerDialog) {
			((DatePickerDialog) dialog).updateDate(a, b, c);
		} else {
			((TimePickerDialog) dialog).updateTime(a, b);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private void fillMandatory() {
		// Fills every control that blocks sending: email, details, the second kind radio, gender
		// position 2 and the date 5 January 2013 (month 0).
		type(EMAIL, "ann@example.com");
		type(DETAILS, "Cold soup");
		((ViewGroup) control(KIND).findViewById(R.id.report_control_radio_group)).getChildAt(1).performClick();
		select(GENDER, 2);
		pick(DAY, 2013, 0, 5);
	}

	private void send() {
		web.activity().findViewById(R.id.report_page_send_btn).performClick();
		settle();
	}

	private void assertToast(String text) {
		// Reads the text from the toast's own view.
		assertEquals(text, ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
	}

	@Test
	public void formShowsItsHeaderControlsAndButton() throws Exception {
		launch();
		assertEquals("reports", web.requests(WebLayer.PAGE_DATA).get(0).pageId());
		// The visible texts of the content area, in view order.
		assertEquals(Arrays.asList("Report a problem", "Tell us what went wrong.", "Urgent", "Food", "Service", "North", "Gender?",
				"Country?", "State?", "Date", "Time", "Add my location", "Send"),
				WebLayer.visibleTexts(web.activity().findViewById(R.id.app_content)));
		assertTrue(web.activity().findViewById(R.id.report_page_logo_image).isShown());
		assertEquals("Email", ((EditText) control(EMAIL)).getHint());
		assertEquals("Details", ((EditText) control(DETAILS)).getHint());
		// The photo control has four slots.
		assertEquals(4, ((ViewGroup) control(PHOTOS)).getChildCount());
		assertTrue(((ViewGroup) control(URGENT)).getChildAt(0) instanceof CheckBox);

		// With an RTL layout the checkbox becomes the row's second child and the logo the header's
		// second child.
		def.getJSONObject("appLayout").getJSONObject("meta").put("isRtl", true);
		launch();
		assertTrue(((ViewGroup) control(URGENT)).getChildAt(1) instanceof CheckBox);
		ViewGroup header = (ViewGroup) web.activity().findViewById(R.id.report_page_header_image);
		assertEquals(R.id.report_page_logo_image, header.getChildAt(1).getId());
	}

	@Test
	public void controlsGiveTheirValues() throws Exception {
		launch();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((EditText) control(EMAIL)).getInputType());
		assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) control(PHONE)).getInputType());
		fillMandatory();
		type(PHONE, "555 0100");
		control(URGENT).findViewById(R.id.report_page_checkbox).performClick();
		select(BRANCH, 1);
		select(COUNTRY, 1);
		select(STATE, 2);
		pick(HOUR, 9, 5, 0);
		assertEquals("January 5, 2013", text(DAY));
		assertEquals("9:05", text(HOUR));
		control(WHERE).findViewById(R.id.report_page_checkbox).performClick();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(32.5);
		location.setLongitude(34.75);
		LocationManager manager = (LocationManager) web.activity().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		settle();
		send();

		// The submission is the first post the back end stored.
		JSONObject sent = new JSONObject(new String(stored(1), StandardCharsets.UTF_8));
		// day is local midnight of 5 January 2013 in seconds, and hour is seconds since midnight:
		// (9 × 60 + 5) × 60 = 32700 for 9:05. kind and branch send values, not labels.
		JSONObject expected = new JSONObject().put("email", "ann@example.com").put("phone", "555 0100").put("details", "Cold soup")
				.put("urgent", true).put("kind", "service").put("branch", "s").put("gender", "Female").put("country", "IL")
				.put("state", "NY").put("day", new GregorianCalendar(2013, 0, 5).getTimeInMillis() / 1000)
				.put("hour", (9 * 60 + 5) * 60).put("photos", new JSONArray());
		// Values compare as strings, so number types don't matter.
		for (java.util.Iterator<String> keys = expected.keys(); keys.hasNext();) {
			String key = keys.next();
			assertEquals(key, expected.get(key).toString(), sent.get(key).toString());
		}
		// The simulated GPS fix is sent as the where object.
		assertEquals(32.5, sent.getJSONObject("where").getDouble("latitude"), 0);
		assertEquals(34.75, sent.getJSONObject("where").getDouble("longitude"), 0);
	}

	@Test
	public void invalidFormIsMarkedAndNotSent() throws Exception {
		launch();
		send();
		// Each empty required text control gets '{name} is required', while the optional phone
		// gets no error.
		assertEquals("Email is required", error(EMAIL).toString());
		assertEquals("Details is required", error(DETAILS).toString());
		assertEquals("Date is required", error(DAY).toString());
		assertNull(error(PHONE));
		// The radio group marks its error with an image and the spinner with a background.
		assertEquals(View.VISIBLE, control(KIND).findViewById(R.id.report_control_radio_error_img).getVisibility());
		assertNotNull(control(GENDER).getBackground());
		assertToast("Form not valid");

		fillMandatory();
		// Once the rest is filled, only the malformed email fails. The other controls' errors and
		// background are cleared, and no submission (21) was made.
		type(EMAIL, "ann@example");
		send();
		assertEquals("Bad email", error(EMAIL).toString());
		assertNull(error(DETAILS));
		assertNull(control(GENDER).getBackground());
		assertTrue(web.requests(21).isEmpty());
	}

	/** Opens the chooser of a photo slot, as the user's tap does. */
	private Intent choose(ViewGroup photos, int slot) {
		photos.getChildAt(slot).findViewById(R.id.report_control_photo_img).performClick();
		// The photo image starts a chooser for a result, which the tests answer with
		// receiveResult.
		Intent chooser = shadowOf(web.activity()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser;
	}

	private void assertSlot(ViewGroup photos, int slot, boolean uploaded, boolean failed) {
		View view = photos.getChildAt(slot);
		// Delete shows once the slot holds a photo, whether uploaded or failed, and retry shows
		// only after a failed upload. The image is then no longer the camera placeholder.
		assertEquals(uploaded || failed, view.findViewById(R.id.report_control_photo_img_delete).isShown());
		assertEquals(failed, view.findViewById(R.id.report_control_photo_retry).isShown());
		ImageView image = (ImageView) view.findViewById(R.id.report_control_photo_img);
		assertEquals(uploaded || failed, shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.report_page_photo_camera);
	}

	@Test
	public void photosUploadAndCanBeRetriedAndDeleted() throws Exception {
		// Registers a camera app for image capture, so the chooser can offer a capture intent.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Shoot";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Installs Media at the media store's authority.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		launch();
		ViewGroup photos = (ViewGroup) control(PHOTOS);
		// Only the first empty slot takes a photo.
		assertFalse(photos.getChildAt(1).findViewById(R.id.report_control_photo_img).isEnabled());

		// from the gallery: shown, uploaded and stored, and the next slot opens
		Intent chooser = choose(photos, 0);
		File picked = File.createTempFile("picked", ".png");
		Files.copy(Paths.get(IMAGE), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(web.activity()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();
		assertSlot(photos, 0, true, false);
		// The upload is the first post stored, with the same size and the same pixel at (48, 80)
		// as the picked file.
		BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(stored(1)));
		BufferedImage original = ImageIO.read(picked);
		assertEquals(original.getWidth() + "x" + original.getHeight(), uploaded.getWidth() + "x" + uploaded.getHeight());
		assertEquals(original.getRGB(48, 80), uploaded.getRGB(48, 80));
		assertTrue(photos.getChildAt(1).findViewById(R.id.report_control_photo_img).isEnabled());

		// from the camera, while the back end is down: retry once it is back
		chooser = choose(photos, 1);
		// The chooser's first initial intent is the capture, whose EXTRA_OUTPUT names the file for
		// the shot; the test writes the image there itself.
		Intent shoot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		File shot = new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.copy(Paths.get(IMAGE), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		backend.stop();
		// A camera result has no data intent, so the photo comes from the output file.
		shadowOf(web.activity()).receiveResult(chooser, Activity.RESULT_OK, null);
		settle();
		// With the back end stopped the upload fails, which leaves delete and retry shown.
		assertSlot(photos, 1, false, true);
		backend = Backend.start();
		web.setBackend(backend);
		photos.getChildAt(1).findViewById(R.id.report_control_photo_retry).performClick();
		settle();
		assertSlot(photos, 1, true, false);
		// The new back end saw only the retried upload.
		assertEquals(Arrays.asList("/reports/upload"), backend.requests());

		// delete the first: the second moves up, the next free slot stays open
		photos.getChildAt(0).findViewById(R.id.report_control_photo_img_delete).performClick();
		settle();
		// There are still four slots: the second photo moves into slot 0, slot 1 opens and slot 2
		// stays closed.
		assertEquals(4, photos.getChildCount());
		assertSlot(photos, 0, true, false);
		assertTrue(photos.getChildAt(1).findViewById(R.id.report_control_photo_img).isEnabled());
		assertFalse(photos.getChildAt(2).findViewById(R.id.report_control_photo_img).isEnabled());
	}

	/** Picks the sample image from the gallery for the slot. */
	private void pickFromGallery(ViewGroup photos, int slot) throws Exception {
		Intent chooser = choose(photos, slot);
		File picked = File.createTempFile("picked", ".png");
		Files.copy(Paths.get(IMAGE), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(web.activity()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	/** Holds the app's background tasks (the photo's preview, then its upload copy) until runAll(). */
	private static PausedExecutorService holdBackground() {
		PausedExecutorService background = new PausedExecutorService();
		// From here AsyncTasks queue on this executor until runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	/** What the native side threw back on the web layer's answers (AppManager logs each). */
	private static List<String> thrown() {
		List<String> list = new ArrayList<String>();
		// Only log lines that start with 'Exception on ' count.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Conduit")) {
			if (item.msg.startsWith("Exception on ")) {
				list.add(item.msg);
			}
		}
		return list;
	}

	@Test
	public void aCancelledPhotoIsNotUploaded() throws Exception {
		launch();
		ViewGroup photos = (ViewGroup) control(PHOTOS);
		PausedExecutorService background = holdBackground();
		// Step 0 deletes before any background task runs. Step 1 runs the first batch, the
		// preview, and deletes while the upload copy waits. The two runAll rounds after the delete
		// let follow-up tasks run, and the slot must then be empty with slot 1 closed.
		for (int step = 0; step < 2; step++) {
			pickFromGallery(photos, 0);
			if (step == 1) { // cancelled while the upload copy is made, not while the preview is read
				background.runAll();
				settle();
			}
			photos.getChildAt(0).findViewById(R.id.report_control_photo_img_delete).performClick();
			background.runAll();
			settle();
			background.runAll();
			settle();
			assertSlot(photos, 0, false, false);
			assertFalse(photos.getChildAt(1).findViewById(R.id.report_control_photo_img).isEnabled());
		}
	}

	@Test
	public void anUploadOnItsWayWhenTheFormIsClearedIsDropped() throws Exception {
		launch();
		ViewGroup photos = (ViewGroup) control(PHOTOS);
		fillMandatory();
		PausedExecutorService background = holdBackground();
		pickFromGallery(photos, 0);
		background.runAll();
		settle(); // the preview shows, the upload copy is being made
		// Sending clears the form while the upload copy is still queued.
		send();
		assertToast("Saved");
		background.runAll();
		settle(); // the upload's answer comes after the clear
		// The upload still reaches the back end after the submit, but its answer throws nothing
		// and the cleared slot stays empty and open.
		assertEquals(Arrays.asList("/reports/submit", "/reports/upload"), backend.requests());
		assertEquals("[]", thrown().toString());
		assertSlot(photos, 0, false, false);
		assertTrue(photos.getChildAt(0).findViewById(R.id.report_control_photo_img).isEnabled());
	}

	@Test
	public void answersThatComeAfterThePageIsLeftAreDropped() throws Exception {
		// Adds the about-us page after the reports page, so the second tab leaves the form.
		JSONObject reports = def.getJSONArray("pages").getJSONObject(0);
		JSONArray pages = WebLayer.load(WebLayer.SAMPLE_APP).getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			if ("aboutus".equals(pages.getJSONObject(i).getString("type"))) {
				def.getJSONArray("pages").put(pages.getJSONObject(i));
			}
		}
		// the form, coming after the user chose the other page
		JSONObject content = (JSONObject) reports.remove("content");
		// With no content, the page-data request waits and is answered by hand after the second
		// tab is chosen.
		launch();
		((ViewGroup) web.activity().findViewById(R.id.tabs_container)).getChildAt(1).performClick();
		settle();
		WebLayer.Request load = web.requests(WebLayer.PAGE_DATA).get(0);
		assertEquals("reports", load.pageId());
		WebLayer.Call answer = load.answer(content.getJSONArray("tabs").getJSONObject(0));
		settle();
		assertEquals("[]", answer.results().toString()); // no error thrown back

		// a photo on its way up when the user chooses the other page
		reports.put("content", content);
		// A fresh launch with the content put back; the photo is picked with background tasks
		// held, and the tab changes before they run.
		launch();
		PausedExecutorService background = holdBackground();
		pickFromGallery((ViewGroup) control(PHOTOS), 0);
		((ViewGroup) web.activity().findViewById(R.id.tabs_container)).getChildAt(1).performClick();
		settle();
		background.runAll();
		settle();
		background.runAll();
		settle();
		// The upload still went up, and its late answer raised no exception.
		assertEquals(Arrays.asList("/reports/upload"), backend.requests());
		assertEquals("[]", thrown().toString());
	}

	@Test
	public void submitSavesAndClearsOrKeepsTheFormWhenRefused() throws Exception {
		launch();
		fillMandatory();
		send();
		assertEquals(Arrays.asList("/reports/submit"), backend.requests());
		assertToast("Saved");
		// After a save the form is cleared: empty email, the date control back to its label, no
		// kind chosen.
		assertEquals("", text(EMAIL));
		assertEquals("Date", text(DAY));
		assertEquals(-1, ((RadioGroup) control(KIND).findViewById(R.id.report_control_radio_group)).getCheckedRadioButtonId());

		fillMandatory();
		web.failNext(); // a failed answer after a saved one
		send();
		assertToast("Not saved");
		// A refused answer keeps what was typed.
		assertEquals("ann@example.com", text(EMAIL));
		backend.stop(); // the back end can't take it
		// Reset so the next assertion reads this send's toast.
		ShadowToast.reset();
		send();
		// With the back end stopped, the send fails the same way and the form again keeps its
		// values.
		assertToast("Not saved");
		assertEquals("January 5, 2013", text(DAY));
	}

	@Test
	public void failedFormLoadLeavesThePageWithoutAForm() throws Exception {
		def.getJSONArray("pages").getJSONObject(0).remove("content"); // the first load waits for the answer below
		launch();
		// Answers the pending load with failure and no data; the page then has no controls and no
		// text, and nothing is thrown back.
		WebLayer.Call answer = web.requests(WebLayer.PAGE_DATA).get(0).answer(WebLayer.RESULT_FAILURE, null);
		settle();
		assertEquals("[]", answer.results().toString()); // no error thrown back
		assertEquals(0, ((ViewGroup) web.activity().findViewById(R.id.report_page_controls_container)).getChildCount());
		assertTrue(WebLayer.visibleTexts(web.activity().findViewById(R.id.app_content)).isEmpty());
	}
}
