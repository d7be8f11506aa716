package com.brarador.view;

/** 页面加载完成监听 */
public interface LoadListener {

	/** 页面加载完毕 */
	void finish();
}
