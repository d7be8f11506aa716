package cn.com.dallanor.listener;

/**
 * 推送消息监听
 */
public interface NotificationListener {

	/** 收到推送消息 */
	void processMessage(String msg);
}
