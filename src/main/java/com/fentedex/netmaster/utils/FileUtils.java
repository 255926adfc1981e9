/*
 * Reads a whole file into a byte array by copying 4 KB chunks into an in-memory buffer until the
 * stream reports end of file with -1.
 */
package com.fentedex.netmaster.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

	public static byte[] readFile(String file) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
		FileInputStream is = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		for (;;) {
			int rc = is.read(buffer);
			if (rc == -1)
				break;
			os.write(buffer, 0, rc);
		}
		is.close();
		byte[] data = os.toByteArray();
		os.close();
		return data;
	}

}
