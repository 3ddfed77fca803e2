/*
 * Drives the launcher activity under Robolectric and checks its full-screen WebView shell. It
 * covers the settings and bar colours at launch, how the WebViewClient routes each kind of link,
 * the offline page, the progress bar, downloads and back navigation. It then checks how page
 * camera, location and file-upload requests pass through Android permission dialogs and the camera
 * provider. Tests reach the views by their position and the clients through the ShadowWebView.
 * Every answer handed back to the page goes into one shared list, so assertions check both content
 * and order.
 */
package net.sellenex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The first URL the activity must load, and the one its offline page retries.
	 */
	static final String SITE = "https://portal.example/?_route=home&source=app";
	static final int NAVY = Color.parseColor("#03152F");

	Application app;
	/**
	 * Kept so a test can recreate the activity; after ctl.recreate(), act, web and bar must be
	 * fetched again through bind because they point into the old instance.
	 */
	ActivityController<? extends Activity> ctl;
	Activity act;
	WebView web;
	ProgressBar bar;
	/** Answers that the page's callbacks got, in order. */
	List<Object> answers = new ArrayList<>();

	/**
	 * Only the application is fetched here; each test calls launch itself, because some must
	 * prepare files or permissions before the activity starts.
	 */
	@Before public void setUp(){ app = RuntimeEnvironment.getApplication(); }

	/** Starts the activity that the manifest's launcher entry names, as the launcher does. */
	void launch() throws Exception {
		// The activity class is resolved from the launch intent's component rather than named;
		// with no launcher entry, getLaunchIntentForPackage returns null and this line throws.
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ctl = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main);
		// setup() runs the activity through create, start, resume and visible, so the initial load
		// has happened before any assertion.
		act = ctl.setup().get();
		bind();
	}

	void bind(){
		// Assumes the root holds the WebView at index 0 and the ProgressBar at index 1; a change
		// to that order breaks every test through these casts.
		ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		web = (WebView) root.getChildAt(0);
		bar = (ProgressBar) root.getChildAt(1);
	}

	/**
	 * The shadows expose the clients, loaded URLs, history and started activities that the real
	 * classes do not.
	 */
	ShadowWebView sw(){ return shadowOf(web); }
	ShadowActivity sa(){ return shadowOf(act); }
	WebViewClient client(){ return sw().getWebViewClient(); }
	WebChromeClient chrome(){ return sw().getWebChromeClient(); }

	/**
	 * True means the app consumed the link; false means the WebView loads it itself.
	 */
	boolean open(String url){ return client().shouldOverrideUrlLoading(web, req(url, true)); }

	/**
	 * Only the URL and the main-frame flag vary; every request claims a user gesture, no redirect
	 * and GET.
	 */
	static WebResourceRequest req(String url, boolean mainFrame){
		return new WebResourceRequest(){
			public Uri getUrl(){ return Uri.parse(url); }
			public boolean isForMainFrame(){ return mainFrame; }
			public boolean isRedirect(){ return false; }
			public boolean hasGesture(){ return true; }
			public String getMethod(){ return "GET"; }
			public Map<String, String> getRequestHeaders(){ return Map.of(); }
		};
	}

	/**
	 * Answers the permission dialog that the activity opened, as the system does, granting the
	 * permissions whose result is PERMISSION_GRANTED; returns the permissions that it asked for.
	 */
	List<String> answerDialog(int... results){
		// The intent is taken from the shadow, so a later call sees the next activity started for
		// result.
		Intent dlg = sa().getNextStartedActivityForResult().intent;
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dlg.getAction());
		String[] perms = dlg.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		// results needs one entry per requested permission, in the same order; granting through
		// the shadow first makes later permission checks agree with what the dialog reports.
		for(int i = 0; i < perms.length; i++) if(results[i] == PackageManager.PERMISSION_GRANTED) grant(perms[i]);
		// Answers the request with the permission names and per-permission results as extras, the
		// way the system permission activity does.
		sa().receiveResult(dlg, Activity.RESULT_OK, new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		return Arrays.asList(perms);
	}

	void grant(String... perms){ shadowOf(app).grantPermissions(perms); }

	@Test public void launchLoadsSiteFullScreen() throws Exception {
		launch();
		assertEquals(SITE, sw().getLastLoadedUrl());
		WebSettings s = web.getSettings();
		assertTrue(s.getJavaScriptEnabled());
		assertTrue(s.getDomStorageEnabled());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
		// Only the suffix is checked, so the WebView's default user-agent text may vary.
		assertTrue(s.getUserAgentString().endsWith(" DGTApp/1.0"));
		assertTrue(CookieManager.getInstance().acceptCookie());
		assertEquals(NAVY, act.getWindow().getStatusBarColor());
		assertEquals(NAVY, act.getWindow().getNavigationBarColor());
		assertEquals(View.GONE, bar.getVisibility());
		// 100 matches the top of the range that onProgressChanged reports.
		assertEquals(100, bar.getMax());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
		assertEquals(app.getString(R.string.app_name), act.getTitle());
		assertNull(act.getActionBar());
	}

	@Test public void recreatedActivityRestoresHistoryInsteadOfReloading() throws Exception {
		launch();
		sw().pushEntryToHistory(SITE);
		sw().pushEntryToHistory("https://portal.example/cart");
		// The two pushed entries stand for a session that reached the cart; after recreate, the
		// saved state must bring back the last entry instead of loading SITE again.
		ctl.recreate();
		act = ctl.get(); bind();
		assertEquals("https://portal.example/cart", sw().getLastLoadedUrl());
	}

	@Test public void webLinksStayAndMessengerLinksGoToTheirApp() throws Exception {
		launch();
		// Plain http and https links, even to another host, return false and start nothing, so
		// they open inside the WebView.
		assertFalse(open("https://portal.example/page"));
		assertFalse(open("http://other.example/"));
		assertNull(sa().getNextStartedActivity());
		// Host matching ignores case, as WA.me shows; each messenger link is consumed and handed
		// on unchanged as ACTION_VIEW.
		for(String u : new String[]{"https://t.me/x", "https://telegram.me/x", "https://WA.me/1", "https://api.whatsapp.com/send", "https://chat.whatsapp.com/g"}){
			assertTrue(u, open(u));
			Intent it = sa().getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, it.getAction());
			assertEquals(u, it.getData().toString());
		}
	}

	@Test public void localAndScriptSchemesAreDropped() throws Exception {
		launch();
		// Each of these is consumed yet starts nothing and loads nothing, so the page stays on
		// SITE.
		for(String u : new String[]{"file:///sdcard/x", "content://a/b", "javascript:alert(1)", "data:text/html,x", "about:blank"})
			assertTrue(u, open(u));
		assertNull(sa().getNextStartedActivity());
		assertEquals(SITE, sw().getLastLoadedUrl());
	}

	@Test public void intentLinkGoesToOsAsBrowsableWithoutComponentOrSelector() throws Exception {
		launch();
		assertTrue(open("intent://scan/#Intent;scheme=zxing;component=com.evil/.Steal;SEL;action=x;end"));
		Intent it = sa().getNextStartedActivity();
		assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(it.getComponent());
		assertNull(it.getSelector());
		assertEquals("zxing://scan/", it.getData().toString());
	}

	@Test public void intentLinkWithNoAppLoadsOnlyItsWebFallback() throws Exception {
		launch();
		// checkActivities(true) makes startActivity fail when no app resolves the intent, which
		// forces the fallback path.
		shadowOf(app).checkActivities(true);
		assertTrue(open("intent://x/#Intent;scheme=noapp;S.browser_fallback_url=https%3A%2F%2Fportal.example%2Ffb;end"));
		assertEquals("https://portal.example/fb", sw().getLastLoadedUrl());
		// A market: fallback is not loaded; the link is still consumed and the last loaded URL
		// stays the first fallback.
		assertTrue(open("intent://y/#Intent;scheme=noapp;S.browser_fallback_url=market%3A%2F%2Fdetails;end"));
		assertEquals("https://portal.example/fb", sw().getLastLoadedUrl());
	}

	@Test public void otherSchemesGoToOsAsView() throws Exception {
		launch();
		assertTrue(open("tel:123"));
		Intent it = sa().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("tel:123", it.getDataString());
		// With no app for it, the link is still consumed.
		shadowOf(app).checkActivities(true);
		// Here the start fails, and open must still return true rather than let the WebView try
		// mailto itself.
		assertTrue(open("mailto:a@b.c"));
	}

	@Test public void mainFrameErrorShowsOfflinePageRetryingSite() throws Exception {
		launch();
		// A failed subresource, not in the main frame, must not replace the page; the error
		// argument is null in both calls.
		client().onReceivedError(web, req("https://portal.example/img.png", false), null);
		assertNull(sw().getLastLoadDataWithBaseURL());
		client().onReceivedError(web, req(SITE, true), null);
		// The offline page is loaded as data with a base URL; retrying through location.replace
		// keeps the error page out of history.
		String page = sw().getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Try again"));
		assertTrue(page.contains("location.replace('" + SITE + "')"));
	}

	@Test public void progressBarFollowsPageLoad() throws Exception {
		launch();
		client().onPageStarted(web, SITE, null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Progress below 100 shows the bar and takes the value.
		chrome().onProgressChanged(web, 40);
		assertEquals(40, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
		chrome().onProgressChanged(web, 100);
		assertEquals(View.GONE, bar.getVisibility());
		// A stale 70 arriving after 100 is followed by onPageFinished, after which the bar must be
		// hidden.
		chrome().onProgressChanged(web, 70);
		client().onPageFinished(web, SITE);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test public void downloadOpensUrlInSystem() throws Exception {
		launch();
		// The listener gets the URL, user agent, disposition, MIME type and length; only the URL
		// is checked on the ACTION_VIEW intent.
		sw().getDownloadListener().onDownloadStart("https://portal.example/f.pdf", "ua", "attachment", "application/pdf", 10);
		Intent it = sa().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("https://portal.example/f.pdf", it.getDataString());
	}

	@Test public void backWalksHistoryThenLeaves() throws Exception {
		launch();
		sw().pushEntryToHistory(SITE);
		sw().pushEntryToHistory("https://portal.example/a");
		// The first press goes back inside the WebView instead of leaving; the second finishes the
		// activity.
		act.onBackPressed();
		assertEquals(1, sw().getGoBackInvocations());
		assertFalse(act.isFinishing());
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	// --- page camera ---

	class Perm extends PermissionRequest
	{
		/**
		 * Records grant and deny in answers, so a test sees which resources each request got, or
		 * "denied".
		 */
		final String origin; final String[] res;
		Perm(String origin, String... res){ this.origin = origin; this.res = res; }
		public Uri getOrigin(){ return Uri.parse(origin); }
		public String[] getResources(){ return res; }
		/**
		 * Granted resources are stored as a list so they compare equal to VIDEO.
		 */
		public void grant(String[] r){ answers.add(Arrays.asList(r)); }
		public void deny(){ answers.add("denied"); }
	}

	static final List<String> VIDEO = List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE);

	@Test public void pageCameraGrantedVideoOnlyForOwnHosts() throws Exception {
		launch();
		grant(Manifest.permission.CAMERA);
		// The subdomain of portal.example gets video only and loses audio. evilportal.example is
		// refused, so the host check is not a bare suffix match. An audio-only request is denied.
		chrome().onPermissionRequest(new Perm("https://shop.portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
		chrome().onPermissionRequest(new Perm("https://evilportal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
		chrome().onPermissionRequest(new Perm("https://portal.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
		assertEquals(List.of(VIDEO, "denied", "denied"), answers);
	}

	@Test public void pageCameraWaitsForDialog() throws Exception {
		launch();
		chrome().onPermissionRequest(new Perm("https://portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
		// Without CAMERA, the request stays unanswered until the dialog returns.
		assertTrue(answers.isEmpty());
		assertEquals(List.of(Manifest.permission.CAMERA), answerDialog(PackageManager.PERMISSION_GRANTED));
		assertEquals(List.of(VIDEO), answers);

		Perm cancelled = new Perm("https://portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		// CAMERA was granted by the first dialog and is revoked here so that a second dialog
		// opens.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		chrome().onPermissionRequest(cancelled);
		// The page cancels while the dialog is open; the later grant must not answer the cancelled
		// request, so answers keeps one entry.
		chrome().onPermissionRequestCanceled(cancelled);
		answerDialog(PackageManager.PERMISSION_GRANTED);
		assertEquals(List.of(VIDEO), answers);
	}

	@Test public void pageCameraDeniedWhenDialogDenied() throws Exception {
		launch();
		chrome().onPermissionRequest(new Perm("https://portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
		answerDialog(PackageManager.PERMISSION_DENIED);
		assertEquals(List.of("denied"), answers);
	}

	// --- page location ---

	void geo(String origin){ chrome().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + " " + allow + " " + retain)); }

	@Test public void pageLocationForOwnHostsAfterDialog() throws Exception {
		launch();
		// A foreign origin is refused at once, and no dialog opens.
		geo("https://evil.example");
		assertEquals(List.of("https://evil.example false false"), answers);
		assertNull(sa().getNextStartedActivityForResult());

		geo("https://maps.portal.example");
		assertEquals(1, answers.size());
		// Fine and coarse are asked together in that order; granting only coarse is enough to
		// allow location.
		assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
			answerDialog(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED));
		assertEquals("https://maps.portal.example true false", answers.get(1));

		// coarse location is now held, so no dialog opens
		geo("https://portal.example");
		assertNull(sa().getNextStartedActivityForResult());
		assertEquals("https://portal.example true false", answers.get(2));

		// With coarse revoked the dialog opens again, and denying both refuses the origin.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		geo("https://portal.example");
		answerDialog(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
		assertEquals("https://portal.example false false", answers.get(3));
	}

	// --- file upload ---

	static class Params extends WebChromeClient.FileChooserParams
	{
		final boolean capture; final String[] accept;
		Params(boolean capture, String... accept){ this.capture = capture; this.accept = accept; }
		public int getMode(){ return MODE_OPEN; }
		public String[] getAcceptTypes(){ return accept; }
		public boolean isCaptureEnabled(){ return capture; }
		public CharSequence getTitle(){ return null; }
		public String getFilenameHint(){ return null; }
		public Intent createIntent(){ return new Intent(Intent.ACTION_GET_CONTENT).setType(accept.length > 0 ? accept[0] : "*/*"); }
	}

	void choose(Params p){
		// Returning true keeps the callback; it records null or the URI list in answers.
		assertTrue(chrome().onShowFileChooser(web, r -> answers.add(r == null ? null : Arrays.asList(r)), p));
	}

	@Test public void imageInputOffersCameraAndReturnsItsPhoto() throws Exception {
		launch();
		grant(Manifest.permission.CAMERA);
		choose(new Params(false, "image/*"));
		// With CAMERA held and an image type, the picker is wrapped in ACTION_CHOOSER, and a
		// capture intent is the first initial intent.
		Intent chooser = sa().getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		Intent cam = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output URI has a numeric cap_ name, so the provider's naming rule accepts it.
		assertTrue(out.toString(), out.toString().matches("content://net\\.sellenex\\.app\\.cam/cap_[0-9]+\\.jpg"));

		// the camera app writes the photo through the granted URI
		try(OutputStream os = app.getContentResolver().openOutputStream(out)){ os.write(new byte[]{1, 2, 3}); }
		sa().receiveResult(chooser, Activity.RESULT_OK, new Intent());
		File photo = new File(new File(app.getCacheDir(), "cam"), out.getLastPathSegment());
		// The page receives a file URI under cacheDir/cam, not the content URI handed to the
		// camera.
		assertEquals(List.of(Uri.fromFile(photo)), answers.get(0));
	}

	@Test public void pickedFilesCancelAndMissingPhotoAnswerThePage() throws Exception {
		launch();
		choose(new Params(false));
		Intent chooser = sa().getNextStartedActivityForResult().intent;
		// A picked document's URI reaches the page unchanged.
		sa().receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
		assertEquals(List.of(Uri.parse("content://docs/1")), answers.get(0));

		choose(new Params(false));
		// Cancelling answers null.
		sa().receiveResult(sa().getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(answers.get(1));

		// CAMERA held: the camera entry is offered, but it wrote no photo
		grant(Manifest.permission.CAMERA);
		choose(new Params(false, "image/png"));
		// The camera was offered but no photo was written and no data came back, so the page gets
		// null.
		sa().receiveResult(sa().getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertNull(answers.get(2));

		// a newer chooser answers the older one null
		choose(new Params(false));
		// A second chooser opened before the first returns answers the first with null; the second
		// stays pending, so there are four answers.
		choose(new Params(false));
		assertEquals(4, answers.size());
		assertNull(answers.get(3));
	}

	@Test public void captureInputAsksForCameraThenOpensItAlone() throws Exception {
		launch();
		choose(new Params(true, "image/*"));
		// Without CAMERA a capture input asks for it, then opens the camera directly instead of a
		// chooser.
		assertEquals(List.of(Manifest.permission.CAMERA), answerDialog(PackageManager.PERMISSION_GRANTED));
		Intent it = sa().getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.getAction());
		assertNotNull(it.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	@Test public void cameraOnlyForImageInputs() throws Exception {
		launch();
		grant(Manifest.permission.CAMERA);
		choose(new Params(false, "application/pdf"));
		// A PDF-only input gets no camera entry.
		assertNull(sa().getNextStartedActivityForResult().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
		for(Params p : new Params[]{ new Params(false, "", null), new Params(false, ".PNG"), new Params(false, "*/*") }){
			choose(p);
			assertNotNull(sa().getNextStartedActivityForResult().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
		}
		// a capture input whose dialog is denied falls back to the file picker
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		choose(new Params(true, "image/*"));
		answerDialog(PackageManager.PERMISSION_DENIED);
		Intent it = sa().getNextStartedActivityForResult().intent;
		// After the denial, the plain chooser opens with no camera entry.
		assertEquals(Intent.ACTION_CHOOSER, it.getAction());
		assertNull(it.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
	}

	// --- photo clean-up ---

	@Test public void startDeletesPhotosOlderThanADay() throws Exception {
		// Files are made before launch because the clean-up runs when the activity starts.
		File dir = new File(app.getCacheDir(), "cam");
		dir.mkdirs();
		File old = new File(dir, "cap_1.jpg"), recent = new File(dir, "cap_2.jpg");
		old.createNewFile(); recent.createNewFile();
		// 25 and 23 hours straddle one day: 25 × 3,600,000 = 90,000,000 ms is past it, and 23 ×
		// 3,600,000 = 82,800,000 ms is not.
		old.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000);
		recent.setLastModified(System.currentTimeMillis() - 23L * 3600 * 1000);
		launch();
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}
}
