/*
 * Plain holder for one page parsed from the pageinfo JSON array.
 */
package com.brarador;

import android.graphics.Bitmap;

public class Page {
	public String name;
	public String url;
	public String photo;
	public int type;
	public Bitmap photoBitmap;
}
