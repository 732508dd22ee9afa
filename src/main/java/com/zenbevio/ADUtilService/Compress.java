/*
 * Zips a fixed list of file paths into one zip file when zip is called, one entry per file, named
 * by the file's own name without its folders. Paths that are not regular files are logged and
 * skipped; any I/O failure is logged and ends the whole zip.
 */
package com.zenbevio.ADUtilService;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given files, each under its own name, into one zip file. A missing file is logged
 * and left out.
 */
public class Compress {
	private static final String TAG = "Unity::Compress";
	private static final int BUFFER = 2048;
	private String[] m_Files;
	private String m_ZipFile;

	public Compress(String[] files, String zipFile) {
		m_Files = files;
		m_ZipFile = zipFile;
	}

	public void zip() {
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(m_ZipFile));
			try {
				// One buffer is reused for every file; each read copies at most 2048 bytes into
				// the open entry.
				byte[] data = new byte[BUFFER];
				for (String fileName : m_Files) {
					File file = new File(fileName);
					if (!file.isFile()) {
						Log.d(TAG, "++file to zip not found: " + fileName);
						continue;
					}
					InputStream in = new FileInputStream(file);
					try {
						// Only the base name is kept, so two files of the same name in different
						// folders collide; ZipOutputStream rejects the duplicate name with a
						// ZipException, which ends the zip through the catch below.
						out.putNextEntry(new ZipEntry(file.getName()));
						int count;
						while ((count = in.read(data)) != -1) {
							out.write(data, 0, count);
						}
						out.closeEntry();
					} finally {
						in.close();
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "zip to " + m_ZipFile + " failed", e);
		}
	}
}
