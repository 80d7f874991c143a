/*
 * Helper routines for a VPN client: they decide when background work is due, build signed request
 * headers and share links, pick server addresses, and check device state. Timing checks read
 * timestamps and results that SecureStore keeps in preferences; isPingDue gates
 * startServerRefreshIfDue, and isServerListRefreshDue and isNetInfoChanged apply their own windows
 * of five minutes and one hour. buildRequestHeaders calls buildSignalHeader, which calls
 * buildSignatureString, which calls getAppSignatureMd5, and the MD5 of that string becomes the
 * request token. The prompt checks read the connect counters that SecureStore.recordConnectResult
 * keeps.
 */
package com.veltazo.secure.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.DateUtil;
import com.veltazo.lib.utils.FileUtil;
import com.veltazo.lib.utils.NetUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.encry.SignalEncry;
import com.veltazo.secure.R;
import com.veltazo.secure.app.AppContext;
import com.veltazo.secure.model.ConnectInfo;
import com.veltazo.secure.model.ServerListRefreshResult;
import com.veltazo.secure.model.SignalHeader;
import com.veltazo.secure.net.task.FeedbackResendThread;
import com.veltazo.secure.net.task.ServerListRefreshThread;
import com.veltazo.secure.net.response.RegisterDeviceResponse;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureHelper {

	/**
	 * Returns early while a refresh thread is already running, so repeated calls start at most one
	 * at a time. A new thread also needs a network connection and a due ping window from
	 * isPingDue. The connect flag is passed to the thread unchanged.
	 */
	public static void startServerRefreshIfDue(Context context, boolean connect){
		if(ServerListRefreshThread.isRunning()){
			return;
		}
		if (NetUtil.isNetConnected(context) && isPingDue(context)) {
			new ServerListRefreshThread(context, connect).start();
		}
	}

	/***
	 * 如果反馈文件存在，则发送反馈信息
	 */
	public static void startThunderFallbackTask(Context context){
		// Builds the same path that getCacheFilePath(context, "thunder_fb") returns, in the app's
		// internal files directory. The file's existence alone decides whether the resend thread
		// starts.
		String filePath = context.getFilesDir().getAbsolutePath() + File.separator + "thunder_fb";
		if (new File(filePath).exists()) {
			new FeedbackResendThread(context).start();
		}
	}

	public static boolean isValidEmail(String strEmail){
		String strPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		return Pattern.compile(strPattern).matcher(strEmail).matches();
	}

	/**
	 * Builds a store details link whose referrer parameter carries utm_source, source and the
	 * registered device id, or "0" before registration.
	 */
	public static String buildShareUrl(Context context, String utm_source, String source){
		String packageName = context.getPackageName();
		packageName = Uri.encode(packageName);
		utm_source = Uri.encode(utm_source);

		RegisterDeviceResponse registerDeviceResponse = SecureStore.getRegisterInfo(context);
		String uid = registerDeviceResponse != null ? String.valueOf(registerDeviceResponse.getDev_id()) : "0";
		uid = Uri.encode(uid);
		source = Uri.encode(source);
		String referrerString = "utm_source=" + utm_source + "&source=" + source + "&uid=" + uid;
		// Each value was encoded once already, and the joined string is encoded again. That turns
		// the inner '&' and '=' into %26 and %3D, so the whole set stays one referrer value. A
		// space in utm_source ends up as "%2520" after both passes.
		referrerString = Uri.encode(referrerString);
		return "https://play.google.com/store/apps/details?id=" + packageName + "&referrer=" + referrerString;
	}

	/**
	 * Falls back from the stored uuid to the Android id and then to a generated id. The result is
	 * stored, so later calls return the same value, even if the Android id changes.
	 */
	public static String getOrCreateUuid(Context context) {
		String uuid = SecureStore.getUuid(context);
		if (TextUtils.isEmpty(uuid)) {
			uuid = SignalUtil.getAndroidId(context);
			if (TextUtils.isEmpty(uuid)) {
				uuid = String.valueOf(SignalUtil.generateUniqueId());
			}
			SecureStore.setUuid(context, uuid);
		}
		return uuid;
	}

	/**
	 * Picks the signalling server from the ad config JSON, keyed by country code. The built-in
	 * address is kept when the JSON is null or empty.
	 */
	public static String getServerUrl(){
		JSONObject signalUrlJson = AdConfigManager.getInstance().getSignalUrlJson();
		String signalServer = "https://api.vpn-service.example/";
		if(signalUrlJson != null && signalUrlJson.length() > 0){
			try{
				String countryCode = SecureHelper.getCountryCode(AppContext.getInstance());
				if(!signalUrlJson.isNull(countryCode)){
					signalServer = signalUrlJson.getString(countryCode);
				}else{
					// Used when the country key is absent or null. If "default" is also missing,
					// getString throws and the catch keeps the built-in address.
					signalServer = signalUrlJson.getString("default");
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return signalServer;
	}

	/**
	 * Hashes the first signing certificate with MD5 and returns it as lowercase hex. On any
	 * failure, such as the package lookup or the digest, the initial value is returned instead.
	 */
	public static String getAppSignatureMd5(Context context) {
		String md5 = "00000000000000000000000000000000";
		try {
			Signature signature = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(signature.toByteArray());
			BigInteger bigInteger = new BigInteger(1, md.digest());
			// BigInteger with sign 1 treats the digest as positive. toString(16) drops leading
			// zero nibbles, so the result can be shorter than 32 characters.
			md5 = bigInteger.toString(16);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return md5;
	}

	/**
	 * Returns null for empty input, malformed JSON, or a missing auth_id or auth_token. Both
	 * fields must be readable as longs before a response is returned.
	 */
	public static RegisterDeviceResponse parseRegisterResponse(String registerinfoJson){
		RegisterDeviceResponse response = null;
		if(!TextUtils.isEmpty(registerinfoJson)){
			try {
				JSONObject registerinfo = new JSONObject(registerinfoJson);
				RegisterDeviceResponse parsed = new RegisterDeviceResponse();
				long auth_id = registerinfo.getLong("auth_id");
				parsed.setDev_id(auth_id);
				long auth_token = registerinfo.getLong("auth_token");
				parsed.setDev_token(auth_token);
				response = parsed;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	public static String getCacheFilePath(Context context, String fileName) {
		return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
	}

	/**
	 * A stored ping time of zero means no success has been recorded, so a refresh is due at once.
	 * Otherwise it is due once DateUtil reports the last success as more than five minutes back.
	 */
	public static boolean isPingDue(Context context){
		boolean refresh = false;
		long lastSucTime = SecureStore.getPingSuccessTime(context);
		if(lastSucTime == 0){
			refresh = true;
		}else if(DateUtil.lastTimeIsBeforeNow(lastSucTime, Calendar.MINUTE, 5)){
			refresh = true;
		}
		return refresh;
	}

	/**
	 * Only a positive stored id short-circuits; zero or a negative value leads to a new id being
	 * computed and stored.
	 */
	public static Long getOrCreateDeviceId(Context context) {
		long device_id = SecureStore.getConnectUnUnregisterToken(context);
		if(device_id > 0){
			return device_id;
		}

		String androidId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
		if (TextUtils.isEmpty(androidId)) {
			androidId = String.valueOf(SignalUtil.generateUniqueId());
		}

		long new_device_id = 0;
		try {
			// The id string is read as hex, so "1f" gives 31. A generated fallback id in decimal
			// is also read as hex, so "123" gives 291. longValue keeps only the low 64 bits, which
			// can make the result negative. Parse failure falls back to a freshly generated id.
			new_device_id = new BigInteger(androidId, 16).longValue();
		} catch (Exception e) {
			e.printStackTrace();
			new_device_id = SignalUtil.generateUniqueId();
		}

		SecureStore.setConnectUnUnregisterToken(context, new_device_id);
		return new_device_id;
	}

	/**
	 * Due by default. It is not due only when the stored manual refresh result succeeded, has a
	 * non-zero time, and is no older than five minutes.
	 */
	public static boolean isServerListRefreshDue(Context context) {
		boolean due = true;
		String serverListRefreshResult = SecureStore.getManualRefreshResult(context);
		if (!TextUtils.isEmpty(serverListRefreshResult)) {
			ServerListRefreshResult srr = ServerListRefreshResult.toModel(serverListRefreshResult);
			if (srr.isSuccessed() && srr.getRefreshTime() != 0) {
				due = DateUtil.lastTimeIsBeforeNow(srr.getRefreshTime(), Calendar.MINUTE, 5);
			}
		}
		return due;
	}

	/**
	 * Returns null for a null context. buildSignalHeader always returns an object, so every other
	 * call yields all five headers, with id and token of 0 before registration.
	 */
	public static Map<String, String> buildRequestHeaders(Context context) {
		if (context == null) {
			return null;
		}

		SignalHeader signalHeader = buildSignalHeader(context);
		Map<String, String> map = new HashMap<>();
		if (signalHeader != null) {
			map.put("s-auth-id", String.valueOf(signalHeader.s_auth_id));
			map.put("s-auth-token", String.valueOf(signalHeader.s_auth_token));
			map.put("s-app-package", signalHeader.s_app_package);
			map.put("s-app-ver-code", String.valueOf(signalHeader.s_app_ver_code));
			map.put("s-req-token", signalHeader.s_req_token);
		}
		return map;
	}

	/**
	 * Uses the stored registration id and token, or 0 and 0 when unregistered. The package and
	 * version code are added, and s_req_token is the MD5 of buildSignatureString's output.
	 */
	private static SignalHeader buildSignalHeader(Context context) {
		SignalHeader signalHeader = new SignalHeader();

		RegisterDeviceResponse rdr = SecureStore.getRegisterInfo(context);
		if(rdr != null){
			signalHeader.s_auth_id = rdr.getDev_id();
			signalHeader.s_auth_token = rdr.getDev_token();
		}else{
			signalHeader.s_auth_id = 0;
			signalHeader.s_auth_token = 0;
		}

		signalHeader.s_app_package = context.getPackageName();
		signalHeader.s_app_ver_code = AppUtil.getIntVersionCode(context);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(buildSignatureString(context, signalHeader).getBytes());
			BigInteger bigInteger = new BigInteger(1, md.digest());
			signalHeader.s_req_token = bigInteger.toString(16);
			// Left-pads the hex digest with zeros to 32 characters, restoring the zeros BigInteger
			// dropped. A 30-character result gets "00" in front. If MD5 is unavailable, the
			// exception is caught and s_req_token stays unset.
			int length = signalHeader.s_req_token.length();
			if (length < 32) {
				int zeroLength = 32 - length;
				String zeroStr = "";
				for (int i = 0; i < zeroLength; i++) {
					zeroStr += "0";
				}
				if (!TextUtils.isEmpty(zeroStr)) {
					signalHeader.s_req_token = zeroStr + signalHeader.s_req_token;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return signalHeader;
	}

	/**
	 * Field names, order and '&' separators are all hashed into s-req-token. Changing any of them
	 * changes the token for the same inputs.
	 */
	private static String buildSignatureString(Context context, SignalHeader signalHeader) {
		StringBuilder builder = new StringBuilder();
		builder.append("auth_id").append("=")
				.append(signalHeader.s_auth_id).append("&")
				.append("auth_token").append("=")
				.append(signalHeader.s_auth_token).append("&")
				.append("app_package").append("=")
				.append(signalHeader.s_app_package).append("&")
				.append("app_ver_code").append("=")
				.append(signalHeader.s_app_ver_code).append("&")
				.append("app_signature").append("=")
				.append(getAppSignatureMd5(context));

		return builder.toString();
	}

	public static boolean isVersionBelow(Context context, int version){
		return AppUtil.getIntVersionCode(context) < version;
	}

	/**
	 * A null context skips the stored lookup. Both null and empty stored codes fall back to
	 * AppUtil.getLocalCountry.
	 */
	public static String getCountryCode(Context context){
		String countryCode = "";
		if(context != null){
			countryCode = SecureStore.getIpApiCountryCode(context);
		}
		if(TextUtils.isEmpty(countryCode)){
			countryCode = AppUtil.getLocalCountry();
		}
		return countryCode;
	}

	/**
	 * 服务器图标未被点击过，且尚无连接记录或首次连接成功时返回 true
	 * @param context
	 * @param connectInfo
	 * @return
	 */
	public static boolean isFirstConnectPrompt(Context context, ConnectInfo connectInfo) {
		// A tapped server icon makes this false whatever the connect info says.
		boolean result = false;
		//如果没有手动点击过服务器图标
		if(!SecureStore.isTapServerIcon(context)){
			if(connectInfo == null){
				result = true;
			}else if(connectInfo.conn_succ_time == 1) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 系统版本不低于 21 且菜单图标未被点击过，在尚无连接记录或第三次连接成功时返回 true
	 * @param connectInfo
	 * @return
	 */
	public static boolean isSdkPromptDue(Context context, ConnectInfo connectInfo) {
		if(AppUtil.getSdkInt() < Build.VERSION_CODES.LOLLIPOP){
			return false;
		}
		//如果没有手动点击过menu上的按钮
		if(SecureStore.isTapMenuIcon(context)){
			return false;
		}
		if(connectInfo == null) {
			return true;
		}else if(connectInfo.conn_succ_time == 3) { //3：第三次连接成功
			return true;
		}
		return false;
	}

	/**
	 * Returns false when either of the two prompt checks above holds, or on exactly the second
	 * successful connection. Otherwise it returns true. For example, with neither icon tapped and
	 * SDK 21 or higher, counts 1, 2 and 3 give false and 4 gives true.
	 */
	public static boolean shouldShowUpgradePrompt(Context context){
		boolean result = true;
		ConnectInfo connectInfo = SecureStore.getConnectInfo(context);
		if (isFirstConnectPrompt(context, connectInfo)){
			result = false;
		}else if (isSdkPromptDue(context, connectInfo)){
			result = false;
		}else if(connectInfo != null && connectInfo.conn_succ_time == 2){
			result = false;
		}
		return result;
	}

	/**
	 * Both cache writers put their file in the internal files directory through getCacheFilePath.
	 * They differ only in the file name.
	 */
	public static void writeServerCache0(Context context, String content){
		SignalUtil.writeFile(getCacheFilePath(context, "cache_server_0"), content);
	}

	public static void writeServerCache1(Context context, String content){
		SignalUtil.writeFile(getCacheFilePath(context, "cache_server_1"), content);
	}

	/**
	 * 只保留最后一条网络信息记录
	 */
	public static void trimNetInfoToLast(Context context){
		JSONArray netInfoJsonArray = SecureStore.getNetInfo(context);
		// Acts only with two or more entries, replacing the list with its last entry. Unlike
		// SecureStore.trimNetInfoToLast, it leaves an empty or missing list as it is.
		if(netInfoJsonArray != null && netInfoJsonArray.length() > 0
				&& netInfoJsonArray.length() >= 2){
			try{
				JSONObject lastJsonObject = netInfoJsonArray.getJSONObject(netInfoJsonArray.length() - 1);
				JSONArray resultArray = new JSONArray();
				resultArray.put(lastJsonObject);
				SecureStore.setNetInfo(context, resultArray);
			}catch (JSONException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always false before registration. Afterwards it is true when the refresh time is zero or
	 * over an hour old, when net info is missing, or when entries 0 and 1 differ in countryCode or
	 * isp. Any read error is caught and leaves the result false.
	 */
	public static boolean isNetInfoChanged(Context context){
		boolean result = false;
		if(SecureStore.getRegisterInfo(context) != null){ //排除第一次
			long refreshTime = SecureStore.getVpnRefreshSucceedTime(context);
			if(refreshTime == 0){
				result = true;
			}else if(DateUtil.lastTimeIsBeforeNow(refreshTime, Calendar.HOUR_OF_DAY, 1)){
				result = true;
			}else{
				JSONArray netInfoJsonArray = SecureStore.getNetInfo(context);
				if(netInfoJsonArray == null){
					result = true;
				}else if(netInfoJsonArray.length() != 1){
					try{
						JSONObject firstJsonObject = netInfoJsonArray.getJSONObject(0);
						JSONObject lastJsonObject = netInfoJsonArray.getJSONObject(1);
						if(!TextUtils.equals(firstJsonObject.getString("countryCode"), lastJsonObject.getString("countryCode"))){
							result = true;
						}else if(!TextUtils.equals(firstJsonObject.getString("isp"), lastJsonObject.getString("isp"))){
							result = true;
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads the raw config resource and decrypts it with SignalEncry before parsing the JSON.
	 * Returns null if the resource is null, the decrypted text is empty, or a needed key is
	 * missing.
	 */
	public static String loadDefaultServerUrl(Context context){
		String defaultServerUrl = null;
		String countryCode = AppUtil.getLocalCountry();
		String secure_config_server = FileUtil.readRawFile(context, R.raw.secure_config_server);
		if (secure_config_server != null) {
			String configString = SignalEncry.decrypt(secure_config_server);
			if (!TextUtils.isEmpty(configString)) {
				try {
					JSONObject jsonObject = new JSONObject(configString);

					JSONObject userJsonObject = jsonObject.optJSONObject("new_user");
					if(userJsonObject == null || userJsonObject.length() <= 0){ //没有 new_user 配置时使用 old_user
						userJsonObject = jsonObject.getJSONObject("old_user");
					}
					// The local country picks its own entry; otherwise the "default" entry is
					// used. The URL comes from that entry's "default" field in both cases.
					if(userJsonObject.has(countryCode)){
						defaultServerUrl = userJsonObject.getJSONObject(countryCode).getString("default");
					}else{
						defaultServerUrl = userJsonObject.getJSONObject("default").getString("default");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return defaultServerUrl;
	}

	/**
	 * Returns true if the package name of any of up to 50 running services contains a blacklist
	 * keyword. Any error, including one from the system service, is caught and gives false.
	 */
	public static boolean isTorrentAppRunning(Context context) {
		JSONArray jsonArray = AdConfigManager.getInstance().getTorrentBlacklist();
		if(jsonArray == null || jsonArray.length() <= 0){
			jsonArray = new JSONArray();
		}
		// "torrent" is always added to the keyword list, so matching still works when the config
		// supplies none.
		jsonArray.put("torrent");

		try{
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(50);
			for (ActivityManager.RunningServiceInfo service : serviceList) {
				if(containsAnyKeyword(service.service.getPackageName(), jsonArray)){
					return true;
				}
			}
		}catch (Throwable e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A plain substring test, stopping at the first keyword found. Entries that cannot be read as
	 * strings are skipped. A null or empty list gives false.
	 */
	private static boolean containsAnyKeyword(String serviceName, JSONArray jsonArray){
		boolean result  = false;
		if(jsonArray != null && jsonArray.length() > 0){
			for(int j=0;j<jsonArray.length();j++){
				try {
					String keyword = jsonArray.getString(j);
					if(serviceName.contains(keyword)){
						result = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
