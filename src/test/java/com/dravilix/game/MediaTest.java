/*
 * Exercises the game's media and intent helpers inside a running Freecell under Robolectric.
 * MediaPlayer durations come from mediaLasts, and asynchronous steps complete only when the main
 * looper is idled. Child activities are faked by reading the started intent with lastStarted and
 * feeding a result back, which goes through BaseActivity's request-code routing. What the engine
 * receives is read from ShadowGame after frame() has run the queued callbacks.
 */
package com.dravilix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaTest extends AppHost {
	private static void mediaLasts(int milliseconds) {
		// The provider is static and applies to every data source, so each test sets the duration
		// it needs.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private VideoPlayer.InternalVideoPlayer video(String path) {
		// Reads the per-path map that VideoPlayer keeps for each playing video.
		return _Activity._VideoPlayer._VideoViews.get(path);
	}

	private Intent lastStarted(int requestCode) {
		// Consumes the next started activity and checks its request code, which is the code
		// onActivityResult routes on.
		ShadowActivity.IntentForResult started = shadowOf(_Activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	@Test
	public void musicPlaysSeeksAndSurvivesRecreation() {
		mediaLasts(3000);
		MusicPlayer music = _Activity._MusicPlayer;
		music.load("music.ogg", 1);
		music.play(1);
		// Playing starts only after the main looper runs, so the first check still sees it
		// stopped.
		assertFalse(music.isPlaying(1));
		idle();
		assertTrue(music.isPlaying(1));
		assertEquals(3000, music.getDuration(1));
		music.stop(1);
		music.play(1);
		idle();
		assertTrue(music.isPlaying(1));
		music.pause(1);
		assertFalse(music.isPlaying(1));
		// Seeking and setting the volume while paused are kept: playback resumes at 1200 ms.
		music.setTime(1, 1200);
		music.setVolume(1, 0.5f);
		music.play(1);
		idle();
		assertEquals(1200, music.getTime(1));

		// Recreation goes through saved instance state: the music is still playing at the same
		// time afterwards.
		_Activity = _Controller.recreate().get();
		idle();
		assertTrue(_Activity._MusicPlayer.isPlaying(1));
		assertEquals(1200, _Activity._MusicPlayer.getTime(1));

		_Activity._MusicPlayer.pause(1);
		_Activity._MusicPlayer.setTime(1, 300);
		idle();
		_Activity = _Controller.recreate().get();
		idle();
		// A paused state survives recreation too, together with its new time of 300 ms.
		assertFalse(_Activity._MusicPlayer.isPlaying(1));
		assertEquals(300, _Activity._MusicPlayer.getTime(1));
	}

	@Test
	public void anAssetVideoPlaysOverTheGameUntilDoneAndStopRemovesIt() {
		mediaLasts(10000);
		VideoPlayer.Parameters parameters = new VideoPlayer.Parameters();
		parameters.Path = "video.mp4";
		parameters.SkipButtonImagePath = "icon.png";
		_Activity._VideoPlayer.playVideo(parameters);
		ViewGroup layout = _Activity.getWindow().getDecorView().findViewWithTag("outer-layout");
		// The skip button, loaded from the icon image, is the second child of the layout tagged
		// "outer-layout".
		assertTrue(layout.getChildAt(1) instanceof ImageButton);
		assertNotNull(((ImageButton)layout.getChildAt(1)).getDrawable());
		assertFalse(_Activity._VideoPlayer.isVideoDone("video.mp4"));
		idle();
		assertFalse(_Activity._VideoPlayer.isVideoDone("video.mp4"));
		// Twenty seconds outlast the 10-second media, so playback completes and the video counts
		// as done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertTrue(_Activity._VideoPlayer.isVideoDone("video.mp4"));

		MediaPlayer player = video("video.mp4").player;
		_Activity._VideoPlayer.stopVideo("video.mp4");
		// Stopping removes the layout from the window and ends the player, which the shadow
		// reports as END.
		assertNull(layout.getParent());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		_Activity._VideoPlayer.playVideo(parameters);
		// A player error also marks the video as done.
		shadowOf(video("video.mp4").player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(_Activity._VideoPlayer.isVideoDone("video.mp4"));
		_Activity._VideoPlayer.stopVideo("video.mp4");

		parameters.Path = "intro.mp4";
		_Activity._VideoPlayer.playVideo(parameters);
		VideoView intro = video("intro.mp4").videoView;
		// This video plays from the raw resource named like the file without its extension, rather
		// than from the path.
		assertEquals("android.resource://" + _Activity.getPackageName() + "/raw/intro", shadowOf(intro).getVideoURIString());
		assertFalse(_Activity._VideoPlayer.isVideoDone("intro.mp4"));
		shadowOf(intro).getOnCompletionListener().onCompletion(null);
		assertTrue(_Activity._VideoPlayer.isVideoDone("intro.mp4"));
	}

	@Test
	public void aWebViewReportsItsPageNavigationBackErrorsScriptsAndHiding() {
		String page = _Server.address() + "page.html";
		_Activity._WebViewManager.createWebView(page, 9);
		WebView view = _Activity._WebViewManager._WebViews.get(page);
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Each client event below becomes one engine call tagged with id 9 and the page, in the
		// order asserted at the end.
		client.onPageFinished(view, page);
		// The view loads the new URL itself, yet the navigation is still reported to the engine.
		assertFalse(client.shouldOverrideUrlLoading(view, page + "#next"));
		client.shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		client.onReceivedError(view, -2, "host lookup", page + "?missing");
		_Activity._WebViewManager.runJavascript(page, "1 + 1");
		assertEquals("1 + 1", shadowOf(view).getLastEvaluatedJavascript());
		// The script's result reaches the engine as the string the view returned, "2".
		shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
		_Activity._WebViewManager.hideWebView(page);
		assertNull(view.getParent());
		// subList skips the first recorded call, so only the six calls these steps trigger are
		// compared.
		assertEquals(Arrays.asList("webViewListenerLoaded 9 " + page, "webViewListenerNavigate 9 " + page + "#next", "webViewListenerBack 9 " + page, "webViewListenerLoadFailed 9 " + page + "?missing", "webViewListenerJavascriptResult 9 " + page + " 2", "webViewListenerHidden 9"), ShadowGame.calls().subList(1, 7));
	}

	@Test
	public void sharingStartsTheChooserWithTextAndPictureAndReportsItsResult() throws Exception {
		// The bytes need not form a real image: they are written out unchanged and compared byte
		// for byte.
		byte[] png = { 1, 2, 3 };
		assertTrue(_Activity._Sharing.shareTextAndPNG("My deal", png, 11));
		Intent chooser = lastStarted(1002);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList("My deal"), share.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(png, Files.readAllBytes(new File(images.get(0).getPath()).toPath()));
		// RESULT_OK reports true and RESULT_CANCELED reports false, each under its own callback,
		// once a frame has run.
		shadowOf(_Activity).receiveResult(chooser, Activity.RESULT_OK, null);

		_Activity._Sharing.shareTextAndPNG("My deal", png, 12);
		shadowOf(_Activity).receiveResult(lastStarted(1002), Activity.RESULT_CANCELED, null);
		frame();
		assertTrue(ShadowGame.calls().containsAll(Arrays.asList("sharingComplete 11 true null", "sharingComplete 12 false null")));

		new File(images.get(0).getPath()).delete();
		// A directory in place of the file makes the write fail, so shareTextAndPNG answers false
		// and reports failure without starting a chooser.
		new File(images.get(0).getPath()).mkdir();
		assertFalse(_Activity._Sharing.shareTextAndPNG("My deal", png, 13));
		frame();
		assertTrue(ShadowGame.calls().contains("sharingComplete 13 false null"));
	}

	private Bitmap pick(long callback, int format, boolean crop) throws Exception {
		// A 400 × 200 PNG written to external storage stands as the picked file.
		File picture = new File(Environment.getExternalStorageDirectory(), "picked.png");
		try(FileOutputStream output = new FileOutputStream(picture)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		assertTrue(_Activity._PhotoPicker.pickPhoto(callback, format, crop, true, false, 100, 100));
		shadowOf(_Activity).receiveResult(lastStarted(1003), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		frame();
		byte[] bytes = ShadowGame.lastBytes();
		// Success is reported with the byte count of the returned image, which is then decoded for
		// its size.
		assertTrue(ShadowGame.calls().contains("photoPickerComplete " + callback + " true " + bytes.length + " bytes"));
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	@Test
	public void aPickedPhotoComesBackRescaledOrCroppedSquareWithSuccess() throws Exception {
		Bitmap rescaled = pick(21, PhotoPicker.PICKER_FORMAT_PNG, false);
		// Without crop the picture comes back 50 × 50; with crop, a 100 × 100 square.
		assertEquals(Arrays.asList(50, 50), Arrays.asList(rescaled.getWidth(), rescaled.getHeight()));
		Bitmap cropped = pick(22, PhotoPicker.PICKER_FORMAT_JPG, true);
		assertEquals(Arrays.asList(100, 100), Arrays.asList(cropped.getWidth(), cropped.getHeight()));

		_Activity._PhotoPicker.pickPhoto(23, PhotoPicker.PICKER_FORMAT_PNG, false, false, false, 100, 100);
		shadowOf(_Activity).receiveResult(lastStarted(1003), Activity.RESULT_CANCELED, null);
		frame();
		// A cancelled picker reports false and null bytes.
		assertTrue(ShadowGame.calls().contains("photoPickerComplete 23 false null"));
	}

	/**
	 * The contacts app's provider: contacts 1 and 2, each with one e-mail address.
	 */
	public static class ContactsProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if(uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
				contacts.addRow(new Object[] { "1" });
				contacts.addRow(new Object[] { "2" });
				return contacts;
			}
			MatrixCursor emails = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
			emails.addRow(new Object[] { "player" + (selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment()) + "@example.com" });
			return emails;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	@Test
	public void contactsListEveryEmailAndThePickedOneReachesTheEngine() {
		// Registering under the contacts authority makes the helper's queries reach this provider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		assertEquals(Arrays.asList("player1@example.com", "player2@example.com"), _Activity._Contacts.getAllContactEmails());

		_Activity._Contacts.showContactPicker(41);
		Uri picked = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "7");
		shadowOf(_Activity).receiveResult(lastStarted(1004), Activity.RESULT_OK, new Intent().setData(picked));
		_Activity._Contacts.showContactPicker(42);
		shadowOf(_Activity).receiveResult(lastStarted(1004), Activity.RESULT_CANCELED, null);
		frame();
		// A cancelled pick reaches the engine as "null".
		assertTrue(ShadowGame.calls().containsAll(Arrays.asList("contactPickerComplete 41 player7@example.com", "contactPickerComplete 42 null")));
	}

	@Test
	public void theMessageComposerCarriesTheMessageAndReportsBack() {
		_Activity._MessageComposer.showMessageComposer(31, "A deal for you", "Deal 7", "friend@example.com");
		Intent chooser = lastStarted(1005);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The recipient goes in as a one-element array, while subject and body are plain string
		// extras.
		assertArrayEquals(new String[] { "friend@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("A deal for you", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Deal 7", send.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(_Activity).receiveResult(chooser, Activity.RESULT_OK, null);
		frame();
		assertTrue(ShadowGame.calls().contains("messageComposerComplete 31 2"));
	}
}
