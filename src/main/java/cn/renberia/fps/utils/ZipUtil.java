/*
 * Gzip-compresses one file into another, decompresses a gzip file back out, and deletes a file,
 * all by path. Each stream is closed by try-with-resources even when copying fails.
 */
package cn.renberia.fps.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {
	public static void zipFile(String srcFilePath, String targetFilePath) throws IOException {
		// Closing the GZIP stream writes the gzip trailer, so the target is complete only once
		// this block ends.
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(Paths.get(targetFilePath)))) {
			Files.copy(Paths.get(srcFilePath), out);
		}
	}

	public static void unZipFile(String zipFilePath, String targetFilePath) throws IOException {
		try (InputStream in = new GZIPInputStream(Files.newInputStream(Paths.get(zipFilePath)))) {
			// REPLACE_EXISTING overwrites an existing target; without it Files.copy would throw
			// FileAlreadyExistsException.
			Files.copy(in, Paths.get(targetFilePath), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void deleteTmpFile(String filePath) throws IOException {
		Files.deleteIfExists(Paths.get(filePath));
	}
}
