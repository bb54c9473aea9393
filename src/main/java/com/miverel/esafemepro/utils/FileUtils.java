/*
 * Static helpers that copy a stream into a file, making any missing parent folders, and read a
 * text file back into one string.
 */
package com.miverel.esafemepro.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

	/**
	 * Returns false if the folders can't be made or an IOException occurs. Once past the folder
	 * check, the input stream is closed on both the success and the failure path.
	 */
	public static boolean write(String completeFilename, InputStream is, boolean append) {

		File file = new File(completeFilename);
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs())
				return false;
		}

		try (FileOutputStream fos = new FileOutputStream(file, append)) {

			byte[] buffer = new byte[1024];
			int len = is.read(buffer);
			while (len != -1) {
				fos.write(buffer, 0, len);
				len = is.read(buffer);
			}
			is.close();
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			try {
				is.close();
			}
			catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		return false;
	}

	public static String getFileContent(String completeFilename) throws IOException {
		File file = new File(completeFilename);

		try (InputStream is = new FileInputStream(file); BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			StringBuilder stringBuilder = new StringBuilder();

			String line;
			boolean done = false;
			while (!done) {
				line = reader.readLine();
				// Lines are joined without their line breaks, so a file holding "a", a newline and
				// "b" is returned as "ab".
				done = (line == null);

				if (line != null) {
					stringBuilder.append(line);
				}
			}

			return stringBuilder.toString();
		}
	}


}
