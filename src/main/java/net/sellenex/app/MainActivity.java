/*
 * Wraps one site in a full-screen WebView with a thin progress bar, loading SITE or restoring
 * saved WebView state. Every navigation passes through route, which decides between the WebView,
 * another app, or dropping it, and main-frame errors swap in the OFFLINE page. Camera and
 * geolocation requests from pages are answered at once or parked in pending fields until
 * onRequestPermissionsResult answers them. File inputs go openChooser, then an optional CAMERA
 * request, then launchChooser, onActivityResult and finishChooser, with chooserCb, chooserParams
 * and camFile shared between these steps. Camera photos are written through CamProvider's content
 * URI and purged after 24 hours at startup.
 */
package net.sellenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;

public class MainActivity extends Activity
{
	// App que envuelve el sitio en un WebView.
	// POLITICA DE RUTAS:
	//  (a) http/https -> dentro del WebView, salvo Telegram/WhatsApp que van a su app
	//  (b) file/content/javascript/data/about -> se ignoran
	//  (c) intent: -> al OS; si falla, browser_fallback_url http(s) en el WebView
	//  (d) demas esquemas -> al OS (Intent VIEW)
	private static final String HOST = "portal.example";
	/**
	 * SITE is also built into the OFFLINE page's Try again button, so a retry reloads this home
	 * route.
	 */
	private static final String SITE = "https://portal.example/?_route=home&source=app";

	private WebView web;
	private ProgressBar bar;

	/**
	 * At most one page callback is held; it is answered exactly once, by finishChooser or by
	 * openChooser when a newer chooser replaces it.
	 */
	private ValueCallback<Uri[]> chooserCb;
	private WebChromeClient.FileChooserParams chooserParams;
	/**
	 * Set by launchChooser and read by onActivityResult when the result carries no URI.
	 */
	private File camFile;

	/**
	 * Page camera request waiting for the CAMERA dialog; cleared once answered or when the WebView
	 * cancels it.
	 */
	private PermissionRequest pendingPerm;
	private GeolocationPermissions.Callback pendingGeoCb;
	/**
	 * Origin handed back with pendingGeoCb when the location dialog is answered.
	 */
	private String pendingGeoOrigin;

	/**
	 * REQ_FILE serves both the chooser and the direct camera launch; REQ_CAM_FILE only gates the
	 * chooser on the CAMERA dialog.
	 */
	private static final int REQ_FILE=101, REQ_CAM_WEB=102, REQ_CAM_FILE=103, REQ_LOC=104;

	private static final String OFFLINE =
		"<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>" +
		"<body style='margin:0;background:#03152F;color:#fff;font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;text-align:center'>" +
		"<div style='padding:24px'><h2>You are offline</h2><p style='opacity:.8'>Check your connection and try again.</p>" +
		"<button style='border:0;border-radius:10px;padding:12px 26px;font-size:16px;font-weight:bold' " +
		"onclick=\"location.replace('" + SITE + "')\">Try again</button></div></body></html>";

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);

		// Color de barra de estado/nav solido, igual al fondo
		int navy = Color.parseColor("#03152F");
		getWindow().setStatusBarColor(navy);
		getWindow().setNavigationBarColor(navy);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(navy);
		web = new WebView(this);
		// The bar is added after the WebView so it is drawn over the top of the page.
		root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		bar.setMax(100);
		bar.getProgressDrawable().setColorFilter(Color.parseColor("#67C62F"), PorterDuff.Mode.SRC_IN);
		bar.setVisibility(View.GONE);
		float dp = getResources().getDisplayMetrics().density;
		// The bar is 3 dp high; at density 2.75 that is (int)8.25 = 8 px.
		root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(3 * dp)));
		setContentView(root);

		// Runs before any chooser can create a new capture, so only photos older than 24 hours are
		// removed.
		cleanCamCache();
		WebSettings s = web.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setMediaPlaybackRequiresUserGesture(false);
		// Pages loaded over https cannot pull in http subresources.
		s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		s.setUserAgentString(s.getUserAgentString() + " DGTApp/1.0");

		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		cm.setAcceptThirdPartyCookies(web, true);

		web.setWebViewClient(new WebViewClient(){
			// Returning true keeps the WebView from loading the URL; false lets it load.
			public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ return route(r.getUrl()); }
			public void onPageStarted(WebView v, String u, Bitmap b){ bar.setVisibility(View.VISIBLE); }
			// Flushing after each page writes cookies to storage, so the session outlives a
			// process kill.
			public void onPageFinished(WebView v, String u){ bar.setVisibility(View.GONE); CookieManager.getInstance().flush(); }
			public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e){
				// Only main-frame failures show OFFLINE; a failed image or iframe leaves the page
				// as it is.
				if(r.isForMainFrame()) showOffline();
			}
		});

		web.setWebChromeClient(new WebChromeClient(){
			// Visibility follows progress: any value under 100 shows the bar, and 100 hides it.
			public void onProgressChanged(WebView v, int p){ bar.setProgress(p); bar.setVisibility(p<100 ? View.VISIBLE : View.GONE); }
			// <input type=file>
			public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p){ return openChooser(cb, p); }
			// getUserMedia: solo camara y solo para el propio host
			public void onPermissionRequest(PermissionRequest r){ runOnUiThread(()->handlePermission(r)); }
			// The identity check keeps a cancellation of an older request from dropping a newer
			// pending one.
			public void onPermissionRequestCanceled(PermissionRequest r){ if(pendingPerm == r) pendingPerm = null; }
			// navigator.geolocation
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb){ handleGeo(origin, cb); }
			public void onGeolocationPermissionsHidePrompt(){ pendingGeoCb = null; }
		});

		web.setDownloadListener(new DownloadListener(){
			public void onDownloadStart(String u, String ua, String cd, String mime, long len){
				// descargas -> a la app del sistema que abra la URL
				openExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
			}
		});

		// Restoring brings back the WebView history instead of reloading SITE.
		if(saved != null) web.restoreState(saved);
		else web.loadUrl(SITE);
	}

	@Override protected void onSaveInstanceState(Bundle out){ super.onSaveInstanceState(out); web.saveState(out); }
	@Override protected void onPause(){ super.onPause(); CookieManager.getInstance().flush(); }

	@Override
	public void onBackPressed(){
		// boton ATRAS: historial del WebView; en la raiz, sale de la app.
		if(web.canGoBack()) web.goBack(); else super.onBackPressed();
	}

	private void showOffline(){
		// location.replace in the button swaps this page out of history, so Back does not return
		// to it.
		web.loadDataWithBaseURL(null, OFFLINE, "text/html", "utf-8", null);
	}

	/**
	 * Returns true whenever the WebView must not load the URL itself; for example, tel:123 reaches
	 * the last branch, is sent to the OS, and returns true.
	 */
	private boolean route(Uri u){
		// A missing scheme becomes an empty string, so it falls through to the final ACTION_VIEW
		// branch.
		String scheme = u.getScheme()==null ? "" : u.getScheme().toLowerCase();
		if(scheme.equals("http") || scheme.equals("https")){
			String host = u.getHost()==null ? "" : u.getHost().toLowerCase();
			// Telegram y WhatsApp -> su app; el resto de http(s) se carga en el WebView
			if(host.equals("t.me") || host.equals("telegram.me") || host.equals("wa.me")
			|| host.equals("api.whatsapp.com") || host.equals("chat.whatsapp.com")){
				openExternal(new Intent(Intent.ACTION_VIEW, u));
				return true;
			}
			return false;
		}
		// These schemes are consumed without being loaded or passed on.
		if(scheme.equals("file") || scheme.equals("content") || scheme.equals("javascript")
		|| scheme.equals("data") || scheme.equals("about")) return true; // no se cargan
		if(scheme.equals("intent")){
			try{
				// intent:... -> solo como BROWSABLE, sin componente ni selector explicitos
				Intent it = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
				// Adding BROWSABLE and clearing component and selector leaves the OS to resolve
				// the intent only among activities that accept browsable intents, never a class
				// named in the URI.
				it.addCategory(Intent.CATEGORY_BROWSABLE); it.setComponent(null); it.setSelector(null);
				startActivity(it);
			}catch(Exception e){
				// sin app instalada que lo maneje: fallback web del propio intent, si es http(s)
				try{
					// The URI is parsed again because the first parse is scoped to the try block;
					// if parsing was what failed, this throws too and nothing loads.
					String fb = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url");
					// Only values starting with http are loaded; a fallback such as market:x is
					// skipped.
					if(fb != null && fb.startsWith("http")) web.loadUrl(fb);
				}catch(Exception ignore){}
			}
			return true;
		}
		// cualquier otro esquema no-web (tel:, mailto:, market:, etc.) -> al OS
		try{ startActivity(new Intent(Intent.ACTION_VIEW, u)); }catch(ActivityNotFoundException e){}
		return true;
	}

	private void openExternal(Intent it){
		try{ startActivity(it); }catch(ActivityNotFoundException e){ /* sin app que lo maneje */ }
	}

	private boolean hostOk(Uri u){
		String h = u == null ? null : u.getHost();
		// Accepts the exact host or any subdomain: a.portal.example passes, while xportal.example
		// fails because the suffix must start with a dot.
		return h != null && (h.equals(HOST) || h.endsWith("." + HOST));
	}

	private boolean hasLoc(){
		// basta con ubicacion fina O aproximada
		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private void handleGeo(final String origin, final GeolocationPermissions.Callback cb){
		// Origins outside HOST are refused without a prompt; the last false means the decision is
		// not retained.
		if(!hostOk(Uri.parse(origin))){ cb.invoke(origin, false, false); return; }
		if(hasLoc()){ cb.invoke(origin, true, false); return; }
		// Only one geolocation prompt is parked; a newer one overwrites the callback and origin.
		pendingGeoCb = cb; pendingGeoOrigin = origin;
		requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_LOC);
	}

	private boolean hasCam(){
		return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private void handlePermission(PermissionRequest r){
		boolean cam = false;
		// Audio or other resources in the same request are never granted; only video capture is,
		// and only when it was asked for.
		for(String s : r.getResources())
			if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(s)) cam = true;
		if(!cam || !hostOk(r.getOrigin())){ r.deny(); return; }
		if(hasCam()){ r.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE }); return; }
		pendingPerm = r;
		requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAM_WEB);
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] perms, int[] res){
		// Only the first result is checked, which fits the single-permission CAMERA requests.
		boolean ok = res.length>0 && res[0]==PackageManager.PERMISSION_GRANTED;
		if(code==REQ_CAM_WEB){
			// concede solo VIDEO_CAPTURE
			if(pendingPerm!=null){
				if(ok) pendingPerm.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
				else pendingPerm.deny();
				pendingPerm=null;
			}
		}else if(code==REQ_LOC){
			// basta con que se conceda uno de los dos permisos de ubicacion
			boolean anyLoc=false;
			// Either fine or coarse location being granted is enough.
			for(int r : res) if(r==PackageManager.PERMISSION_GRANTED) anyLoc=true;
			if(pendingGeoCb!=null){ pendingGeoCb.invoke(pendingGeoOrigin, anyLoc, false); pendingGeoCb=null; pendingGeoOrigin=null; }
		}else if(code==REQ_CAM_FILE){ launchChooser(ok);
		}else super.onRequestPermissionsResult(code, perms, res);
	}

	// --- <input type=file> ---

	private boolean openChooser(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p){
		// A previous unanswered chooser gets null before being replaced.
		if(chooserCb!=null) chooserCb.onReceiveValue(null);
		chooserCb = cb; chooserParams = p;
		// con capture y sin permiso de camara: pedirlo antes de abrir
		if(p.isCaptureEnabled() && !hasCam()){
			requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAM_FILE);
			// Returning true tells the WebView the chooser is handled; launchChooser then runs
			// from onRequestPermissionsResult with the grant result.
			return true;
		}
		launchChooser(true);
		return true;
	}

	// ¿el input acepta imagenes? (solo entonces se ofrece la camara)
	private boolean acceptsImage(String[] mimes){
		// A null or empty list means no filter, so the camera is offered.
		if(mimes==null || mimes.length==0) return true; // lista vacia = acepta todo (incl. imagenes)
		boolean anyNonEmpty=false;
		for(String m : mimes){
			if(m==null || m.length()==0) continue;
			anyNonEmpty=true;
			m=m.toLowerCase();
			if(m.startsWith("image") || m.startsWith("*/") || m.endsWith(".jpg") || m.endsWith(".jpeg") || m.endsWith(".png")) return true;
		}
		// For example, {"", null} returns true, while {"application/pdf"} returns false.
		return !anyNonEmpty; // todas vacias == sin filtro efectivo; solo no-vacias sin imagen → sin camara
	}

	private void launchChooser(boolean ok){
		// Reset first so a file from an earlier capture is never returned for this chooser.
		camFile=null;
		Intent camIntent=null;
		// ok is false when the CAMERA dialog was denied, which leaves only the file picker.
		if(ok && hasCam() && acceptsImage(chooserParams.getAcceptTypes())){
			File dir=new File(getCacheDir(),"cam");
			camFile=new File(dir,"cap_"+System.currentTimeMillis()+".jpg");
			camFile.getParentFile().mkdirs();
			// The last segment is cap_ followed by the current millis and .jpg, which matches the
			// only name pattern CamProvider opens.
			Uri uri=Uri.parse("content://"+getPackageName()+".cam/"+camFile.getName());
			// EXTRA_OUTPUT: la camara escribe la foto completa en la cache, a traves de CamProvider
			camIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// Carrying the URI in ClipData makes the read and write grant flags apply to it for
			// the camera app.
			camIntent.setClipData(ClipData.newRawUri("", uri));
			camIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		try{
			// con capture → disparar SOLO la cámara (sin preguntar)
			if(camIntent!=null && chooserParams.isCaptureEnabled())
				startActivityForResult(camIntent, REQ_FILE);
			else{
				// Builds the picker intent from the input's accept types.
				Intent fileInt=chooserParams.createIntent();
				Intent wrapper=Intent.createChooser(fileInt, "Choose file");
				// The camera is offered as an extra entry next to the file pickers.
				if(camIntent!=null) wrapper.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camIntent});
				startActivityForResult(wrapper, REQ_FILE);
			}
		}catch(Exception ex){
			// If launching throws, the page still gets its null answer instead of waiting.
			finishChooser(null);
		}
	}

	private void finishChooser(Uri[] r){
		if(chooserCb!=null){ chooserCb.onReceiveValue(r); chooserCb=null; }
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data){
		if(req!=REQ_FILE){ super.onActivityResult(req,res,data); return; }
		Uri[] out=null;
		if(res==RESULT_OK){
			// A picker returns a URI or ClipData; with neither, the camera photo is used only if
			// it exists and is non-empty.
			if(data!=null && (data.getData()!=null || data.getClipData()!=null))
				out=WebChromeClient.FileChooserParams.parseResult(res,data);
			else if(camFile!=null && camFile.exists() && camFile.length()>0)
				out=new Uri[]{ Uri.fromFile(camFile) };
		}
		// Cancel, failure or a missing photo all answer the page with null.
		finishChooser(out);
	}

	// limpia fotos de cámara con más de 24h
	private void cleanCamCache(){
		File dir=new File(getCacheDir(),"cam");
		// listFiles returns null when the folder does not exist yet, as on first run.
		File[] fs=dir.listFiles(); if(fs==null) return;
		// The cutoff is 24 × 3600 × 1000 = 86,400,000 ms before now.
		long limit=System.currentTimeMillis()-24L*3600*1000;
		for(File f : fs) if(f.lastModified()<limit) f.delete();
	}
}
