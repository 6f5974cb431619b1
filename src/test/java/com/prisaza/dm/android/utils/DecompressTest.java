/*
 * Tests Decompress.unzip, which extracts an archive named by a path into a target folder and
 * returns true only on success. The zip helper builds archives in memory from name/text pairs. The
 * cases cover a plain file with one entry that climbs above the target and is skipped, a missing
 * file and a truncated archive that both give false, and a path with the assets prefix that is
 * read through the Context's AssetManager. A null context is enough for the file cases.
 */
package com.prisaza.dm.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Decompress needs no part of the app: a plain Application hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecompressTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A zip of name/text pairs; a name ending in "/" is a folder. */
	private static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		// Read after the try block: closing the ZipOutputStream writes the central directory, and
		// only then are the bytes a complete archive.
		return bytes.toByteArray();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void plainFileUnzipsAndSkipsAnEntryThatClimbsOut() throws Exception {
		File zipFile = tmp.newFile("map.zip");
		// "mapdata/" with empty text is a folder entry; "../escaped.txt" would resolve into maps,
		// the parent of the target.
		Files.write(zipFile.toPath(), zip("mapdata/", "", "mapdata/a.txt", "A", "../escaped.txt", "X", "map.json", "{}"));
		// The target does not exist yet; unzip has to create it and its parent.
		File target = new File(tmp.getRoot(), "maps/m1");

		assertTrue(new Decompress(null, zipFile.getPath(), target.getPath()).unzip());
		assertEquals("A", read(new File(target, "mapdata/a.txt")));
		assertEquals("{}", read(new File(target, "map.json")));
		assertFalse(new File(target.getParentFile(), "escaped.txt").exists());

		// A missing archive gives false rather than an exception.
		assertFalse(new Decompress(null, new File(tmp.getRoot(), "none.zip").getPath(), target.getPath()).unzip());
	}

	@Test
	public void truncatedArchiveIsAFailure() throws Exception {
		StringBuilder text = new StringBuilder();
		// 2000 numbers below 1000 make several kilobytes of text, so half the archive stops inside
		// the entry's data.
		for (int i = 0; i < 2000; i++) text.append(i * 7919 % 1000);
		byte[] whole = zip("map.json", text.toString());
		File zipFile = tmp.newFile("cut.zip");
		// Cutting at half length also drops the central directory, which a zip keeps at its end.
		Files.write(zipFile.toPath(), Arrays.copyOf(whole, whole.length / 2));
		assertFalse(new Decompress(null, zipFile.getPath(), tmp.newFolder("cut").getPath()).unzip());
	}

	@Test
	public void assetsPrefixReadsFromTheContextsAssets() throws Exception {
		// An asset-only package holding assets/packages/pkg.zip, added to the application's AssetManager.
		File apk = tmp.newFile("assets.apk");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("assets/packages/pkg.zip"));
			out.write(zip("map.json", "{\"v\":1}"));
			out.closeEntry();
		}
		Files.write(apk.toPath(), bytes.toByteArray());
		Context context = RuntimeEnvironment.getApplication();
		AssetManager assets = context.getAssets();
		// addAssetPath is not public API on AssetManager, so it is called by reflection.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		File target = tmp.newFolder("fromAssets");

		// After the prefix, the path is relative to the assets root, matching the entry
		// assets/packages/pkg.zip.
		assertTrue(new Decompress(context, Decompress.FILE_ASSETS_PREFIX + "packages/pkg.zip", target.getPath()).unzip());
		assertEquals("{\"v\":1}", read(new File(target, "map.json")));
	}
}
