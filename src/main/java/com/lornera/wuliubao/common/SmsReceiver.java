/*
 * Joins the parts of a received SMS and broadcasts the first run of exactly six digits found in
 * it.
 */
package com.lornera.wuliubao.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the verification code (a run of six digits) out of a received SMS and sends it as
 * ComParams.SMS_RECEIVE, extra "sms", to the screen waiting for it. A message without one sends nothing.
 */
public class SmsReceiver extends BroadcastReceiver {
	/**
	 * The lookarounds reject longer numbers: "码123456。" yields 123456, while 1234567 yields
	 * nothing.
	 */
	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

	@Override
	public void onReceive(Context context, Intent intent) {
		StringBuilder body = new StringBuilder();
		// A long SMS arrives split into parts, so the body is joined before matching; this catches
		// a code that is cut between two parts.
		for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent))
			body.append(part.getMessageBody());
		Matcher code = CODE.matcher(body);
		if (code.find())
			context.sendBroadcast(new Intent(ComParams.SMS_RECEIVE).putExtra("sms", code.group()));
	}
}
