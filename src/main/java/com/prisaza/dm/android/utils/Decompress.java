/*
 * Unpacks a zip archive, read from the app's assets or from a file, into a target directory,
 * creating the directories it needs. The constructor normalizes the target path and creates it;
 * unzip then walks the entries in order, makes directories for directory entries, and copies each
 * file entry through storageFile. File entries whose resolved path lies outside the target are
 * skipped, and any exception stops the walk, making unzip return false.
 */
package com.prisaza.dm.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress
{
	/**
	 * A zip path with this prefix is opened from the app's assets, with the prefix removed, but
	 * only when a context was given.
	 */
	public static final String FILE_ASSETS_PREFIX = "assets://";
	private static final String TAG = "utils::Decompress";
	private String location;
	private final Context context;

	private final String zipFile;

	public Decompress(Context context, String zipFile, String location)
	{
		this.context = context;
		this.zipFile = zipFile;
		this.location = location;

		// Entry names are appended straight to location, so it must end with a separator: "maps"
		// plus "a.txt" would otherwise give "mapsa.txt".
		if (!this.location.endsWith(File.separator))
		{
			this.location = this.location + File.separator;
		}

		checkDir("");
	}

	private void checkDir(String dir)
	{
		// dir is relative to location; an empty string means the target directory itself.
		File f = new File(location + dir);

		if (!f.isDirectory())
		{
			f.mkdirs();
		}
	}

	private static void logError(String msg)
	{
		Log.e(TAG, msg);
	}

	private static void logInfo(String msg)
	{
		Log.i(TAG, msg);
	}

	/**
	 * An IndexOutOfBoundsException is only logged, so unzip goes on with the next entry;
	 * IOExceptions, a FileNotFoundException for a file that can't be created included, reach the caller.
	 */
	private void storageFile(InputStream zipStream, File dstFile) throws IOException
	{
		FileOutputStream fout = null;
		try
		{
			// Creates missing parent directories, since a file entry may come before, or without,
			// an entry for its directory.
			File parentDir = new File(dstFile.getParent());
			if (!parentDir.exists())
			{
				parentDir.mkdirs();
			}

			fout = new FileOutputStream(dstFile);
			byte[] buffer = new byte[4 * 1024];
			int byteCount;
			// On a ZipInputStream, read returns -1 at the end of the current entry, so this copies
			// just the one entry in 4 KB chunks.
			while ((byteCount = zipStream.read(buffer, 0, buffer.length)) != -1)
				fout.write(buffer, 0, byteCount);
		}
		catch (FileNotFoundException e)
		{
			logError("Decompress FileNotFoundException");
			e.printStackTrace();
			throw e;
		}
		catch (IndexOutOfBoundsException e)
		{
			logError("Decompress IndexOutOfBoundsException");
			e.printStackTrace();
		}
		finally
		{
			if (fout != null)
			{
				try
				{
					fout.close();
				}
				catch (IOException e)
				{
					logError("Decompress");
				}
			}
		}
	}

	public boolean unzip()
	{
		logInfo("Start unzip " + zipFile + " into " + location);
		final long ts0 = System.currentTimeMillis();

		boolean ok = false;
		ZipInputStream zin = null;
		try
		{
			InputStream fin;
			if (zipFile.startsWith(FILE_ASSETS_PREFIX) && context != null)
			{
				String path = zipFile.substring(FILE_ASSETS_PREFIX.length());
				fin = context.getAssets().open(path);
			}
			else
			{
				fin = new FileInputStream(zipFile);
			}

			zin = new ZipInputStream(new BufferedInputStream(fin));
			// The canonical base with a trailing separator keeps a sibling like /data/maps2/x from
			// passing a prefix check against /data/maps.
			String basePath = new File(location).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath = basePath + File.separator;
			}
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null)
			{
				// Directory entries are created as given, without the outside-target check that
				// file entries get.
				if (ze.isDirectory())
				{
					checkDir(ze.getName());
				}
				else
				{
					final long tp0 = System.currentTimeMillis();
					File dstFile = new File(location + ze.getName());
					// skip entries that would be written outside the target directory
					if (!dstFile.getCanonicalPath().startsWith(basePath))
					{
						zin.closeEntry();
						continue;
					}
					// An IOException here stops the whole loop; files written by earlier entries
					// remain on disk.
					storageFile(zin, dstFile);
					logInfo(ze.getName() + ' ' + dstFile.length() + "bytes" +
							String.format(Locale.ENGLISH, " %.3fms ", ((System.currentTimeMillis() - tp0) / 1000d)));
					zin.closeEntry();
				}

			}
			zin.close();
			// ok becomes true only after every entry was handled and the stream closed.
			ok = true;
		}
		catch (Exception e)
		{
			// Any failure, including a missing asset or file, returns false.
			if (zin != null)
			{
				try
				{
					zin.close();
					ok = false;
				}
				catch (IOException e1)
				{
				}
			}
		}
		finally
		{
			if (zin != null)
			{
				try
				{
					zin.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		// Elapsed time is logged whether the unzip succeeded or failed.
		final long ts1 = System.currentTimeMillis();
		logInfo("Time unzip " + zipFile + String.format(Locale.ENGLISH, " in %.3f sec ", ((ts1 - ts0) / 1000d)));
		return ok;
	}
}
