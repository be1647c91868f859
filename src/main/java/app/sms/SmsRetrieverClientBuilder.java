/*
 * Supplies the client factory used by the SmsRetriever API object in BaseSmsRetrieverClient.
 */
package app.sms;

import B3.m_2;

import C3.e_2;

import O3.j_2;

import android.content.Context;
import android.os.Looper;

/**
 * 短信检索 API 的客户端构造器
 */
public final class SmsRetrieverClientBuilder extends A3.a_2.a_3 {

	@Override
	public final A3.a_2.f_2 b(Context context, Looper looper, e_2 baseClientBuilder, Object object, B3.e_2 baseConnectionCallbacks, m_2 baseOnConnectionFailedListener) {
		// Passes every argument except the Object to a new j_2.
		return new j_2(context, looper, baseClientBuilder, baseConnectionCallbacks, baseOnConnectionFailedListener);
	}
}
