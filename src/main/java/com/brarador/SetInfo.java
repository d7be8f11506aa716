/*
 * Plain mutable holder of settings values; it has no methods.
 */
package com.brarador;

public class SetInfo {
	public String nameString;
	public String cityChangeUrlString;
	public int cityChangeDelayInt;
	public String cityChangeTypeString;
	public int timeStampInt;
}
