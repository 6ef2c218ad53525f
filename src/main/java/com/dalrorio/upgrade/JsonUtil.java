/*
 * Builds the JSON command strings sent to the device. Each object carries an integer "CMD" and,
 * for some commands, a "PARAM" value or nested object. A JSONException is printed and the method
 * still returns whatever was built, and every result is logged together with its length.
 */
package com.dalrorio.upgrade;

import android.util.Log;

import com.dalrorio.upgrade.Commands.CmdType;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	public static String buildFormatRequest() {
		JSONObject jobject = new JSONObject();
		JSONObject param=new JSONObject();
		try {
			param.put("filesystem",1);	
			// The command number is the enum ordinal, so reordering CmdType changes the number
			// sent.
			jobject.put("CMD", CmdType.CMD_REQ_FORMAT.ordinal());
			jobject.put("PARAM", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("JsonUtil", "creatJson :" + jobject.toString() + jobject.toString().length());
		return jobject.toString();
	}
	
	public static String buildCommand(int cmd) {
		JSONObject jobject = new JSONObject();
		try {
			jobject.put("CMD", cmd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("JsonUtil", "creatJson :" + jobject.toString() + jobject.toString().length());

		return jobject.toString();
	}
	
	public static String buildCommandWithParam(int cmd, int param) {
		JSONObject jobject = new JSONObject();
		try {
			jobject.put("CMD", cmd);
			jobject.put("PARAM", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("JsonUtil", "creatJson :" + jobject.toString() + jobject.toString().length());

		return jobject.toString();
	}
	
	public static String buildDelayRequest(int cmd,int num,int delay) {
		JSONObject jobject = new JSONObject();
		JSONObject param=new JSONObject();
		try {
			jobject.put("CMD", cmd);
			param.put("num", num);
			param.put("delay",delay);
			jobject.put("PARAM", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only the nested param object is logged here, not the whole request.
		Log.d("JsonUtil", "creatJson :" + param.toString() + param.toString().length());

		return jobject.toString();
	}
	
	public static String buildUpgradeRequest(String ver,String md5) {
		JSONObject jobject = new JSONObject();
		JSONObject param=new JSONObject();
		try {
			// The upgrade request always uses command 71, whatever the caller's context.
			jobject.put("CMD", 71);
			param.put("ver", ver);
			param.put("md5",md5);
			jobject.put("PARAM", param);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("JsonUtil", "creatJson :" + jobject.toString() + jobject.toString().length());

		return jobject.toString();
	}
	
	public static String buildTimeSync(int cmd) {
		JSONObject jobject = new JSONObject();
		JSONObject param=new JSONObject();
		// Uses the device's default time zone and locale at the moment of the call.
		Calendar c = Calendar.getInstance();
		try {
			jobject.put("CMD", cmd);
			param.put("YEAR", c.get(Calendar.YEAR));
			// Calendar months start at 0, so March (2) is sent as 3.
			param.put("MONTH", c.get(Calendar.MONTH)+1); //以0為起始
			param.put("DAY", c.get(Calendar.DAY_OF_MONTH));
			param.put("HOUR", c.get(Calendar.HOUR_OF_DAY));
			param.put("MINUTE", c.get(Calendar.MINUTE));
			param.put("SECOND", c.get(Calendar.SECOND)); //以秒為單位
			jobject.put("PARAM", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("JsonUtil", "creatJson :" + jobject.toString() + jobject.toString().length());

		return jobject.toString();
	}
}
