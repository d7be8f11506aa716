/*
 * Plain holder for one grid entry: composite id, display name and grid level.
 */
package com.brarador;

public class CityInfo{
	public String Id;
	public String Name;
	public int level;
}
