package com.bravelin.util;

import com.webobjects.foundation.NSArray;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MDSFileUtils {

	/**
	 * Deletes a file, or a directory with everything in it. Returns whether it is gone; a
	 * directory that does not exist counts as deleted.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteDir(children[i]);
		}
		return dir.delete() || !dir.exists();
	}

	/**
	 * Adds the files under dirPath to the zip stream, directories (such as .eomodeld bundles)
	 * included. Entry names start with the directory's own name when includeDirName is true, and
	 * are relative to it otherwise. Files whose names end in one of excludedSuffixes are left out.
	 */
	public static void zipDir(String dirPath, ZipOutputStream zos, boolean includeDirName, NSArray excludedSuffixes)
			throws IOException {
		File dir = new File(dirPath);
		_zipFiles(dir, includeDirName ? dir.getName() + "/" : "", zos, excludedSuffixes);
	}

	private static void _zipFiles(File dir, String entryPrefix, ZipOutputStream zos, NSArray excludedSuffixes)
			throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("Not a readable directory: " + dir);
		}
		for (int i = 0; i < files.length; i++) {
			String entryName = entryPrefix + files[i].getName();
			if (files[i].isDirectory()) {
				zos.putNextEntry(new ZipEntry(entryName + "/"));
				zos.closeEntry();
				_zipFiles(files[i], entryName + "/", zos, excludedSuffixes);
			} else if (!_hasSuffix(files[i].getName(), excludedSuffixes)) {
				zos.putNextEntry(new ZipEntry(entryName));
				Files.copy(files[i].toPath(), zos);
				zos.closeEntry();
			}
		}
	}

	private static boolean _hasSuffix(String name, NSArray suffixes) {
		for (int i = 0; suffixes != null && i < suffixes.count(); i++) {
			if (name.endsWith((String) suffixes.objectAtIndex(i))) {
				return true;
			}
		}
		return false;
	}
}
