/*
 * Wraps Firebase Remote Config for ads and app settings. init sets defaults from an XML resource,
 * then at once activates and parses the current values; fetchRemoteConfig fetches later and
 * re-parses on completion, whether or not the fetch succeeded. parseConfig reads each key,
 * replaces a stored JSON field only when its string is non-empty and parses, and then rebuilds the
 * home ads, trigger times and QR config. loadAdPlacements turns the ad_placement and id_config
 * sections into AdPlacement objects, building each ad once per id through adCache so that later
 * loads reuse the same ad instances.
 */
package com.selbelix.library.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.selbelix.library.ad.admob.AdmobFullAd;
import com.selbelix.library.ad.admob.AdmobNativeAd;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.content.AdItem;
import com.selbelix.library.ad.content.FullAdLoader;
import com.selbelix.library.ad.content.NativeAdLoader;
import com.selbelix.library.ad.facebook.FacebookFullAd;
import com.selbelix.library.ad.facebook.FacebookNativeAd;
import com.selbelix.library.ad.listener.AdMarker;
import com.selbelix.library.ad.model.AdConfig;
import com.selbelix.library.ad.model.AdPlacement;
import com.selbelix.library.ad.model.AdTriggerTime;
import com.selbelix.library.ad.model.QrCodeConfig;
import com.selbelix.library.ad.util.AdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdConfigManager, which gives interface to load AdPlacements from XML remote or local.
 */
public class AdConfigManager {

	private static final String TAG = AdConfigManager.class.getSimpleName();

	private static AdConfigManager instance;

	private FirebaseRemoteConfig remoteConfig;

	//ads created so far, keyed by ad id
	private HashMap<String, BaseAd> adCache;

	//values from remote config
	private String adMobAppId;
	private String checkPortIp;
	private String checkHttpHelloUrl;
	/**
	 * Holds the ad_placement, id_config and ad_limit sections read by getPlacementNames,
	 * loadAdPlacements and getAdLimitJson.
	 */
	private JSONObject adConfigJson;
	private JSONObject homeAdJson;
	private JSONObject triggerTimeJson;
	private JSONObject qrCodeJson;
	private JSONObject pingUrlJson;
	private JSONObject rateShowConfigJson;
	private JSONObject shareFriendConfigJson;
	private JSONArray feedbackJson;
	private JSONArray faqJson;
	private JSONObject signalUrlJson;
	private boolean showRateUs;
	private JSONArray torrentBlacklist;
	private JSONArray killProcessList;

	//parsed configs
	private List<AdItem> homeAds;
	/**
	 * This field, homeAds and qrCodeConfig are null until parseConfig first runs.
	 */
	private AdTriggerTime triggerTime;
	private QrCodeConfig qrCodeConfig;

	/**
	 * Singleton
	 */
	public static AdConfigManager getInstance() {
		// Every call takes the class lock before checking instance, so only the first call creates
		// it.
		synchronized (AdConfigManager.class) {
			if (instance == null) {
				instance = new AdConfigManager();
			}
		}
		return instance;
	}

	/**
	 * The JSON fields start empty, so their getters return empty objects or arrays rather than
	 * null when a key is missing or fails to parse.
	 */
	public AdConfigManager() {
		adCache = new HashMap<>();
		adConfigJson = new JSONObject();
		homeAdJson = new JSONObject();
		triggerTimeJson = new JSONObject();
		qrCodeJson = new JSONObject();
		pingUrlJson = new JSONObject();
		rateShowConfigJson = new JSONObject();
		shareFriendConfigJson = new JSONObject();
		feedbackJson = new JSONArray();
		faqJson = new JSONArray();
		signalUrlJson = new JSONObject();
		torrentBlacklist = new JSONArray();
		killProcessList = new JSONArray();
		remoteConfig = FirebaseRemoteConfig.getInstance();
	}

	public void init(@XmlRes int defaultConfigResId, long intervalInSeconds) {
		// Delegates with no listener.
		init(defaultConfigResId, intervalInSeconds, null);
	}

	/**
	 * Seconds passed to remoteConfig.fetch as the cache expiration; it stays 0 until init sets it.
	 */
	private long timeout = 0;

	/**
	 * Initialize AdConfigManager, set default config by @param defaultConfigResId and parse the
	 * current config. intervalInSeconds is used later when fetching remote config.
	 *
	 * @param defaultConfigResId default config from local xml file
	 * @param intervalInSeconds interval passed to the remote config fetch
	 * @param adListener        listener kept by the manager
	 */
	public void init(@XmlRes int defaultConfigResId, long intervalInSeconds, @Nullable AdMarker adListener) {
		timeout = intervalInSeconds;
		listener = adListener;
		// Built with no options set, so the default settings apply.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
		remoteConfig.setConfigSettings(configSettings);
		//default values from local xml.
		remoteConfig.setDefaults(defaultConfigResId);
		// Parsing right away gives the getters values, from the XML defaults or from earlier
		// activated values, before any fetch completes.
		fetchAndActivate();
	}

	public void fetchRemoteConfig(OnCompleteListener<Void> listener) {
		//fetch with the interval given to init.
		Task<Void> task = remoteConfig.fetch(timeout);
		//add listener passed from outside besides the listener inside.
		if (listener != null) {
			// The caller's listener gets the raw task result and is attached apart from the
			// parsing listener below.
			task.addOnCompleteListener(listener);
		}

		task.addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				if (task.isSuccessful()) {
					AdLog.logInfo(TAG, "fetch remote config successful.");
				} else {
					AdLog.logError(TAG, "fetch remote config faild.");
				}
				// Runs on failure too, so a failed fetch still re-parses the currently activated
				// values.
				fetchAndActivate();
			}
		});
	}

	/**
	 * Returns the key names of ad_placement, or an empty list when that section is missing or
	 * empty.
	 */
	public ArrayList<String> getPlacementNames() {
		JSONObject adPlacement = adConfigJson.optJSONObject("ad_placement");
		return parsePlacementNames(adPlacement);
	}

	private AdMarker listener;//listener given to init

	/**
	 * Set by loadAdPlacements; it reads "newUser" until that method first runs.
	 */
	public String userType = "newUser";

	/**
	 * Load AdPlacements for later use.
	 *
	 * @param isNewUser indicate whether user is new, new users get ads with the fresh ids
	 * @return Get the AdPlacements.
	 */
	public HashMap<String, AdPlacement> loadAdPlacements(Context context, boolean isNewUser) {
		userType = isNewUser ? "newUser" : "oldUser";

		HashMap<String, AdPlacement> adPlacements = new HashMap<>();

		JSONObject adPlacement = adConfigJson.optJSONObject("ad_placement");
		JSONObject idConfig = adConfigJson.optJSONObject("id_config");
		// && binds tighter than ||, so a non-empty id_config alone passes this check; adPlacement
		// may then be null, but getPlacementNames returns an empty list and the loop below never
		// reads it.
		if (adPlacement != null && adPlacement.length() > 0 || idConfig != null && idConfig.length() > 0) {
			//list AdPlacement.
			for (String placementName : getPlacementNames()) {
				// Placement entries that are not JSON objects are skipped and do not appear in the
				// result.
				JSONObject placement = adPlacement.optJSONObject(placementName);
				if (placement != null) {
					ArrayList<BaseAd> ads = new ArrayList<>();
					AdPlacement adp = new AdPlacement();
					adp.setPlacementName(placementName);
					// optBoolean yields false when "enable" is missing.
					adp.setEnable(placement.optBoolean("enable"));

					try {
						JSONArray config = placement.optJSONArray("config");

						//placements without config are skipped
						if (config == null || config.length() <= 0) {
							// continue leaves the placement out of the result map entirely, not as
							// an empty placement.
							continue;
						}

						// Only the full-screen ad types below take this flag; the native types
						// ignore it.
						boolean autoReload = placement.optBoolean("auto_reload", false);//whether ads reload automatically

						// A JSONException while reading names stops this placement's loop, but the
						// catch below still stores the placement with the ads gathered so far.
						for (int i = 0; i < config.length(); ++i) {
							//Get idconfig from JsonArray.
							String idName = config.getString(i);
							// Names that are absent from id_config (or id_config itself), or map to
							// an empty object, add no ad.
							JSONObject idobj = idConfig != null ? idConfig.optJSONObject(idName) : null;
							if (idobj != null && idobj.length() > 0) {
								AdConfig adConfig = new AdConfig();
								adConfig.setName(idName);
								//parse json to AdConfig.
								String adType = idobj.optString("type");
								adConfig.setAdType(adType);
								String id = idobj.optString("id");
								String freshId = idobj.optString("fresh_id");
								adConfig.setId(id);
								adConfig.setFreshId(freshId);

								BaseAd baseAd = null;

								// Each case uses freshId for new users and id otherwise, reuses
								// the ad cached under that key, or creates one and caches it; for
								// example, an entry with type "full_admob", id "A" and fresh_id
								// "F" gives an AdmobFullAd keyed by "F" when isNewUser is true,
								// and a separate one keyed by "A" on a later call with false.
								switch (adType) {
									case "full_admob":
										if (isNewUser) {
											baseAd = getCachedAd(freshId);
											if (baseAd == null) {
												baseAd = new AdmobFullAd(context, freshId, autoReload);
												adCache.put(freshId, baseAd);
											}
										} else {
											baseAd = getCachedAd(id);
											if (baseAd == null) {
												baseAd = new AdmobFullAd(context, id, autoReload);
												adCache.put(id, baseAd);
											}
										}
										break;

									case "native_admob":
										if (isNewUser) {
											baseAd = getCachedAd(freshId);
											if (baseAd == null) {
												baseAd = new AdmobNativeAd(context, freshId);
												adCache.put(freshId, baseAd);
											}
										} else {
											baseAd = getCachedAd(id);
											if (baseAd == null) {
												baseAd = new AdmobNativeAd(context, id);
												adCache.put(id, baseAd);
											}
										}
										break;
									case "full_fb":
										if (isNewUser) {
											baseAd = getCachedAd(freshId);
											if (baseAd == null) {
												baseAd = new FacebookFullAd(context, freshId, autoReload);
												adCache.put(freshId, baseAd);
											}
										} else {
											baseAd = getCachedAd(id);
											if (baseAd == null) {
												baseAd = new FacebookFullAd(context, id, autoReload);
												adCache.put(id, baseAd);
											}
										}
										break;

									case "native_fb":
										if (isNewUser) {
											baseAd = getCachedAd(freshId);
											if (baseAd == null) {
												baseAd = new FacebookNativeAd(context, freshId);
												adCache.put(freshId, baseAd);
											}
										} else {
											baseAd = getCachedAd(id);
											if (baseAd == null) {
												baseAd = new FacebookNativeAd(context, id);
												adCache.put(id, baseAd);
											}
										}
										break;
									// The home types build this library's own loaders instead of a
									// network SDK ad.
									case "full_home":
										if (isNewUser) {
											baseAd = getCachedAd(freshId);
											if (baseAd == null) {
												baseAd = new FullAdLoader(context, freshId, autoReload);
												adCache.put(freshId, baseAd);
											}
										} else {
											baseAd = getCachedAd(id);
											if (baseAd == null) {
												baseAd = new FullAdLoader(context, id, autoReload);
												adCache.put(id, baseAd);
											}
										}
										break;
									case "native_home":
										if (isNewUser) {
											baseAd = getCachedAd(freshId);
											if (baseAd == null) {
												baseAd = new NativeAdLoader(context, freshId);
												adCache.put(freshId, baseAd);
											}
										} else {
											baseAd = getCachedAd(id);
											if (baseAd == null) {
												baseAd = new NativeAdLoader(context, id);
												adCache.put(id, baseAd);
											}
										}
										break;
									// Unknown types leave baseAd null, so nothing is added.
									default:
										break;
								}

								if (baseAd != null) {
									// A cached ad listed in several placements is the same object
									// in each, so its place name ends up as the last placement
									// that set it.
									baseAd.setPlaceName(placementName);
									ads.add(baseAd);
								}
							}
						}
					} catch (JSONException e) {
						// The error is only printed; the code after the catch still stores the
						// placement.
						e.printStackTrace();
					}

					adp.setAds(ads);
					adPlacements.put(placementName, adp);
				}
			}
		}

		return adPlacements;
	}

	/**
	 * Only activates values that have already been fetched, ignores activateFetched's result and
	 * re-parses either way.
	 */
	private void fetchAndActivate() {
		remoteConfig.activateFetched();
		parseConfig();
	}

	/**
	 * Remote Config gives an empty string for a key with no value, which the isEmpty checks below
	 * skip, so the field keeps its earlier value.
	 */
	private void parseConfig() {
		adMobAppId = remoteConfig.getString("admob_app_id_v2");
		checkPortIp = remoteConfig.getString("check_port_ip");
		checkHttpHelloUrl = remoteConfig.getString("check_http_hello_url");

		String adConfig = remoteConfig.getString("ad_config_v2");
		String homeAd = remoteConfig.getString("home_ad");
		String triggerTime = remoteConfig.getString("ad_trigger_time");
		String qrCode = remoteConfig.getString("qr_code");
		String pingUrl = remoteConfig.getString("ping_url");
		String feedback = remoteConfig.getString("feedback");
		String faq = remoteConfig.getString("faq");
		String signalUrl = remoteConfig.getString("signal_url_2");
		showRateUs = remoteConfig.getBoolean("show_rate_us");
		String torrentBlack = remoteConfig.getString("torrent_backlist");
		String killProcess = remoteConfig.getString("kill_process");
		String rateShowConfig = remoteConfig.getString("rate_show_config");
		String shareFriendConfig = remoteConfig.getString("share_friend_config");

		// Malformed JSON is ignored silently here, keeping the previous object, which on the first
		// parse is the empty one from the constructor.
		if (!TextUtils.isEmpty(adConfig)) {
			try {
				adConfigJson = new JSONObject(adConfig);
			} catch (JSONException jsonE) {
			}
		}

		if (!TextUtils.isEmpty(homeAd)) {
			try {
				homeAdJson = new JSONObject(homeAd);
			} catch (JSONException jsonE) {
			}
		}

		if (!TextUtils.isEmpty(triggerTime)) {
			try {
				triggerTimeJson = new JSONObject(triggerTime);
			} catch (JSONException jsonE) {
			}
		}

		if (!TextUtils.isEmpty(qrCode)) {
			try {
				qrCodeJson = new JSONObject(qrCode);
			} catch (JSONException jsonE) {
			}
		}

		if(!TextUtils.isEmpty(pingUrl)) {
			try {
				pingUrlJson = new JSONObject(pingUrl);
			} catch (JSONException e) {
				// Unlike the blocks above, parse errors from here to signal_url_2 are logged
				// through AdLog.
				AdLog.logException(e);
			}
		}

		if(!TextUtils.isEmpty(feedback)) {
			try {
				feedbackJson = new JSONArray(feedback);
			} catch (JSONException e) {
				AdLog.logException(e);
			}
		}

		if(!TextUtils.isEmpty(faq)) {
			try {
				faqJson = new JSONArray(faq);
			} catch (JSONException e) {
				AdLog.logException(e);
			}
		}

		if(!TextUtils.isEmpty(signalUrl)) {
			try {
				signalUrlJson = new JSONObject(signalUrl);
			} catch (JSONException e) {
				AdLog.logException(e);
			}
		}

		if(!TextUtils.isEmpty(torrentBlack)) {
			try {
				torrentBlacklist = new JSONArray(torrentBlack);
			} catch (JSONException e) {
			}
		}

		if(!TextUtils.isEmpty(killProcess)) {
			try {
				killProcessList = new JSONArray(killProcess);
			} catch (JSONException e) {
			}
		}

		if(!TextUtils.isEmpty(rateShowConfig)) {
			try {
				rateShowConfigJson = new JSONObject(rateShowConfig);
			} catch (JSONException e) {
			}
		}

		if(!TextUtils.isEmpty(shareFriendConfig)) {
			try {
				shareFriendConfigJson = new JSONObject(shareFriendConfig);
			} catch (JSONException e) {
			}
		}

		// These are rebuilt from the current JSON on every parse, so callers holding an older
		// object keep its old values.
		homeAds = parseHomeAds(homeAdJson);
		this.triggerTime = parseTriggerTime(triggerTimeJson);
		qrCodeConfig = parseQrCodeConfig(qrCodeJson);
	}

	/**
	 * Returns null when no ad was built for this id yet.
	 */
	private BaseAd getCachedAd(String id) {
		if (adCache.containsKey(id)) {
			return adCache.get(id);
		}
		return null;
	}

	private ArrayList<String> parsePlacementNames(JSONObject placements) {
		ArrayList<String> names = new ArrayList<>();
		if (placements == null || placements.length() <= 0) {
			return names;
		}
		Iterator<String> iterator = placements.keys();
		while (iterator.hasNext()) {
			names.add(iterator.next());
		}
		return names;
	}

	/**
	 * Expects an object whose "home_ad" key holds an array of item objects; any exception ends the
	 * loop but keeps the items already added.
	 */
	private List<AdItem> parseHomeAds(JSONObject homeAds) {
		List<AdItem> homeAdItems = new ArrayList<>();
		if (homeAds == null || homeAds.length() <= 0) {
			return homeAdItems;
		}
		JSONArray homeAdArray = homeAds.optJSONArray("home_ad");
		if (homeAdArray != null && homeAdArray.length() > 0) {
			try {
				for (int i = 0; i < homeAdArray.length(); i++) {
					JSONObject jsonHomeAd = homeAdArray.getJSONObject(i);
					AdItem adItem = new AdItem();
					adItem.setAction(jsonHomeAd.optString("action"));
					adItem.setClickUrl(jsonHomeAd.optString("ad_click"));
					adItem.setDescription(jsonHomeAd.optString("ad_desc"));
					adItem.setName(jsonHomeAd.optString("ad_name"));
					adItem.setAppPackageName(jsonHomeAd.optString("app_pkg_name"));
					adItem.setContentId(jsonHomeAd.optString("content_id"));
					// A missing or non-numeric ratio makes parseFloat throw; for example, if the
					// third item lacks ratio, the list keeps only the first two items.
					adItem.setRatio(Float.parseFloat(jsonHomeAd.optString("ratio")));
					adItem.setIconName(jsonHomeAd.optString("icon_name"));
					adItem.setIconUrl(jsonHomeAd.optString("icon_url"));
					adItem.setImageName(jsonHomeAd.optString("image_name"));
					adItem.setImageUrl(jsonHomeAd.optString("image_url"));
					homeAdItems.add(adItem);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return homeAdItems;
	}

	/**
	 * 解析广告触发次数配置
	 */
	private AdTriggerTime parseTriggerTime(JSONObject triggerObject) {
		AdTriggerTime triggerTime = new AdTriggerTime();
		if (triggerObject == null || triggerObject.length() <= 0) {
			return triggerTime;
		}

		JSONObject trigger = triggerObject.optJSONObject("ad_trigger_time");
		if (trigger != null && trigger.length() > 0) {
			triggerTime.setStart_app(trigger.optInt("start_app"));
			triggerTime.setVpn_conn_succ(trigger.optInt("vpn_conn_succ"));
			triggerTime.setVpn_disconnect(trigger.optInt("vpn_disconnect"));
			triggerTime.setExit_app(trigger.optInt("exit_app"));
			triggerTime.setBack_app(trigger.optInt("back_app"));
			triggerTime.setScreen_on(trigger.optInt("screen_on"));
			triggerTime.setHome_ad(trigger.optInt("home_ad"));
			triggerTime.setGo_to_play(trigger.optInt("go_to_play"));
			triggerTime.setRate_us_succ(trigger.optInt("rate_us_succ"));
			triggerTime.setMin_limit_conn_succ(trigger.optInt("min_limit_conn_succ"));
			triggerTime.setVpn_disconnect_succ(trigger.optInt("vpn_disconnect_succ"));
		}

		return triggerTime;
	}

	/**
	 * Reads the "qr_code" array; when it is missing or empty, setUrls is never called.
	 */
	private QrCodeConfig parseQrCodeConfig(JSONObject qrObject) {
		QrCodeConfig qrCodeConfig = new QrCodeConfig();
		if (qrObject == null || qrObject.length() <= 0) {
			return qrCodeConfig;
		}
		JSONArray qrArray = qrObject.optJSONArray("qr_code");
		if (qrArray != null && qrArray.length() > 0) {
			List<String> urls = new ArrayList<>();
			for (int i = 0; i < qrArray.length(); i++) {
				try {
					// An entry that getString rejects is skipped on its own, unlike home ads,
					// where one failure ends the loop.
					urls.add(qrArray.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			qrCodeConfig.setUrls(urls);
		}

		return qrCodeConfig;
	}

	public JSONObject getPingUrlJson() {
		return pingUrlJson;
	}

	public JSONArray getFeedbackJson() {
		return feedbackJson;
	}

	public JSONArray getFaqJson() {
		return faqJson;
	}

	public String getAdMobAppId() {
		return adMobAppId;
	}

	public boolean isShowRateUs() {
		return showRateUs;
	}

	public JSONObject getAdLimitJson() {
		// Unlike the other getters, this returns null when the config or its ad_limit section is
		// absent.
		return adConfigJson != null && adConfigJson.length() > 0 ? adConfigJson.optJSONObject("ad_limit") : null;
	}

	public JSONObject getSignalUrlJson() {
		return signalUrlJson;
	}

	public List<AdItem> getHomeAds() {
		return homeAds;
	}

	public AdTriggerTime getTriggerTime() {
		return triggerTime;
	}

	public QrCodeConfig getQrCodeConfig() {
		return qrCodeConfig;
	}

	public JSONArray getTorrentBlacklist() {
		return torrentBlacklist;
	}

	public JSONArray getKillProcessList() {
		return killProcessList;
	}

	public JSONObject getRateShowConfig() {
		return rateShowConfigJson;
	}

	public JSONObject getShareFriendConfig() {
		return shareFriendConfigJson;
	}
}
