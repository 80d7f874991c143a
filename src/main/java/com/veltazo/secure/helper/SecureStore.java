/*
 * Preference-backed storage for the state that SecureHelper and the rest of the app read and
 * update. Each accessor goes through PreferUtil under a fixed key, mostly passing null as the
 * second argument. Plain values are stored directly, and richer records are stored as the model's
 * toString and read back through GsonUtil.toModel. The server field of the connect record and the
 * net_info list are passed through SignalEncry.encrypt before storage. Read-modify-write helpers
 * such as recordConnectResult and appendNetInfo load the current record, change it, and save it
 * again.
 */
package com.veltazo.secure.helper;

import android.content.Context;
import android.text.TextUtils;

import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.DateUtil;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.PreferUtil;
import com.veltazo.lib.utils.encry.SignalEncry;
import com.veltazo.secure.model.ConnectInfo;
import com.veltazo.secure.model.NewUser;
import com.veltazo.secure.model.RateInfo;
import com.veltazo.secure.model.ServerListRefreshResult;
import com.veltazo.secure.model.ShowInfo;
import com.veltazo.secure.net.response.RegisterDeviceResponse;
import com.veltazo.secure.vpn.model.VpnServer;

import java.util.Calendar;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureStore {
	/**
	 * key用于控制不同场景下的第一次，各个场景都是第一次，但是又可以在同一个应用下同时存在及判断
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean checkAndMarkFirstRun(Context context, String key) {
		boolean result = false;
		String versionCode = AppUtil.getVersionCode(context);
		String lastVersionCode = PreferUtil.getStringValue(context, null, key, "0");
		// Only the sentinel "0" counts as first. The saved version code is never compared later,
		// so each key returns true once and then false.
		if (TextUtils.equals(lastVersionCode, "0")) {
			result = true;
			PreferUtil.saveStringValue(context, null, key, versionCode);
		}
		return result;
	}

	/**
	 * 判断是否是更新app后的第一次启动
	 * @param context
	 * @return
	 */
	public static boolean isAppUpdated(Context context) {
		boolean result = false;
		String key = "app_install_or_update_by_version_name";
		String lastVersionCode = PreferUtil.getStringValue(context, null, key, "0");
		String versionCode = AppUtil.getVersionCode(context);
		// Nothing happens until some non-"0" value is stored under this key, and within this class
		// it is written only here, once such a value exists. Both strings are parsed as decimal
		// ints. A stored "40" against a current "41" gives true and stores "41", so the next call
		// gives false.
		if (!TextUtils.equals(lastVersionCode, "0")) {
			int version = Integer.parseInt(lastVersionCode);
			if (Integer.parseInt(versionCode) > version) {
				result = true;
				PreferUtil.saveStringValue(context, null, key, versionCode);
			}
		}
		return result;
	}

	public static String getUuid(Context context){
		return PreferUtil.getStringValue(context, null, "uuid", "");
	}

	public static void setUuid(Context context, String uuid){
		PreferUtil.saveStringValue(context, null, "uuid", uuid);
	}

	public static void setRegisterInfo(Context context, String json){
		PreferUtil.saveStringValue(context, null, "register_info", json);
	}

	/**
	 * Delegates parsing to SecureHelper.parseRegisterResponse, so the result is null both when
	 * nothing is stored and when the stored JSON lacks auth_id or auth_token.
	 */
	public static RegisterDeviceResponse getRegisterInfo(Context context){
		RegisterDeviceResponse response = null;
		String registerinfo = PreferUtil.getStringValue(context, null, "register_info", "");
		if(!TextUtils.isEmpty(registerinfo)){
			response = SecureHelper.parseRegisterResponse(registerinfo);
		}
		return response;
	}

	/**
	 * A null argument leaves the stored value untouched. The toString output is read back with
	 * GsonUtil, so it has to stay parseable as a RateInfo.
	 */
	public static void setRateInfo(Context context, RateInfo rateInfo){
		if(rateInfo != null){
			PreferUtil.saveStringValue(context, null, "rate_info", rateInfo.toString());
		}
	}

	public static RateInfo getRateInfo(Context context){
		RateInfo rateInfo = null;
		String rateString = PreferUtil.getStringValue(context, null, "rate_info", "");
		if(!TextUtils.isEmpty(rateString)){
			rateInfo = GsonUtil.toModel(rateString, RateInfo.class);
		}
		return rateInfo;
	}

	public static ConnectInfo getConnectInfo(Context context){
		ConnectInfo connectInfo = null;
		String connInfo = PreferUtil.getStringValue(context, null, "vpn_conn_info", "");
		if(!TextUtils.isEmpty(connInfo)){
			connectInfo = GsonUtil.toModel(connInfo, ConnectInfo.class);
		}
		return connectInfo;
	}

	/**
	 * Starts from the stored record, or a new one, and increments the success or failure counter.
	 * It then stamps conn_time and saves the record. SecureHelper's prompt checks look for success
	 * counts of 1, 2 and 3, so these counters must only ever go up.
	 */
	public static void recordConnectResult(Context context, VpnServer vpnServer, long conn_time, boolean isSuccess){
		ConnectInfo connectInfo = getConnectInfo(context);
		if(connectInfo == null){
			connectInfo = new ConnectInfo();
		}
		if (vpnServer != null) {
			// Stored encrypted, so readers must run SignalEncry.decrypt before use.
			connectInfo.server = SignalEncry.encrypt(vpnServer.toString());
		}
		if (isSuccess) {
			connectInfo.conn_succ_time++;
			connectInfo.conn_status = ConnectInfo.STATUS_SUCC; // 连接成功
		} else {
			connectInfo.conn_fail_time++;
			connectInfo.conn_status = ConnectInfo.STATUS_FAIL; // 连接失败
		}
		connectInfo.conn_date = conn_time;
		PreferUtil.saveStringValue(context, null, "vpn_conn_info", GsonUtil.model2String(connectInfo, ConnectInfo.class));
	}

	/**
	 * Overwrites any earlier result. SecureHelper.isServerListRefreshDue reads it back through
	 * ServerListRefreshResult.toModel.
	 */
	public static void saveManualRefreshResult(Context context, boolean isSuccess, long refresh_time){
		ServerListRefreshResult serverListRefreshResult = new ServerListRefreshResult();
		serverListRefreshResult.setSuccessed(isSuccess);
		serverListRefreshResult.setRefreshTime(refresh_time);
		PreferUtil.saveStringValue(context, null, "vpn_service_manual_refresh_time", serverListRefreshResult.toString());
	}

	public static String getManualRefreshResult(Context context){
		return PreferUtil.getStringValue(context, null, "vpn_service_manual_refresh_time", "");
	}

	public static void setVpnRefreshSucceedTime(Context context, long vpn_refresh_succeed_time){
		PreferUtil.saveLongValue(context, null, "vpn_refresh_succed_time", vpn_refresh_succeed_time);
	}

	/**
	 * The default is a fixed non-zero value, so when nothing has been stored the zero branch in
	 * SecureHelper.isNetInfoChanged is not taken and the one-hour check applies.
	 */
	public static long getVpnRefreshSucceedTime(Context context){
		return PreferUtil.getLongValue(context, null, "vpn_refresh_succed_time", 1512259200220L);
	}

	public static void setPingSuccessTime(Context context, long time){
		PreferUtil.saveLongValue(context, null, "ping_succ_time", time);
	}

	/**
	 * The default of zero is what SecureHelper.isPingDue treats as "never succeeded".
	 */
	public static long getPingSuccessTime(Context context){
		return PreferUtil.getLongValue(context, null, "ping_succ_time", 0);
	}

	public static void setConnectUnUnregisterToken(Context context, long connectUnUnregisterToken){
		PreferUtil.saveLongValue(context, null, "connect_un_unregister_token", connectUnUnregisterToken);
	}

	/**
	 * A zero default means no id is stored yet. SecureHelper.getOrCreateDeviceId then creates one
	 * and saves it through the setter above.
	 */
	public static Long getConnectUnUnregisterToken(Context context){
		return PreferUtil.getLongValue(context, null, "connect_un_unregister_token", 0);
	}

	/**
	 * The first call records the current time and returns true. Later calls stay true until the
	 * recorded time is more than three hours back. isLongPeriodNewUser below uses the same logic
	 * with 24 hours.
	 */
	public static boolean isShortPeriodNewUser(Context context){
		boolean result = true;
		NewUser newUser = getNewUser(context);
		if(newUser == null){
			recordNewUser(context);
		}else if(DateUtil.lastTimeIsBeforeNow(newUser.installTime, Calendar.HOUR_OF_DAY, 3)){
			result = false;
		}
		return result;
	}

	public static boolean isLongPeriodNewUser(Context context){
		boolean result = true;
		NewUser newUser = getNewUser(context);
		if(newUser == null){
			recordNewUser(context);
		}else if(DateUtil.lastTimeIsBeforeNow(newUser.installTime, Calendar.HOUR_OF_DAY, 24)){
			result = false;
		}
		return result;
	}

	/**
	 * Overwrites any earlier record, resetting the time the new-user checks measure from.
	 */
	public static void recordNewUser(Context context){
		NewUser newUser = new NewUser();
		newUser.versionCode = AppUtil.getIntVersionCode(context);
		newUser.installTime = System.currentTimeMillis();
		PreferUtil.saveStringValue(context, null, "new_user", newUser.toString());
	}

	public static NewUser getNewUser(Context context){
		NewUser newUser = null;
		String newUserPrefer = PreferUtil.getStringValue(context, null, "new_user", "");
		if(!TextUtils.isEmpty(newUserPrefer)){
			newUser = GsonUtil.toModel(newUserPrefer, NewUser.class);
		}
		return newUser;
	}

	public static void setConnectedTime(Context context, long time){
		PreferUtil.saveLongValue(context, null, "connected_time", time);
	}

	public static long getConnectedTime(Context context){
		return PreferUtil.getLongValue(context, null, "connected_time", 0);
	}

	public static boolean isUpdateSwitchShown(Context context){
		return PreferUtil.getBooleanValue(context, null, "update_switch_show", false);
	}

	public static void setUpdateSwitchShown(Context context, boolean show){
		PreferUtil.saveBooleanValue(context, null, "update_switch_show", show);
	}

	/**
	 * A null context gives false. Otherwise the setting defaults to true until it is saved as
	 * false.
	 */
	public static boolean isNetSpeedNotificationShown(Context context){
		if(context == null){
			return false;
		}else {
			return PreferUtil.getBooleanValue(context, null, "show_net_speed_notification", true);
		}

	}

	public static void setNetSpeedNotificationShown(Context context, boolean show){
		PreferUtil.saveBooleanValue(context, null, "show_net_speed_notification", show);
	}

	public static void setIllegalCode(Context context, int code){
		PreferUtil.saveIntValue(context, null, "illegal", code);
	}

	public static int getIllegalCode(Context context){
		return PreferUtil.getIntValue(context, null, "illegal", 200);
	}

	/**
	 * Compares the stored int with DateUtil.getYearAndMonthAndDay, so the check turns false again
	 * when that value changes. markUpdateCheckedToday stores the current value.
	 */
	public static boolean isUpdateCheckedToday(Context context){
		int checkDate = PreferUtil.getIntValue(context, null, "check_update_date", 20171103);
		return checkDate == DateUtil.getYearAndMonthAndDay();
	}

	public static void markUpdateCheckedToday(Context context){
		PreferUtil.saveIntValue(context, null, "check_update_date", DateUtil.getYearAndMonthAndDay());
	}

	public static void setIpApiCountryCode(Context context, String code){
		PreferUtil.saveStringValue(context, null, "ip_api_country_code", code);
	}

	public static String getIpApiCountryCode(Context context){
		return PreferUtil.getStringValue(context, null, "ip_api_country_code", null);
	}

	/**
	 * Writes only while the flag is still false. Once it is true, later calls, even with false, do
	 * not clear it.
	 */
	public static void setTapServerIcon(Context context, boolean tapped){
		if(!isTapServerIcon(context)){
			PreferUtil.saveBooleanValue(context, null, "tap_server_icon", tapped);
		}
	}

	public static boolean isTapServerIcon(Context context){
		return PreferUtil.getBooleanValue(context, null, "tap_server_icon", false);
	}

	public static void setTapMenuIcon(Context context, boolean tapped){
		if(!isTapMenuIcon(context)){
			PreferUtil.saveBooleanValue(context, null, "tap_menu_icon", tapped);
		}
	}

	public static boolean isTapMenuIcon(Context context){
		return PreferUtil.getBooleanValue(context, null, "tap_menu_icon", false);
	}

	/**
	 * A missing record starts at 1; otherwise the count goes up by one. Either way show_date is
	 * set to now. recordShareFriendShow below does the same under its own key.
	 */
	public static void recordRateUsShow(Context context){
		ShowInfo showInfo = getRateUsShowInfo(context);
		if(showInfo == null){
			showInfo = new ShowInfo();
			showInfo.show_time = 1;
		}else{
			showInfo.show_time++;
		}
		showInfo.show_date = System.currentTimeMillis();
		PreferUtil.saveStringValue(context, null, "rate_us_show_info", showInfo.toString());
	}

	public static ShowInfo getRateUsShowInfo(Context context){
		ShowInfo showInfo = null;
		String showInfoString = PreferUtil.getStringValue(context, null, "rate_us_show_info", "");
		if(!TextUtils.isEmpty(showInfoString)){
			showInfo = GsonUtil.toModel(showInfoString, ShowInfo.class);
		}
		return showInfo;
	}

	public static void recordShareFriendShow(Context context){
		ShowInfo showInfo = getShareFriendShowInfo(context);
		if(showInfo == null){
			showInfo = new ShowInfo();
			showInfo.show_time = 1;
		}else{
			showInfo.show_time++;
		}
		showInfo.show_date = System.currentTimeMillis();
		PreferUtil.saveStringValue(context, null, "share_friend_show_info", showInfo.toString());
	}

	public static ShowInfo getShareFriendShowInfo(Context context){
		ShowInfo showInfo = null;
		String showInfoString = PreferUtil.getStringValue(context, null, "share_friend_show_info", "");
		if(!TextUtils.isEmpty(showInfoString)){
			showInfo = GsonUtil.toModel(showInfoString, ShowInfo.class);
		}
		return showInfo;
	}

	/**
	 * Unlike the other accessors, this one passes "disable_app_list" as both the second and third
	 * PreferUtil arguments instead of null. The getter must use the same pair to read the set
	 * back.
	 */
	public static void setDisabledAppList(Context context, Set<String> disabledAppList){
		PreferUtil.saveSet(context, "disable_app_list", "disable_app_list", disabledAppList);
	}

	public static Set<String> getDisabledAppList(Context context){
		return PreferUtil.getSet(context, "disable_app_list", "disable_app_list");
	}

	public static void recordGfwCheckTime(Context context){
		PreferUtil.saveLongValue(context, null, "check_gfw_time", System.currentTimeMillis());
	}

	public static long getGfwCheckTime(Context context){
		return PreferUtil.getLongValue(context, null, "check_gfw_time", 0);
	}

	public static void setBanned(Context context, boolean isBan){
		PreferUtil.saveBooleanValue(context, null, "is_ban", isBan);
	}

	public static boolean isBanned(Context context){
		return PreferUtil.getBooleanValue(context, null, "is_ban", false);
	}

	public static void trimNetInfoToLast(Context context){
		JSONArray jsonArray = getNetInfo(context);
		// With no stored list, it seeds a single entry that uses the country code for both
		// countryCode and isp. Two or more entries are cut to the last one. A single entry is left
		// unchanged.
		if(jsonArray == null || jsonArray.length() <= 0){
			appendNetInfo(context, SecureHelper.getCountryCode(context), SecureHelper.getCountryCode(context));
		}else if(jsonArray.length() >= 2){
			try{
				JSONObject lastJsonObject = jsonArray.getJSONObject(jsonArray.length() - 1);
				JSONArray resultArray = new JSONArray();
				resultArray.put(lastJsonObject);
				PreferUtil.saveStringValue(context, null, "net_info", SignalEncry.encrypt(resultArray.toString()));
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null array stores an empty string, which getNetInfo reads back as null.
	 */
	public static void setNetInfo(Context context, JSONArray jsonArray){
		if(jsonArray != null){
			PreferUtil.saveStringValue(context, null, "net_info", SignalEncry.encrypt(jsonArray.toString()));
		}else{
			PreferUtil.saveStringValue(context, null, "net_info", "");
		}
	}

	public static void appendNetInfo(Context context, String countryCode, String isp){
		JSONArray oldArray = getNetInfo(context);
		JSONArray newArray = null;
		try {
			// Keeps at most two entries: the previous last entry and the new one. So [A, B] plus C
			// becomes [B, C], which are the two positions SecureHelper.isNetInfoChanged compares.
			// Any error is caught and leaves the stored list as it was.
			if(oldArray != null && oldArray.length() > 0){
				JSONObject newJsonObject = new JSONObject();
				newJsonObject.put("countryCode", countryCode);
				newJsonObject.put("isp", isp);

				JSONObject lastJsonObject = oldArray.getJSONObject(oldArray.length() - 1);
				newArray = new JSONArray();
				newArray.put(lastJsonObject);
				newArray.put(newJsonObject);
			}else{
				newArray = new JSONArray();
				JSONObject newJsonObject = new JSONObject();
				newJsonObject.put("countryCode", countryCode);
				newJsonObject.put("isp", isp);
				newArray.put(newJsonObject);
			}
			PreferUtil.saveStringValue(context, null, "net_info", SignalEncry.encrypt(newArray.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decrypts with SignalEncry and then parses the result. Empty storage or text that will not
	 * parse as JSON gives null.
	 */
	public static JSONArray getNetInfo(Context context){
		JSONArray jsonArray = null;
		String netInfoEncrypt = PreferUtil.getStringValue(context, null, "net_info", "");
		if(!TextUtils.isEmpty(netInfoEncrypt)){
			try {
				jsonArray = new JSONArray(SignalEncry.decrypt(netInfoEncrypt));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}
}
