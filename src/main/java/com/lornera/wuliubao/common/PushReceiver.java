/*
 * Turns each JPush delivery into one local broadcast, chosen by the type field of its extra JSON.
 * For a notice it first appends an entry to the list stored in the light DB, so the screen that
 * receives ACTION_GET_NOTICE reads the updated list. A parse error, a missing id or num, or a
 * storage failure is caught and logged, and then nothing is broadcast.
 */
package com.lornera.wuliubao.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lornera.elementlib.common.LogTool;
import com.lornera.wuliubao.domain.NoticeInfoParserBean;
import com.lornera.wuliubao.domain.NoticeItemParserBean;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Receives JPush's messages and notifications and tells the screens. The push's EXTRA_EXTRA is a
 * JSON object: {"type":"waybill","id":waybill} news of a waybill (ACTION_GET_PUSH with KEY_ID),
 * {"type":"car_reject"} a refused truck (ACTION_CAR_REJECT), {"type":"notice","id":waybill,"num":count}
 * a notice, added to the list under SP_MAIN_NOTICE_INFO before ACTION_GET_NOTICE. Other types are ignored.
 */
public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = PushReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing extra makes this throw, and the catch at the end absorbs it.
			JSONObject extra = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
			// optString gives "" for a missing type, which matches no branch.
			String type = extra.optString("type");
			if ("waybill".equals(type)) {
				context.sendBroadcast(new Intent(ComParams.ACTION_GET_PUSH).putExtra("KEY_ID", extra.getString("id")));
			} else if ("car_reject".equals(type)) {
				context.sendBroadcast(new Intent(ComParams.ACTION_CAR_REJECT));
			} else if ("notice".equals(type)) {
				String json = Utility.getStringFromLightDB(context, ComParams.SP_MAIN_NOTICE_INFO);
				// The whole stored list is read, appended to and written back. Repeated pushes for
				// the same waybill add separate entries that are never merged.
				NoticeInfoParserBean info = Utility.isNotNull(json) ? new Gson().fromJson(json, NoticeInfoParserBean.class)
						: new NoticeInfoParserBean();
				if (info.getData() == null)
					info.setData(new ArrayList<NoticeItemParserBean>());
				NoticeItemParserBean item = new NoticeItemParserBean();
				item.setId(extra.getString("id"));
				item.setNum(extra.getInt("num"));
				info.getData().add(item);
				Utility.saveStringToLightDB(context, ComParams.SP_MAIN_NOTICE_INFO, new Gson().toJson(info));
				context.sendBroadcast(new Intent(ComParams.ACTION_GET_NOTICE));
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
}
