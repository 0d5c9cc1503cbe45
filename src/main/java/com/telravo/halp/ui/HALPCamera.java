package com.telravo.halp.ui;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.telravo.halp.network.AppConstants;
import com.telravo.halp.util.FileUtil;

/**
 * Lets the user take a picture or pick one. The caller's onActivityResult gets request code
 * REQUEST_CAMERA with the photo written to FileUtil's folder under the given file name, or
 * REQUEST_GALLERY with the picked image's Uri as the data.
 */
public class HALPCamera {

	public static final int REQUEST_CAMERA = 2015;
	public static final int REQUEST_GALLERY = 2016;

	private Activity mActivity;

	public HALPCamera(Context context) {
		// The context must be an Activity, since results come back through its onActivityResult;
		// anything else throws ClassCastException here.
		mActivity = (Activity) context;
	}

	public void startCamera(final String fileName) {
		final String[] options = { "Camera", "Gallery" };
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Add Photo")
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Item 0 is "Camera"; any other choice opens the gallery.
						if (which == 0)
							openCamera(fileName);
						else
							openGallery();
					}
				});
		builder.create().show();
	}

	private void openCamera(String fileName) {
		File file = new File(new FileUtil().createProfileDirectory(), fileName);
		// getUriForFile fails unless the app's FileProvider is declared with exactly this
		// authority, the package name plus ".fileprovider".
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes through the app's FileProvider, which lets it write this one file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file));
		// Without this grant the camera app cannot write to the content Uri.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		start(intent, REQUEST_CAMERA);
	}

	private void openGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		start(intent, REQUEST_GALLERY);
	}

	private void start(Intent intent, int requestCode) {
		try {
			mActivity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// With no app to handle the intent, the user sees a toast and no result arrives.
			AppConstants.showToastMessage("No application found to handle this.");
		}
	}
}
