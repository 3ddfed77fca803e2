/*
 * Stand-in for the system WebView's WebChromeClient.FileChooserParams.parseResult, which Robolectric
 * lacks (it has no WebView provider). Applied to every Robolectric run through robolectric.properties.
 * It returns the URIs that a picker handed back: the result's data, or each item of its ClipData;
 * null when the result is not OK or holds none.
 */
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams
{
	@Implementation
	protected static Uri[] parseResult(int resultCode, Intent data){
		if(resultCode != Activity.RESULT_OK || data == null) return null;
		ClipData clip = data.getClipData();
		if(clip != null && clip.getItemCount() > 0){
			Uri[] out = new Uri[clip.getItemCount()];
			for(int i = 0; i < out.length; i++) out[i] = clip.getItemAt(i).getUri();
			return out;
		}
		return data.getData() == null ? null : new Uri[]{ data.getData() };
	}
}
