/*
 * Decrypts response bodies with AES in ECB mode and signs urls with HMAC-SHA1, each keyed by the
 * UTF-8 bytes of a constant.
 */
package cn.com.dallanor.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 数据解密与url签名
 */
public class DecStr {
	/** 数据密钥，AES-128 */
	private static final String DATA_KEY = "YOUR_DATA_KEY_16";
	/** 签名私钥 */
	private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

	public static byte[] decrypt(byte[] data) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DATA_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Key, padding and block-size errors are rethrown as IOException, so
			// AsyncHttpResponseHandler reports them through onFailure like read errors.
			throw new IOException(e);
		}
	}

	/**
	 * url的HMAC-SHA1签名，字节按ISO-8859-1存为字符串
	 */
	public static String getSignature(String url) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(PRIVATE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		// ISO-8859-1 maps each byte to one char from 0 to 255, so the 20-byte MAC becomes 20
		// chars, and getBytes with the same charset, as Base64Encoder uses, recovers it exactly.
		return new String(mac.doFinal(url.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
	}
}
