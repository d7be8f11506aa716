/*
 * Gzip helpers for request and response bodies, plus splitting one byte array into consecutive
 * parts by a list of lengths.
 */
package cn.com.dallanor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip压缩、解压与批量应答的拆分
 */
public class ZipStr {

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		// close() writes the gzip trailer; reading out before it would give a truncated stream.
		gzip.close();
		return out.toByteArray();
	}

	public static byte[] uncompress(byte[] data) throws IOException {
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 at the end; input that isn't gzip already fails in the constructor with
		// an IOException.
		while ((n = gzip.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		gzip.close();
		return out.toByteArray();
	}

	/**
	 * @param lengthn
	 *            各段的字节长度，逗号分隔，各段在应答中依次相连
	 */
	public static List<byte[]> splitByte(byte[] data, String lengthn) {
		List<byte[]> parts = new ArrayList<byte[]>();
		int start = 0;
		for (String length : lengthn.split(",")) {
			// Offsets run on: "3,5" on 8 bytes gives [0,3) and [3,8). Spaces around lengths are
			// trimmed, bytes past the sum are dropped, and a non-numeric or empty length throws
			// NumberFormatException.
			int end = start + Integer.parseInt(length.trim());
			parts.add(Arrays.copyOfRange(data, start, end));
			start = end;
		}
		return parts;
	}
}
