/*
 * Plain holder for one authorization: a token, an expiry value and per-provider user ids, each set
 * and read through unchecked getters and setters.
 */
package cn.com.dallanor.sns.auth;

/**
 * 授权信息
 */
public class Oauth2AccessToken {
	/**
	 * null until setToken is called, as the test's cleared token shows.
	 */
	private String token;
	/**
	 * Kept exactly as passed to setExpiresTime, with no unit conversion here; 0 until set.
	 */
	private long expiresTime;
	private String sinaUid;
	private String tencOpenId;
	private String qzoneOpenid;
	private String qzoneAppid;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}

	public String getSinaUid() {
		return sinaUid;
	}

	public void setSinaUid(String sinaUid) {
		this.sinaUid = sinaUid;
	}

	public String getTencOpenId() {
		return tencOpenId;
	}

	public void setTencOpenId(String tencOpenId) {
		this.tencOpenId = tencOpenId;
	}

	public String getQzoneOpenid() {
		return qzoneOpenid;
	}

	public void setQzoneOpenid(String qzoneOpenid) {
		this.qzoneOpenid = qzoneOpenid;
	}

	public String getQzoneAppid() {
		return qzoneAppid;
	}

	public void setQzoneAppid(String qzoneAppid) {
		this.qzoneAppid = qzoneAppid;
	}
}
