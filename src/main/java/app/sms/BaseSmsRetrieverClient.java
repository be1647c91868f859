package app.sms;

import A3.e_2;

import W3.g_2;

import android.content.Context;

/**
 * 短信检索客户端
 */
public abstract class BaseSmsRetrieverClient extends e_2 {
	/**
	 * 短信检索客户端密钥
	 */
	public static final A3.a_2.g_2 CLIENT_KEY = new A3.a_2.g_2();
	/**
	 * 短信检索客户端构造器
	 */
	public static final A3.a_2.a_3 CLIENT_BUILDER = new SmsRetrieverClientBuilder();
	/**
	 * API
	 */
	public static final A3.a_2 API = new A3.a_2("SmsRetriever.API", CLIENT_BUILDER, CLIENT_KEY);

	/**
	 * 默认构造器
	 *
	 * @param context 上下文
	 */
	public BaseSmsRetrieverClient(Context context) {
		super(context, API, A3.a_2.d_2.a0, e_2.a_2.c);
	}

	/**
	 * @param senderAddress 发送方地址
	 * @return {@link g_2}
	 */
	public abstract g_2 startSmsUserConsent(String senderAddress);

	/**
	 * 开始短信检索
	 *
	 * @return {@link g_2}
	 */
	public abstract g_2 startSmsRetriever();
}
