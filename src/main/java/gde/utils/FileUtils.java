package gde.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * File system helpers.
 */
public class FileUtils {

	/**
	 * @param depth 1 lists dir itself, each further level one more sub directory level
	 * @param filter part of the file name, like an extension ".wav" or the IGC short date prefix
	 * @return the files under dir whose name contains filter
	 * @throws FileNotFoundException if dir is not a readable directory
	 */
	public static List<File> getFileListing(File dir, int depth, String filter) throws FileNotFoundException {
		validateDirectory(dir);
		List<File> result = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					if (depth > 1) result.addAll(getFileListing(file, depth - 1, filter));
				}
				else if (file.getName().contains(filter)) result.add(file);
			}
		}
		return result;
	}

	/**
	 * @return the path of a removable storage other than the primary external storage, "" if there is none
	 */
	public static String findExtraSdCardStoragePath() {
		// removable cards are mounted beside "emulated" (the primary storage) and "self" under /storage
		File[] candidates = new File("/storage").listFiles();
		if (candidates != null) {
			for (File candidate : candidates) {
				if (candidate.isDirectory() && candidate.canRead() && !candidate.getName().equals("emulated") && !candidate.getName().equals("self")) return candidate.getAbsolutePath();
			}
		}
		return "";
	}

	/**
	 * @throws FileNotFoundException if dir does not exist, is no directory or can not be read
	 */
	public static void validateDirectory(File dir) throws FileNotFoundException {
		if (dir == null || !dir.isDirectory() || !dir.canRead()) throw new FileNotFoundException("directory not usable: " + dir);
	}

	public static void checkDirectoryAndCreate(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) dir.mkdirs();
	}
}
