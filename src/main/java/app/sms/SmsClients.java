package app.sms;

import android.content.Context;

/**
 * 短信检索客户端
 */
public abstract class SmsClients {
	/**
	 * 获取短信检索客户端
	 *
	 * @param context 上下文
	 * @return {@link BaseSmsRetrieverClient}
	 */
	public static BaseSmsRetrieverClient create(Context context) {
		return new O3.c_2(context);
	}
}
