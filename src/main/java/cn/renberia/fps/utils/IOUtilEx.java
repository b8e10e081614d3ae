package cn.renberia.fps.utils;

import cn.renberia.common.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class IOUtilEx {
	/** Copies all of in to out and returns the lowercase hex MD5 of what was copied. */
	public static String copyBytes(InputStream in, OutputStream out) throws IOException {
		MessageDigest md5 = DigestUtils.getMd5Digest();
		byte[] buffer = new byte[Parameters.BUFFER];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			md5.update(buffer, 0, read);
		}
		out.flush();
		return Hex.encodeHexString(md5.digest());
	}
}
