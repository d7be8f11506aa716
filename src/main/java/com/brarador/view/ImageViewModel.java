/*
 * ImageView subclass with only the one-argument constructor and no behaviour of its own.
 */
package com.brarador.view;

import android.content.Context;
import android.widget.ImageView;

/** 导航栏中的页面图片 */
public class ImageViewModel extends ImageView {

	public ImageViewModel(Context context) {
		super(context);
	}
}
