/*
 * Checks the content provider under the net.sellenex.app.cam authority through the application's
 * ContentResolver. A name of the form cap_ plus digits plus .jpg can be written, read back and
 * reports image/jpeg. Query, insert, delete and update all do nothing. Any other name, or an
 * unwritten photo, fails with FileNotFoundException.
 */
package net.sellenex.app;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CamProviderTest
{
	final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * The name is appended exactly as given, so an escape such as %2F stays inside the single path
	 * segment.
	 */
	static Uri cam(String name){ return Uri.parse("content://net.sellenex.app.cam/" + name); }

	@Test public void photoWrittenThenReadBack() throws Exception {
		Uri u = cam("cap_123.jpg");
		try(OutputStream os = cr.openOutputStream(u)){ os.write("jpeg".getBytes()); }
		try(InputStream is = cr.openInputStream(u)){ assertEquals("jpeg", new String(is.readAllBytes())); }
		assertEquals("image/jpeg", cr.getType(u));
		assertNull(cr.query(u, null, null, null, null));
		assertNull(cr.insert(u, null));
		assertEquals(0, cr.delete(u, null, null));
		assertEquals(0, cr.update(u, null, null, null));
	}

	@Test public void otherNamesAreRefused() throws Exception {
		// Each name breaks the cap_ plus digits plus .jpg form: it has no digits, the wrong
		// extension, a letter among the digits, a prefix, an escaped slash, or is empty.
		for(String name : new String[]{"cap_.jpg", "cap_12.png", "cap_1a.jpg", "x_cap_1.jpg", "..%2Fcap_1.jpg", ""}){
			try{ cr.openOutputStream(cam(name)).close(); fail(name); }
			catch(FileNotFoundException expected){}
		}
		// The name matches the form, but nothing was written under it, so reading must still fail.
		try{ cr.openInputStream(cam("cap_999.jpg")).close(); fail("missing file"); }
		catch(FileNotFoundException expected){}
	}
}
