/*
 * Streams the file at a path through MD5 and returns lowercase hex, closing the file even when
 * reading fails.
 */
package cn.renberia.fps.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Util {
	public static String getMD5(String filePath) throws IOException {
		try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
			return DigestUtils.md5Hex(in);
		}
	}
}
