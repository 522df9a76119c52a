/*
 * Reads and writes files on external storage, building most paths as SDCardRoot + directory +
 * separator + file name. The write helpers catch every exception, print it and still return the
 * File, so a returned File does not prove that the write succeeded. Both writes that go through
 * createFileInSDCard leave the static updateFile pointing at the file they created. saveToImgFile
 * decodes a hexadecimal text string into raw bytes, using charToInt for each digit.
 */
package com.lornera.wuliubao.common;

import android.graphics.Bitmap;
import android.os.Environment;

import com.lornera.elementlib.common.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class FileUtils {
	/**
	 * Computed once, at class load. It already ends in a separator, so the directory names passed
	 * in are appended directly.
	 */
	public static String SDCardRoot = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator;

	/**
	 * 在SD卡上创建文件
	 */
	public static File createFileInSDCard(String fileName, String dir) {
		// Parent directories are not created here; if they are missing, createNewFile throws an
		// IOException, which is caught, and the File is still returned. An existing file is left
		// as it is.
		File file = new File(SDCardRoot + dir + File.separator + fileName);

		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Every call overwrites the shared updateFile with the newest file.
		updateFile = file;

		return file;
	}

	/**
	 * 在SD卡上创建目录
	 * 
	 * @param dir
	 */
	public static File creatSDDir(String dir) {
		// mkdirs also creates any missing parents; its boolean result is ignored.
		File dirFile = new File(SDCardRoot + dir + File.separator);

		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		return dirFile;
	}

	/**
	 * 判断SD卡上的文件是否存在
	 */
	public static boolean isFileExist(String fileName, String path) {
		File file = new File(SDCardRoot + path + File.separator + fileName);

		return file.exists();
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public static File writeToSDFromInput(String path, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;

		try {
			// Unlike the String overload, this one does not call creatSDDir first, so the
			// directory must already exist.
			file = createFileInSDCard(fileName, path);

			Logger.I("devlog", "file  :  " + file.getAbsolutePath());

			// The false flag truncates any existing content instead of appending to it.
			output = new FileOutputStream(file, false);
			// Copies in 4 KiB chunks, writing only the count returned by each read. The input
			// stream is left open for the caller to close.
			byte buffer[] = new byte[4 * 1024];
			int temp;

			while ((temp = input.read(buffer)) != -1) {
				output.write(buffer, 0, temp);
			}

			output.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public static File writeToSDFromInput(File file, InputStream input) {
		OutputStream output = null;

		try {
			Logger.I("devlog", "file  :  " + file.getAbsolutePath());

			// Same copy loop, but into a File supplied by the caller; nothing is created
			// beforehand.
			output = new FileOutputStream(file, false);
			byte buffer[] = new byte[4 * 1024];
			int temp;

			while ((temp = input.read(buffer)) != -1) {
				output.write(buffer, 0, temp);
			}

			output.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * 将一个字符串追加写入到SD卡上的文件中
	 * 
	 * @param file
	 * @param s
	 */
	public static File writeToSDFromString(File file, String s) {

		OutputStream outputStream = null;
		OutputStreamWriter outputWriter = null;

		try {

			// The true flag appends, so earlier contents are kept.
			outputStream = new FileOutputStream(file, true);

			// Text is encoded with the platform default charset.
			outputWriter = new OutputStreamWriter(outputStream);
			outputWriter.write(s);

			outputWriter.flush();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				// Closing the writer also closes the underlying file stream.
				outputWriter.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * 将字节数组写入到SD卡中
	 */
	public static File writeToSDFromByte(File file, byte[] data) {

		OutputStream output = null;
		BufferedOutputStream bufferOutput = null;
		try {
			Logger.I("devlog", "file  :  " + file.getAbsolutePath());

			// Overwrites the file and writes the whole array in a single call through the buffer.
			output = new FileOutputStream(file, false);
			bufferOutput = new BufferedOutputStream(output);
			bufferOutput.write(data);

			bufferOutput.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bufferOutput.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * 将Bitmap以JPEG格式写入到SD卡中
	 */
	public static File writeToSDFromBitmap(Bitmap bitmap, File file) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The bitmap is compressed to JPEG at quality 100 entirely in memory before the file is
		// opened.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] bt = baos.toByteArray();

		OutputStream output = null;
		BufferedOutputStream bufferOutput = null;
		try {
			Logger.I("devlog", "file  :  " + file.getAbsolutePath());

			output = new FileOutputStream(file, false);
			bufferOutput = new BufferedOutputStream(output);
			bufferOutput.write(bt);

			bufferOutput.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bufferOutput.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * 将一个字符串写入到SD卡中
	 * 
	 * @param path
	 * @param fileName
	 * @param s
	 */
	public static File writeToSDFromInput(String path, String fileName,
			String s) {
		File file = null;
		OutputStream outputStream = null;
		OutputStreamWriter outputWriter = null;

		try {
			// The directory is created first, so createNewFile in createFileInSDCard has a parent
			// to create the file in.
			creatSDDir(path);
			file = createFileInSDCard(fileName, path);
			outputStream = new FileOutputStream(file, false);

			outputWriter = new OutputStreamWriter(outputStream);
			outputWriter.write(s);

			outputWriter.flush();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				outputWriter.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * 将InputStream读取为字节数组
	 * 
	 * @param is
	 * @throws IOException
	 */
	public static byte[] InputStreamToByte(InputStream is) throws IOException {

		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		// Reads one byte at a time until it gets -1. The stream is not closed here.
		while ((ch = is.read()) != -1) {
			bytestream.write(ch);
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();
		return imgdata;

	}

	/**
	 * 将十六进制字符串解码后写入文件
	 */
	public static void saveToImgFile(String str, File file) {
		// A null or empty string writes nothing and does not create the file.
		if (str != null && str.length() != 0) {
			try {
				FileOutputStream out = new FileOutputStream(file);

				// Each pair of characters becomes one byte, the first digit as the high nibble.
				// Example: "1F" gives 1*16 + 15 = 31. The largest value, "FF", gives 255, which
				// fits the byte that write(int) keeps.
				byte[] strb = str.getBytes();
				for (int i = 0; i < strb.length; i += 2) {
					out.write(charToInt(strb[i]) * 16 + charToInt(strb[i + 1]));
				}
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 十六进制字符转数值，仅识别0-9和大写A-F，其他字符为0
	private static int charToInt(byte ch) {
		// Example: 'C' is 0x43, giving 0x43 - 0x41 + 10 = 12. A lowercase 'c' falls outside both
		// ranges and gives 0.
		int val = 0;
		if (ch >= 0x30 && ch <= 0x39)
			val = ch - 0x30;
		else if (ch >= 0x41 && ch <= 0x46)
			val = ch - 0x41 + 10;
		return val;
	}

	/**
	 * Null until the first createFileInSDCard call; after that it holds the file most recently
	 * created by any caller.
	 */
	public static File updateFile;
}
