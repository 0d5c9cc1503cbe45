/*
 * Lets the user crop a picture file in place. onCreate reads the path and ratio extras, decodes
 * the file shrunk by decode and shows it; a file that can't be decoded cancels at once. Save
 * computes the largest centred crop of the ratio from the decoded bitmap, overwrites the same file
 * as JPEG at quality 90 and answers RESULT_OK with the path. Cancel, Back and a failed write
 * answer RESULT_CANCELED. imagePath and bitmap are set only in onCreate and read by save, so
 * onCreate must succeed before any click is handled.
 */
package com.telravo.halp.util;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.telravo.halp.R;

/**
 * Shows the picture at extra "image-path". Save crops the biggest centred area of the ratio
 * "aspectX":"aspectY" (1:1 by default), writes it over the same file as JPEG and returns
 * RESULT_OK; Cancel returns RESULT_CANCELED.
 */
public class CropImage extends Activity implements View.OnClickListener {

	private static final String TAG = "CropImage";
	private static final int MAX_SIDE = 2048;

	private String imagePath;
	private int aspectX, aspectY;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_image);

		Intent intent = getIntent();
		imagePath = intent.getStringExtra("image-path");
		// Zero or negative ratio extras become 1, so the divisions in save never divide by zero.
		aspectX = Math.max(1, intent.getIntExtra("aspectX", 1));
		aspectY = Math.max(1, intent.getIntExtra("aspectY", 1));

		bitmap = imagePath != null ? decode(imagePath) : null;
		if (bitmap == null) {
			Toast.makeText(this, "Unable to load the image.", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		((ImageView) findViewById(R.id.ivCropImage)).setImageBitmap(bitmap);
		findViewById(R.id.tvCropSave).setOnClickListener(this);
		findViewById(R.id.tvCropCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvCropSave) {
			if (save()) {
				Intent data = new Intent();
				// The path is returned unchanged because the crop overwrote the original file.
				data.putExtra("image-path", imagePath);
				setResult(RESULT_OK, data);
			} else {
				Toast.makeText(this, "Unable to save the image.", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
			}
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Decodes the file, halving its size until neither side exceeds MAX_SIDE.
	 */
	private Bitmap decode(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Doubling gives powers of two; e.g. 5000x3000 tries 1, 2 and 4, stops at 4 and decodes
		// about 1250x750.
		while (bounds.outWidth / options.inSampleSize > MAX_SIDE || bounds.outHeight / options.inSampleSize > MAX_SIDE)
			options.inSampleSize *= 2;
		return BitmapFactory.decodeFile(path, options);
	}

	private boolean save() {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The biggest aspectX:aspectY area that fits, centred.
		int cropWidth = width;
		// E.g. 1000x600 at 16:9: the height 1000*9/16 = 562 fits, so the crop is 1000x562 at (0,
		// 19); at 1:1 the height 1000 is too tall, giving 600x600 at (200, 0).
		int cropHeight = width * aspectY / aspectX;
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = height * aspectX / aspectY;
		}
		// Integer division can round a side to 0 for extreme ratios, and createBitmap refuses a
		// zero width or height.
		cropWidth = Math.max(1, cropWidth);
		cropHeight = Math.max(1, cropHeight);
		Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(imagePath));
			return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			Log.e(TAG, "Could not write " + imagePath + ": " + e);
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
