package com.telravo.halp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.util.Log;

import com.telravo.halp.app.HalpApplication;

/**
 * The app's folder for the pictures it takes, crops and uploads, and file copying.
 */
public class FileUtil {

	private static final String TAG = "FileUtil";
	private static final String PROFILE_DIRECTORY = "Halp";

	public static final String profilePic = "profile_pic.jpg";
	public static final String profilePicBlur = "profile_pic_blur.png";
	public static final String review_pic = "review_pic.jpg";
	public static final String establishmentPic = "establishment_pic.jpg";

	public FileUtil() {
	}

	/**
	 * The picture folder under the app's external files folder (its files folder when there is no
	 * external storage), created if missing.
	 */
	public File createProfileDirectory() {
		Context context = HalpApplication.getInstance();
		// getExternalFilesDir answers null when shared storage is unavailable; the internal files
		// folder is used then.
		File root = context.getExternalFilesDir(null);
		if (root == null)
			root = context.getFilesDir();
		File directory = new File(root, PROFILE_DIRECTORY);
		// A failed mkdirs is only logged; the folder returned may not exist, so writes into it can
		// fail later.
		if (!directory.exists() && !directory.mkdirs())
			Log.e(TAG, "Could not create " + directory.getAbsolutePath());
		return directory;
	}

	/**
	 * Copies source over destination; answers false and leaves a log line when it fails.
	 */
	public boolean copyFile(File source, File destination) {
		try {
			// A missing source throws FileNotFoundException, an IOException, so it also ends as
			// false.
			return copy(new FileInputStream(source), destination);
		} catch (IOException e) {
			Log.e(TAG, "Could not copy " + source + " to " + destination + ": " + e);
			return false;
		}
	}

	/**
	 * Copies the stream over destination and closes it; answers false and leaves a log line when
	 * it fails.
	 */
	public boolean copy(InputStream in, File destination) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(destination);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			// True only once read answers -1, after the whole stream is written.
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Could not copy to " + destination + ": " + e);
			return false;
		} finally {
			try {
				// in is closed even when opening destination fails, so copyFile does not leave its
				// input stream open.
				in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
