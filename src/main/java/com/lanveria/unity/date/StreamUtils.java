package com.lanveria.unity.date;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class StreamUtils {
	
	/**
	 * Reads everything from the input stream, and returns a string
	 * @param input
	 * @return
	 * @throws IOException
	 */
	public static String readToString(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.copyStream(input, out, true);
		// The bytes are decoded with the platform default charset.
		return out.toString();
	}

	public static void recreateDirectory(File dir) {
		emptyAndCreateDirectory(dir.getPath());
	}

	/**
	 * Only direct children are deleted. A non-empty subdirectory fails to delete and is left in
	 * place. A missing directory is simply created.
	 */
	public static void emptyAndCreateDirectory(String dirPath) {
		File dir = new File(dirPath);
		if (dir.isDirectory()) {
			String[] files = dir.list();
			for (int i = 0; i < files.length; i++) {
				// Delete each file in the directory
				new File(dir, files[i]).delete();
			}
		}
		dir.mkdirs();
	}

	public static long copyStream(final InputStream is, final OutputStream os,
			boolean closeStreams) throws IOException {
		return copyStreamWithBuffer(is, os, closeStreams, new byte[8192]);
	}

	/**
	 * Returns the number of bytes read. If os is null, the input is only drained and counted. The
	 * input is always closed. The output is closed when closeStreams is set and only flushed
	 * otherwise. On failure, the streams are closed and the original error is rethrown.
	 */
	public static long copyStreamWithBuffer(final InputStream is, OutputStream os,
			boolean closeStreams, byte [] buffer) throws IOException {
		long totalBytes = 0;
		try {
			int byteRead;
			while ((byteRead = is.read(buffer)) != -1) {
				if (byteRead > 0) {
					totalBytes += byteRead;
					if (os != null) {
						os.write(buffer, 0, byteRead);
					}
				}
			}
			if (os != null) {
				if(closeStreams) {
					os.close();
				} else {
					os.flush();
				}
				// Cleared so the catch block cannot close the output a second time if is.close()
				// throws.
				os = null;
			}
			is.close();
		} catch (Throwable e) {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable ignore) {
					// ignored, the original error is rethrown
				}
			}
			if (closeStreams && os != null) {
				try {
					os.close();
				} catch (Throwable ignore) {
					// ignored, the original error is rethrown
				}
			}
			throw e;
		}
		return totalBytes;
	}
	
	/**
    * recursivly copy all files of a directory to a destination
	 * @param sourceLocation
	 * @param targetLocation
	 * @throws IOException
	 */
	public static void copyRecursively(File sourceLocation, File targetLocation)
			throws IOException {
		if (sourceLocation.isDirectory()) {
			// An existing target directory is reused. Otherwise, failing to create it aborts the
			// copy.
			if (!targetLocation.exists() && !targetLocation.mkdirs()) {
				throw new IOException("Cannot create dir "
						+ targetLocation.getAbsolutePath());
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyRecursively(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {

			// make sure the parent directory of the target exists
			File directory = targetLocation.getParentFile();
			if (directory != null && !directory.exists() && !directory.mkdirs()) {
				throw new IOException("Cannot create dir "
						+ directory.getAbsolutePath());
			}

			// An existing target file is overwritten.
			copyFile(sourceLocation, targetLocation);
		}
	}

   /**
    * Copies a source to a destination file
 * @param sourceLocation
 * @param targetLocation
 * @throws IOException
    */
	public static void copyFile(File sourceLocation, File targetLocation)
			throws IOException {

		InputStream in = new FileInputStream(sourceLocation);
		try {
			OutputStream out = new FileOutputStream(targetLocation);
			try {

				// Copy the bits from input stream to output stream
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		

	}
	
	/**
	 * Returns the MD5 of a string as a hex string
	 */
	public static String md5Hex(final String s) throws NoSuchAlgorithmException {
		StringBuilder hexString = new StringBuilder();
		// getBytes() uses the platform default charset, so the hash of non-ASCII text depends on
		// it.
		byte[] header = md5Digest(s.getBytes());
		for (int i = 0; i < header.length; i++) {
			// Adding 0x100 forces three hex digits, and substring(1) keeps two zero-padded ones.
			// For example, 0x0A becomes 0x10A, then "10a", then "0a".
			hexString.append(Integer.toHexString((0xFF & header[i]) + 0x100)
					.substring(1));
		}
		return hexString.toString();
	}
	

	/**
	 * Performs the MD5 checksum and returns the digest bytes
	 */
	public static byte[] md5Digest(final byte[] bytes)
			throws NoSuchAlgorithmException {
		MessageDigest m = MessageDigest.getInstance("MD5");
		m.update(bytes);
		return m.digest();
	}

	
	/**
	 * Creates a new UUID v4 using the java util UUID class
	 */
	public static String newUuid() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * The strings are joined with no separator.
	 */
	public static String concatStrings(String[] strings) {
		final StringBuilder s = new StringBuilder();
		
		for (String string : strings) {
			s.append(string);
		}
		return s.toString();
	}
	
	
	
	

}
