/*
 * Builds tracking requests for the app behind one Context and sends them over HttpURLConnection.
 * Each public logging method picks a Function and EventType. createReference gathers device,
 * locale, app and id values into a plain query, encrypts that query and attaches it as the single
 * xa parameter of a socket or browser URL. send passes the URL to sendRequest only when the stored
 * packet status is not stop and the clock year is past the threshold, and sendRequest returns the
 * response body as text. The packet status, the referrer and the sent-track flag live in the app's
 * shared preferences and are read or written across calls.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import jp.privavio.tracking.sp.android.code.EventType;
import jp.privavio.tracking.sp.android.code.Function;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.code.PacketStatus;
import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.utils.BooleanSupport;
import jp.privavio.tracking.sp.android.utils.Crypto;
import jp.privavio.tracking.sp.android.utils.Encoder;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice.DeviceId;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class Rest {

	/** 接続タイムアウト（ミリ秒）*/
	private static final int CONNECTION_TIMEOUT = 1500;
	/** 応答タイムアウト（ミリ秒）*/
	private static final int DATA_GETTING_TIMEOUT = 3000;
	/** データを送信する閾値 */
	private static final int THRAESHOLD_SENDING_DATA = 2010;

	/**
	 * Names of the plain parameters that createReference puts in the inner query, which is then
	 * encrypted into the xa value rather than sent as separate URL parameters.
	 */
	private static final String PARAM_ACCESS_CODE = "accessCode";
	private static final String PARAM_COUNTRY_CODE = "countryCode";
	private static final String PARAM_APP_VERSION = "appVersion";
	private static final String PARAM_SDK_VERSIOM = "sdkVersion";
	/**
	 * The SDK version reported as the sdkVersion parameter with every encrypted request.
	 */
	private static final String PARAM_SDK_VERSIOM_VALUE = "4.17.0";
	private static final String PARAM_LANGUAGE_CODE = "languageCode";
	private static final String PARAM_OS_VERSION = "osVersion";
	private static final String PARAM_DEVICE_ID_IMEI = "imei";
	private static final String PARAM_DEVICE_ID_ANDROID_ID = "androidId";
	private static final String PARAM_DEVICE_ID_UUID = "uuid";
	private static final String PARAM_DEVICE_ID_MAC_ADDRESS = "macAddress";
	private static final String PARAM_DEVICE_ID_ODIN = "odin";
	private static final String PARAM_DEVICE_ID_GOOGLE_ADID = "googleAdId";
	private static final String PARAM_UDID_HASH = "udidHash";

	/**
	 * udidType tells the receiver which device id kind the request carries; its value comes from
	 * the DeviceId constant's getText.
	 */
	private static final String PARAM_UDID_TYPE = "udidType";
	private static final String PARAM_UNIQUE_DEVICE_ID = "udid";
	private static final String PARAM_DEVICE_TYPE = "deviceType";
	private static final String PARAM_EVENT_CODE = "eventCode";
	private static final String PARAM_EVENT_TYPE = "eventType";
	private static final String PARAM_DEVICE_NAME = "deviceName";
	private static final String PARAM_MEMBER_ID = "memberId";
	private static final String PARAM_PUBLISHER_KEY = "publisherKey";
	private static final String PARAM_TOTAL = "total";
	/**
	 * Key for the order detail text supplied by PrivaVioOrderDetail in order requests.
	 */
	private static final String PARAM_MIN_ORDER_DETAIL = "od";
	/** パケット制御を判定するためのキー */
	public static final String PACKET_STATUS = "packetStatus";
	/** Manifesのバージョンを判定するためのキー */
	public static final String APP_VERSION = "appVersion";
	/** 送信済みフラグをデバイス毎に保存するkey */
	protected static final String TRACK_FLG = "SendTrack";
	/** 暗号化したパラメータのキー */
	public static final String PARAM_AES = "xa";
	/** 乱数のキー */
	public static final String PARAM_RANDOM = "rmd";

	/**
	 * Every preference, metadata, package and device lookup in this class goes through this
	 * context.
	 */
	private Context context = null;

	public Rest(final Context context) {
		super();
		this.context = context;
	}

	/**
	 * Mutates and returns the same reference it is given. The plain parameters are collected in a
	 * separate Reference, and only that one's encrypted query string is added to the caller's
	 * reference. For example, a socket track call yields the socket URL plus one xa parameter
	 * holding accessCode, eventType=start, eventCode, udid, the device fields and the random
	 * value.
	 */
	private Reference createReference(final Reference reference, final Function function, final EventType eventType,
			final String eventCode,
			final String memberId, final Map keyValueMap) {
		try {
			// Holds the plain parameters only; its URL is never used, just its query string.
			Reference paramReference = new Reference();
			paramReference.addQueryParameter(PARAM_ACCESS_CODE,
					Encoder.encode(MetaDataProxy.getString(this.context, MetaData.AccessCode)));
			paramReference.addQueryParameter(PARAM_EVENT_TYPE, Encoder.encode(eventType.name()));
			paramReference.addQueryParameter(PARAM_EVENT_CODE, Encoder.encode(eventCode));
			// eventCode and memberId may be null when a caller uses the public three-argument
			// overloads, and they still go through Encoder.encode here.
			paramReference.addQueryParameter(PARAM_UNIQUE_DEVICE_ID, Encoder.encode(Reference.getDeviceId(this.context)));
			// 必須（自動取得）
			paramReference.addQueryParameter(PARAM_DEVICE_NAME, Encoder.encode(Build.MODEL));
			// 必須（自動取得）
			paramReference.addQueryParameter(PARAM_DEVICE_TYPE, Encoder.encode("android"));
			// 必須（自動取得）
			paramReference.addQueryParameter(PARAM_OS_VERSION, Encoder.encode(Build.VERSION.RELEASE));
			// 必須（自動取得）
			paramReference.addQueryParameter(PARAM_COUNTRY_CODE, Encoder.encode(Locale.getDefault().getCountry()));
			paramReference.addQueryParameter(PARAM_LANGUAGE_CODE, Encoder.encode(Locale.getDefault().getLanguage()));
			// 必須（マニフェストから）
			paramReference.addQueryParameter(PARAM_APP_VERSION, Encoder.encode(this.context.getPackageManager().getPackageInfo(
					this.context.getPackageName(),
					0).versionName));

			paramReference.addQueryParameter(PARAM_MEMBER_ID, Encoder.encode(memberId));
			paramReference.addQueryParameter(PARAM_SDK_VERSIOM, Encoder.encode(PARAM_SDK_VERSIOM_VALUE));

			// The configured id type decides which device id parameters are sent. Each branch sets
			// udidType and its own id, and every branch also adds googleAdId.
			PrivaVioDevice.DeviceId deviceIdType = PrivaVioDevice.getDeviceIdType(this.context);
			if (PrivaVioDevice.DeviceId.imei.equals(deviceIdType)) {
				paramReference.addQueryParameter(PARAM_UDID_TYPE,
						Encoder.encode(PrivaVioDevice.DeviceId.imei
								.getText()));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_IMEI,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								PrivaVioDevice.DeviceId.imei)));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.googleAdId)));
			} else if (PrivaVioDevice.DeviceId.uuid.equals(deviceIdType)) {
				paramReference.addQueryParameter(PARAM_UDID_TYPE,
						Encoder.encode(DeviceId.uuid
								.getText()));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_UUID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.uuid)));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.googleAdId)));
			} else if (PrivaVioDevice.DeviceId.androidId.equals(deviceIdType)) {
				paramReference.addQueryParameter(PARAM_UDID_TYPE,
						Encoder.encode(DeviceId.androidId
								.getText()));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_ANDROID_ID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.androidId)));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.googleAdId)));
			} else if (PrivaVioDevice.DeviceId.macAddress.equals(deviceIdType)) {
				paramReference.addQueryParameter(PARAM_UDID_TYPE,
						Encoder.encode(DeviceId.macAddress
								.getText()));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_MAC_ADDRESS,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.macAddress)));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.googleAdId)));
			} else if (PrivaVioDevice.DeviceId.odin.equals(deviceIdType)) {
				paramReference.addQueryParameter(PARAM_UDID_TYPE,
						Encoder.encode(DeviceId.odin.getText()));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_ODIN,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.odin)));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.googleAdId)));
			} else if (PrivaVioDevice.DeviceId.googleAdId.equals(deviceIdType)) {
				paramReference.addQueryParameter(PARAM_UDID_TYPE,
						Encoder.encode(DeviceId.googleAdId
								.getText()));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.googleAdId)));
			} else if (PrivaVioDevice.DeviceId.all.equals(deviceIdType)) {
				paramReference.addQueryParameter(PARAM_UDID_TYPE,
						Encoder.encode(DeviceId.imei
								.getText()));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_IMEI,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.imei)));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_UUID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.uuid)));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_ANDROID_ID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.androidId)));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_MAC_ADDRESS,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.macAddress)));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_ODIN,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.odin)));
				paramReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.googleAdId)));
			} else {
				paramReference.addQueryParameter(PARAM_UDID_TYPE, DeviceId.imei
						.getText());
				paramReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID,
						Encoder.encode(PrivaVioDevice.getId(this.context,
								DeviceId.googleAdId)));
			}

			// udidHash is the hash setting rendered as on/off text by BooleanSupport.
			paramReference.addQueryParameter(PARAM_UDID_HASH, Encoder.encode(BooleanSupport.toStringOnOff(PrivaVioDevice
					.isHash(this.context))));
			// Map entries go into the query exactly as given, so callers encode values beforehand,
			// as getTrackParameterMap does. Keys and values are cast to String, so a non-String
			// entry fails with ClassCastException.
			if (keyValueMap != null) {
				Iterator iterator = keyValueMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					paramReference.addQueryParameter((String) entry.getKey(), (String) entry.getValue());
				}
			}
			// The value is 0 to 999 inclusive and is added after the map entries.
			paramReference.addQueryParameter(PARAM_RANDOM, String.valueOf(new Random().nextInt(1000)));

			// The whole plain query is AES-encrypted, Base64-encoded by Crypto and then
			// URL-encoded, so the server sees one opaque xa value.
			reference.addQueryParameter(PARAM_AES, Encoder.encode(Crypto.encryptAesWithBase64(paramReference.getQueryString())));
		} catch (PackageManager.NameNotFoundException e) {
			// Turns the checked package lookup failure into an unchecked exception, which then
			// propagates out of every public send method.
			throw new RuntimeException("アプリのバージョン取得に失敗しました");
		}
		return reference;
	}

	/**
	 * Browser URLs are the BROWSER_URL prefix followed by the Function constant's name, for
	 * example the prefix plus virgin.
	 */
	private Reference createBrowserReference(final Function function, final EventType eventType, final String eventCode,
			final String memberId, final Map keyValueMap) {

		Reference reference = new Reference(Reference.BROWSER_URL + function.name());
		return createReference(reference, function, eventType, eventCode, memberId, keyValueMap);
	}

	/**
	 * Socket URLs are the SOCKET_URL prefix followed by the Function name, for example the prefix
	 * plus track.
	 */
	private Reference createSocketReference(final Function function, final EventType eventType, final String eventCode,
			final String memberId, final Map keyValueMap) {
		Reference reference = new Reference(Reference.SOCKET_URL + function.name());
		return createReference(reference, function, eventType, eventCode, memberId, keyValueMap);
	}

	/**
	 * The total goes in as decimal text, so 1500 becomes "1500". The detail object must be
	 * non-null, since its parameter text is read directly.
	 */
	private Map getOrderMap(final int total, final PrivaVioOrderDetail privaVioOrderDetail) {
		Map orderMap = new HashMap();

		orderMap.put(PARAM_TOTAL, String.valueOf(total));
		orderMap.put(PARAM_MIN_ORDER_DETAIL, privaVioOrderDetail.getParameterValeu());

		return orderMap;
	}

	/**
	 * Builds a one-entry map whose value is already URL-encoded, because createReference adds map
	 * values without encoding them.
	 */
	private Map getTrackParameterMap(final String paramName, final String paramVal) {

		Map trackParam = new HashMap();

		trackParam.put(paramName, Encoder.encode(paramVal));

		return trackParam;
	}

	/**
	 * Returns null when no referrer is stored, so the track request then carries no publisherKey.
	 * Otherwise it sends publisherKey with the text "referrer=" followed by the stored value, for
	 * example "referrer=abc" for a stored "abc".
	 */
	private Map getReferrerMap() {
		SharedPreferences preferences = MetaDataProxy.getPreferences(this.context);
		String referrerVal = preferences.getString("Referrer", "");
		if (referrerVal == null || referrerVal.length() == 0) {
			return null;
		}
		Map referrerMap = this.getTrackParameterMap(PARAM_PUBLISHER_KEY, "referrer=" + preferences.getString("Referrer", ""));
		return referrerMap;
	}

	/**
	 * Performs a blocking request and returns the whole response body. Every failure comes back as
	 * a RuntimeException, so it must be called off the main thread, and callers must handle that
	 * exception.
	 */
	private String sendRequest(final Reference reference) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		InputStreamReader inputStreamReader = null;
		Logger.debug("Request URL", reference.getUrl());
		try {
			// HttpURLConnectionの作成
			HttpURLConnection conn = (HttpURLConnection) new URL(reference.getUrl()).openConnection();
			// 接続タイムアウトの設定
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			// 応答タイムアウトの設定
			conn.setReadTimeout(DATA_GETTING_TIMEOUT);
			// The access code from the manifest metadata is sent as the auth header on every
			// request.
			conn.setRequestProperty("auth", MetaDataProxy.getString(this.context, MetaData.AccessCode));
			// getResponseMessage already opens the connection and reads the status line, so the
			// following connect call is ignored by HttpURLConnection.
			conn.getResponseMessage();
			// 接続開始。まだ接続されていなかったら、 明示的に接続しなくていいときもある。
			conn.connect();
			inputStreamReader = new InputStreamReader(conn.getInputStream());
			br = new BufferedReader(inputStreamReader);
			// readLine drops line terminators, and each line gets "\n" back. A response of
			// "a\r\nb" therefore becomes "a\nb\n", and an empty response gives an empty string.
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			String body = sb.toString();
			Logger.debug("Http Status Code", String.valueOf(conn.getResponseCode()));
			Logger.debug("Http Response Size", String.valueOf(body.length()));
			Logger.verbose("Http Response Body", body);

			return body;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Closing happens whether the request succeeded or failed, and a close failure is only
			// logged so it cannot hide the result or the original exception.
			try {
				if (br != null) {
					br.close();
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
			} catch (IOException e) {
				Logger.error("Stream Close", "Fail", e);
			}
		}

	}

	/**
	 * タグの設置基準に達しているかチェックして、パケットを送信する。
	 * 
	 * @return レスポンス
	 */
	public final String send(final Reference reference) {
		// Returns null without any network access unless both checks pass. A stored status of stop
		// blocks sending, while a missing status defaults to active and allows it. The year check
		// requires the device clock to be after 2010, so with the year at 2010 or earlier nothing
		// is sent.
		SharedPreferences preferences = MetaDataProxy.getPreferences(this.context);
		Time time = new Time();
		time.setToNow();
		boolean isNoStatus = !PacketStatus.stop.name().equals(
				preferences.getString(PACKET_STATUS, PacketStatus.active.name()));
		if (isNoStatus && time.year > THRAESHOLD_SENDING_DATA) {
			return sendRequest(reference);
		}
		return null;
	}

	/**
	 * 起動ログを送信する。
	 */
	public final String track() {
		// In economy mode the start log is sent at most once: the flag is committed before the
		// request, so even a failed send keeps later calls from sending again.
		if (MetaDataProxy.getBoolean(this.context, MetaData.EconomyMode, false)) {
			// 送信済みフラグが立っている時はリクエストしない
			SharedPreferences preferences = MetaDataProxy.getPreferences(this.context);
			boolean sendtrack = preferences.getBoolean(TRACK_FLG, false);
			if (sendtrack) {
				return null;
			} else {
				preferences.edit().putBoolean(TRACK_FLG, true).commit();
				// Uses the public overload, so the track request has no eventCode or memberId, and
				// only the referrer map when one is stored.
				return send(this.createSocketReference(Function.track, EventType.start, this.getReferrerMap()));
			}
		} else {
			// リクエスト送信
			return send(this.createSocketReference(Function.track, EventType.start, this.getReferrerMap()));
		}
	}

	/**
	 * イベントログを送信する。
	 * 
	 * @param eventCode イベントコード
	 * @return レスポンス
	 */
	public final String event(final String eventCode, final String memberId) {
		// Custom events carry the caller's event code and member id with no extra map parameters.
		return send(this.createSocketReference(Function.event, EventType.custom, eventCode, memberId, null));
	}

	/**
	 * コースログ（追加）を送信する。
	 * 
	 * @return レスポンス
	 */
	public final String addCourse(final String eventCode, final String memberId) {
		// The course add, change and remove calls differ only in EventType, and all three use the
		// course function.
		return send(this.createSocketReference(Function.course, EventType.courseAdd, eventCode, memberId, null));
	}

	/**
	 * コースログ（入替）を送信する。
	 * 
	 * @return レスポンス
	 */
	public final String changeCourse(final String eventCode, final String memberId) {
		return send(this.createSocketReference(Function.course, EventType.courseChange, eventCode, memberId, null));
	}

	/**
	 * コースログ（削除）を送信する。
	 * 
	 * @return レスポンス
	 */
	public final String removeCourse(final String eventCode, final String memberId) {
		return send(this.createSocketReference(Function.course, EventType.courseRemove, eventCode, memberId, null));
	}

	/**
	 * 注文ログを送信する。
	 * 
	 * @return レスポンス
	 */
	public final String order(final String eventCode, final int total, final String memberId, final PrivaVioOrderDetail detail) {
		// Order requests add the total and the order detail as extra encrypted parameters.
		return send(this.createSocketReference(Function.order, EventType.itemOrder, eventCode, memberId,
				this.getOrderMap(total, detail)));
	}

	/**
	 * アプリの状態を取得する。
	 * 
	 * @return レスポンス
	 */
	public final String getAppStatus() {

		// The status request is sent without the encrypted xa parameter; only the socket URL and
		// status name are used, still subject to the packet status and year checks in send.
		Reference ref = new Reference(Reference.SOCKET_URL + Function.status);
		return send(ref);
	}

	/**
	 * Public entry that leaves eventCode and memberId null; Virgin uses it to build first-launch
	 * and referrer URLs.
	 */
	public final Reference createBrowserReference(final Function function, final EventType type, final Map parameters) {
		return this.createBrowserReference(function, type, null, null, parameters);
	}

	/**
	 * Public socket variant with null eventCode and memberId, used by track.
	 */
	public final Reference createSocketReference(final Function function, final EventType eventType, final Map parameters) {
		return this.createSocketReference(function, eventType, null, null, parameters);
	}
}
