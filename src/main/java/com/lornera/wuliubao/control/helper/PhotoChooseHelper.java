/*
 * Drives one photo pick from launch to saved file. doChoose stores the index and target size in
 * the light DB and starts the camera or the picker. The host activity forwards its result to
 * onActivityResult, which reads those values back, decodes the image with sampling and EXIF
 * rotation, resizes it and writes a JPEG, then reports the path or a message to the listener. The
 * keys are shared, so only one pick can be in flight: a second doChoose overwrites the first one's
 * index and size. The camera's own output is deleted once its result has been handled.
 */
package com.lornera.wuliubao.control.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.FileUtils;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.listener.OnPhotoChooseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 照片选择：拍照或从相册选取一张图片，缩放成要求的尺寸后保存为 /Wuliubao/upload/ 下的 jpg，
 * 把路径交给 OnPhotoChooseListener。宿主 Activity 要把 onActivityResult 转给本类。
 * <p>
 * 选择的序号、尺寸和拍照的输出地址保存在轻量数据库中，宿主在拍照期间被系统回收重建后仍能取回。
 */
public class PhotoChooseHelper {
	private static final String TAG = "PhotoChooseHelper";

	private final Activity activity;
	private final OnPhotoChooseListener listener;
	/** true：居中裁剪成正好 outX×outY；false：等比缩小到 outX×outY 以内，保留整张图 */
	private final boolean crop;

	public PhotoChooseHelper(Activity activity, OnPhotoChooseListener listener, boolean crop) {
		this.activity = activity;
		this.listener = listener;
		this.crop = crop;
	}

	/**
	 * 选择照片
	 * 
	 * @param index
	 *            回调时原样带回的序号
	 * @param mode
	 *            ComParams.BY_DIALOG 弹框让用户选择拍照或相册，BY_CAPTURE 直接拍照，BY_CHOOSE 直接打开相册
	 * @param title
	 *            选择框的标题
	 * @param outX
	 *            输出图片的宽（像素）
	 * @param outY
	 *            输出图片的高（像素）
	 */
	public void doChoose(final int index, int mode, String title, int outX, int outY) {
		// A later doChoose overwrites these values before an earlier result arrives, so that
		// result reports the later index and size.
		Utility.saveIntToLightDB(activity, ComParams.SP_MAIN_PHOTO_CHOOSE_INDEX, index);
		Utility.saveIntToLightDB(activity, ComParams.SP_MAIN_PHOTO_CHOOSE_OUTPUT_X, outX);
		Utility.saveIntToLightDB(activity, ComParams.SP_MAIN_PHOTO_CHOOSE_OUTPUT_Y, outY);
		switch (mode) {
		case ComParams.BY_CAPTURE:
			takePicture(index);
			break;
		case ComParams.BY_CHOOSE:
			choosePicture(index);
			break;
		// Any mode other than BY_CAPTURE or BY_CHOOSE shows the dialog; its Cancel button only
		// closes it, so the listener hears nothing.
		default:
			new AlertDialog.Builder(activity).setTitle(title)
					.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (which == 0) {
								takePicture(index);
							} else {
								choosePicture(index);
							}
						}
					}).setNegativeButton("取消", null).show();
			break;
		}
	}

	private void takePicture(int index) {
		Uri output = createCaptureUri();
		// Saved as "" when no Uri could be made, so onActivityResult does not pick up a path left
		// over from an earlier capture.
		Utility.saveStringToLightDB(activity, ComParams.SP_MAIN_PHOTO_CHOOSE_FILE_PATH,
				output == null ? "" : output.toString());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (output != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
			// The grant flags let the camera app write into a content Uri it does not own.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			activity.startActivityForResult(intent, ComParams.TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			// The failure is reported at once, and no result will arrive for this launch.
			listener.OnPhotoChooseFailure(index, "没有找到可以拍照的程序");
		}
	}

	/**
	 * 拍照的输出地址：Android 7.0 以前用 upload 目录下的文件，之后系统不允许把 file:// 交给其他程序，
	 * 改用媒体库的新条目（读取后删除）。取不到时为 null，此时只能拿到相机返回的缩略图。
	 */
	private Uri createCaptureUri() {
		String name = "camera_" + System.currentTimeMillis() + ".jpg";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return Uri.fromFile(new File(FileUtils.creatSDDir(ComParams.UPLOAD_FILE_PATH), name));
		}
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// insert may also return null, and onActivityResult then falls back to the thumbnail.
			return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			Log.w(TAG, "cannot create capture uri", e);
			return null;
		}
	}

	private void choosePicture(int index) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			activity.startActivityForResult(intent, ComParams.CHOOSE_PICTURE);
		} catch (ActivityNotFoundException e) {
			listener.OnPhotoChooseFailure(index, "没有找到可以选择图片的程序");
		}
	}

	/** 由宿主 Activity 的 onActivityResult 调用；不是本类发出的请求则忽略 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != ComParams.TAKE_PICTURE && requestCode != ComParams.CHOOSE_PICTURE) {
			return;
		}
		// Missing values read as 0; zero sizes turn off both sampling in decode and resizing in
		// resize.
		int index = Utility.getIntFromLightDB(activity, ComParams.SP_MAIN_PHOTO_CHOOSE_INDEX, 0);
		int outX = Utility.getIntFromLightDB(activity, ComParams.SP_MAIN_PHOTO_CHOOSE_OUTPUT_X, 0);
		int outY = Utility.getIntFromLightDB(activity, ComParams.SP_MAIN_PHOTO_CHOOSE_OUTPUT_Y, 0);
		Uri captureUri = null;
		if (requestCode == ComParams.TAKE_PICTURE) {
			String saved = Utility.getStringFromLightDB(activity, ComParams.SP_MAIN_PHOTO_CHOOSE_FILE_PATH);
			if (Utility.isNotNull(saved)) {
				captureUri = Uri.parse(saved);
			}
			// Removed before the result is checked, so even a cancelled capture leaves no path
			// behind for the next one.
			Utility.removeValueFromLightDB(activity, ComParams.SP_MAIN_PHOTO_CHOOSE_FILE_PATH);
		}
		try {
			if (resultCode != Activity.RESULT_OK) {
				// This return still runs the finally block, so a cancelled capture's empty file or
				// media entry is deleted too.
				return; // 用户取消
			}
			Bitmap bitmap;
			if (requestCode == ComParams.CHOOSE_PICTURE) {
				// A picker result without a Uri yields null and is reported as a read failure.
				bitmap = data == null || data.getData() == null ? null : decode(data.getData(), outX, outY);
			} else if (captureUri != null) {
				bitmap = decode(captureUri, outX, outY);
			} else {
				// 没有输出地址时相机只返回缩略图
				bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
			}
			if (bitmap == null) {
				listener.OnPhotoChooseFailure(index, "读取图片失败，请重新选择");
				return;
			}
			// A thumbnail skips decode, so this call alone sizes it; in crop mode a small
			// thumbnail is enlarged to outX×outY.
			bitmap = resize(bitmap, outX, outY);
			File file = new File(FileUtils.creatSDDir(ComParams.UPLOAD_FILE_PATH), "photo_" + index + "_"
					+ System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality is 85. The stream is closed even if compress throws, and the catch then
				// reports a save failure.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
			listener.OnPhotoChooseSuccess(index, file.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "photo", e);
			listener.OnPhotoChooseFailure(index, "保存图片失败，请重新选择");
		} finally {
			// Runs on every path (success, failure or cancel), so the camera's original never
			// outlives one result.
			deleteCapture(captureUri);
		}
	}

	/** 拍照的原图用完即删（媒体库条目或 upload 目录下的文件） */
	private void deleteCapture(Uri uri) {
		if (uri == null) {
			return;
		}
		try {
			// file Uris come from the pre-7.0 branch of createCaptureUri; content Uris come from
			// the media store insert.
			if ("file".equals(uri.getScheme())) {
				new File(uri.getPath()).delete();
			} else {
				activity.getContentResolver().delete(uri, null, null);
			}
		} catch (Exception e) {
			Log.w(TAG, "delete capture", e);
		}
	}

	private InputStream open(Uri uri) throws IOException {
		// A Uri without a scheme is treated as a plain file path.
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			return new FileInputStream(uri.getPath());
		}
		return activity.getContentResolver().openInputStream(uri);
	}

	/** 按输出尺寸采样读入图片，并按 EXIF 方向转正 */
	private Bitmap decode(Uri uri, int outX, int outY) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions. The stream is reopened for the second pass
		// because the first one consumed it.
		options.inJustDecodeBounds = true;
		InputStream in = open(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		if (outX > 0 && outY > 0) {
			// 采样后仍不小于要求的尺寸（短边对短边、长边对长边，与方向无关）
			int shortSide = Math.min(options.outWidth, options.outHeight);
			int longSide = Math.max(options.outWidth, options.outHeight);
			// For example, a 4000×3000 photo for 800×600: sample 2 gives 2000×1500 and 4 gives
			// 1000×750, both still large enough, while 8 would give 500×375, so decoding uses 4.
			while (shortSide / (sample * 2) >= Math.min(outX, outY)
					&& longSide / (sample * 2) >= Math.max(outX, outY)) {
				sample *= 2;
			}
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = open(uri);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			return null;
		}
		// Rotation is applied after sampling, on the smaller bitmap, and it swaps width and height
		// at 90 and 270.
		int degrees = readRotation(uri);
		if (degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	private int readRotation(Uri uri) {
		InputStream in = null;
		try {
			ExifInterface exif;
			// Before Android 7.0, ExifInterface cannot read a stream, so content Uris there keep
			// rotation 0.
			if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
				exif = new ExifInterface(uri.getPath());
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				in = open(uri);
				exif = new ExifInterface(in);
			} else {
				return 0;
			}
			// Only the three pure rotations are handled; mirrored orientations and missing tags
			// give 0.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			// Any failure while reading EXIF leaves the image unrotated rather than failing the
			// pick.
			return 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/** crop 时居中裁剪并缩放成 outX×outY，否则等比缩小到 outX×outY 以内（不放大） */
	private Bitmap resize(Bitmap src, int outX, int outY) {
		if (outX <= 0 || outY <= 0) {
			return src;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		if (crop) {
			// The larger ratio makes the scaled source cover the target. For example, 1000×750 to
			// 400×400 gives scale 0.533 and a 750×750 crop from x 125, y 0, which is then scaled
			// to 400×400.
			float scale = Math.max((float) outX / w, (float) outY / h);
			// Math.min keeps rounding from asking for more pixels than the source has.
			int cropW = Math.min(w, Math.round(outX / scale));
			int cropH = Math.min(h, Math.round(outY / scale));
			Bitmap part = Bitmap.createBitmap(src, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
			return Bitmap.createScaledBitmap(part, outX, outY, true);
		}
		// The smaller ratio fits the whole image: 1000×750 into 800×800 gives scale 0.8 and
		// 800×600. A ratio of 1 or more returns the source unchanged.
		float scale = Math.min((float) outX / w, (float) outY / h);
		if (scale >= 1f) {
			return src;
		}
		// Math.max keeps each side at least 1 pixel for very thin images.
		return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * scale)),
				Math.max(1, Math.round(h * scale)), true);
	}
}
