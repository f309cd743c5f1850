/*
 * Helpers for patch-based updates: getMD5 hashes a file so an installed APK can be compared with
 * an expected hash, and mergeApk applies a bsdiff patch to an old APK to write the new one.
 */
package com.velverel.initerzhan.jiaoming;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.io.FileUtils;

public class DiffTool {

	/** 文件的MD5，小写十六进制；读不出时为null */
	public static String getMD5(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					digest.update(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// BigInteger with signum 1 reads the digest as unsigned, and %032x pads with leading
			// zeros, so a digest starting with 0x00 still gives 32 hex characters.
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (IOException e) {
			Log.e("DiffTool", "md5: " + e);
			return null;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 旧APK + 差分包(bsdiff) 合成新APK */
	public static void mergeApk(File oldApk, File patch, File newApk) throws IOException {
		OutputStream out = new FileOutputStream(newApk);
		try {
			// Both files are read fully into memory, so memory use grows with the APK size plus
			// the patch size.
			Patch.patch(FileUtils.readFileToByteArray(oldApk), FileUtils.readFileToByteArray(patch), out);
		} catch (CompressorException | InvalidHeaderException e) {
			throw new IOException("bad patch: " + e, e);
		} finally {
			out.close();
		}
	}
}
