/*
 * Content provider that opens only files named cap_ followed by digits and .jpg inside the app
 * cache's cam folder, so that a camera app given a content URI can write a captured photo there
 * and the app can read it back. Opening for write creates the file; query, insert, delete and
 * update return empty results.
 */
package net.sellenex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Sirve SOLO los archivos de su caché "cam/cap_*.jpg" que la propia app usa
 * para una foto desde la cámara (la app de cámara escribe ahí la foto).
 */
public class CamProvider extends ContentProvider
{
	public boolean onCreate(){ return true; }

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		String name = uri.getLastPathSegment();
		// The pattern allows only digits between the prefix and the extension, so any other last
		// segment, or a URI with no path, is refused before a path is built.
		if(name == null || !name.matches("cap_[0-9]+\\.jpg")) throw new FileNotFoundException();

		File dir = new File(getContext().getCacheDir(), "cam");
		dir.mkdirs();
		File file = new File(dir, name);

		// el nombre ya se validó arriba; con "w" se abre para escribir y se crea si no existe
		int m = mode.contains("w") ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE : ParcelFileDescriptor.MODE_READ_ONLY;

		return ParcelFileDescriptor.open(file, m);
	}

	public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort){ return null; }
	public String getType(Uri uri){ return "image/jpeg"; }
	public Uri insert(Uri uri, ContentValues values){ return null; }
	public int delete(Uri uri, String sel, String[] selArgs){ return 0; }
	public int update(Uri uri, ContentValues values, String sel, String[] selArgs){ return 0; }
}
