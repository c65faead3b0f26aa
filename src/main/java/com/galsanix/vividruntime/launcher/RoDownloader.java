/*
 * Fetches a license reply for an app from a server, then the app's body file, while tracking
 * progress and a numeric status that other threads read and change. start() runs run() on a new
 * thread. run() first calls requestRoInfo(), which POSTs device and app parameters and passes the
 * XML reply to parseRoXml() to fill bodyUrl, fileName, size and body. It then picks a body source
 * by store type: a resumable HTTP download in downloadBody(), a reflectively loaded ExpansionFile
 * driven through RoDownloaderCallback, or a bundled file checked by version. pause(), cancel(),
 * suspend() and resume() only change status, and the download loop stops once status leaves 0;
 * failures go through setError(), which stores a code and sets status to 4.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.util.Xml;

import com.norratro.core.StoragePaths;
import com.norratro.utils.android.AppMetaData;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.android.PrefStorage;
import com.norratro.utils.service.DeviceIds;
import com.norratro.utils.service.ServiceHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;

/**
 * Key値ダウンロードクラス.
 */
public class RoDownloader extends DownloadTask implements Runnable {

	/** RO レスポンス body url. */
	private URL bodyUrl;

	/** URL. */
	private URL url;

	/** App ID. */
	private String appId;

	/** Client ID. */
	private String clientId;

	/** SDK バージョン. */
	private String sdkVersion;

	/** リクエストタイプ. */
	private String requestType;

	/** バージョン. */
	String buildNum;

	/** encryptKey. */
	private String encryptKey;

	/** サイズ. */
	int size;

	/** ファイル名. */
	private String fileName;

	/** body. */
	private String body;

	/** ダウンロード済みサイズ. */
	int downloaded;

	/** 状態. */
	volatile int status;

	/** エラーコード. */
	private int errorCode;

	/** コンテキスト. */
	private Context context;

	/** リトライカウント. */
	private int retryCount;

	/** 処理カウント. */
	private int started;

	/** パス. */
	String filePath;

	/** トライアルモード. */
	private boolean trial;

	/**
	 * Created in start() for store type 1 only; run() invokes its downloadBody by reflection, so
	 * for other store types it stays null.
	 */
	private Object expansionFile = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param context コンテキスト
	 * @param url URL
	 * @param appId App ID
	 * @param buildNum ビルドナンバー
	 * @param clientId Client ID
	 * @param sdkVersion SDK バージョン
	 * @param encryptKey encryptKey
	 * @param requestType リクエストタイプ
	 */
	public RoDownloader(Context context, URL url, String appId, String buildNum, String clientId, String sdkVersion,
			String encryptKey, String requestType) {
		setTaskType(2);
		this.url = url;
		this.appId = appId;
		this.clientId = clientId;
		this.sdkVersion = sdkVersion;
		this.requestType = requestType;
		this.buildNum = buildNum;
		this.encryptKey = encryptKey;

		// size stays -1 until parseRoXml reads bodySize, so getProgress() reports 0 before then.
		size = -1;
		this.fileName = "";
		this.body = "";
		downloaded = 0;
		// Status 10 marks a task that start() has not yet moved to 0.
		status = 10;
		this.context = context;
		started = 0;
		// RO request failures in run() and range retries in downloadBody() both decrement this one
		// counter, so they share the same budget.
		retryCount = 10;
		trial = false;
		// A trial request goes to the server as "install" with the trial flag kept, which makes
		// requestRoInfo() add trial=1 to the query.
		if (this.requestType.equals("trial")) {
			trial = true;
			this.requestType = "install";
		}
	}

	/**
	 * encryptKeyの設定.
	 * 
	 * @param encryptKey 設定する encryptKeyを指定
	 */
	public final void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}

	/**
	 * 進捗を取得.
	 * 
	 * @return 進捗
	 */
	public final float getProgress() {
		// Avoids dividing by zero and by the -1 value that size holds before bodySize is known.
		if (size <= 0) {
			return 0;
		}
		// Percentage as a float; for example, 512 bytes of 2048 gives 25.0.
		return downloaded / (float) size * 100;
	}

	/**
	 * ダウンロード済みサイズの取得.
	 * 
	 * @return ダウンロード済みサイズ
	 */
	public final int getDownloaded() {
		return downloaded;
	}

	/**
	 * サイズの取得.
	 * 
	 * @return サイズ
	 */
	public final int getSize() {
		return size;
	}

	/**
	 * 状態の取得.
	 * 
	 * @return 状態
	 */
	public final int getStatus() {
		return status;
	}

	/**
	 * エラーコードの取得.
	 * 
	 * @return エラーコード
	 */
	public final int getErrorCode() {
		return errorCode;
	}

	/**
	 * ファイル名の取得.
	 * 
	 * @return ファイル名
	 */
	public final String getFileName() {
		return fileName;
	}

	/**
	 * パスの取得.
	 * 
	 * @return パス
	 */
	public final String getFilePath() {
		return filePath;
	}

	/**
	 * App IDの取得.
	 * 
	 * @return App ID
	 */
	public final String getAppId() {
		return appId;
	}

	/**
	 * Client IDの取得.
	 * 
	 * @return Client ID
	 */
	public final String getClientId() {
		return clientId;
	}

	/**
	 * SDK バージョンの取得.
	 * 
	 * @return SDK バージョン
	 */
	public final String getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * ビルド番号の取得.
	 * 
	 * @return ビルド番号
	 */
	public final String getBuildNum() {
		return buildNum;
	}

	/**
	 * リクエストタイプの取得.
	 * 
	 * @return リクエストタイプ
	 */
	public final String getRequestType() {
		return requestType;
	}

	/**
	 * BASE URLの取得.
	 * 
	 * @return BASE URL
	 */
	public final String getBaseUrl() {
		// Keeps everything up to and including the last slash; for example, a/b/ro gives a/b/.
		return url.toString().substring(0, url.toString().lastIndexOf('/') + 1);
	}

	/**
	 * bodyの取得.
	 * 
	 * @return body
	 */
	public final String getBody() {
		return body;
	}

	/**
	 * statusを0に設定しrunを別スレッドで実行する.
	 */
	public final void start() {
		// The download loop runs only while status is 0, so it is set before the thread starts.
		status = 0;
		try {
			// Store type 1 needs the ExpansionFile object before run() invokes it; it is created
			// once and reused on later starts, and if loading fails it is only logged, after which
			// run() ends with code 2101760.
			if (AppMetaData.getStoreType(context) == 1) {
				if (expansionFile == null) {
					expansionFile = Class.forName("com.norratro.ticket.rpkdata.ExpansionFile").newInstance();
				}
			}
		} catch (Exception e) {
			Logger2.error("newInstance error", e);
		}
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * statusを5に設定する.
	 */
	public final void pause() {
		status = 5;
	}

	/**
	 * ダウンロード中であればstatusを12に設定する. または statusを3に設定する.
	 * 
	 */
	public final void cancel() {
		// A cancel while running becomes 12 so downloadBody() can stop its loop and turn it into
		// 3; in any other state it becomes 3 at once.
		if (status == 0) {
			status = 12;
		} else {
			status = 3;
		}
	}

	/**
	 * statusを11に設定する.
	 */
	public final void suspend() {
		status = 11;
	}

	/**
	 * statusが11なら-1に設定する.
	 */
	public final void resume() {
		// Only a suspended task (11) moves to -1; every other status is left unchanged.
		if (status == 11) {
			status = -1;
		}
	}

	/**
	 * 端末のネットワーク状態を取得する.
	 * 
	 * @return true:接続されている false:接続されていない
	 */
	public final boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return ServiceHelper.isNetworkConnected(connectivityManager);
	}

	/**
	 * 既定の証明書検証を設定する.
	 * 
	 * @param conn HttpURLConnection指定
	 */
	private void useDefaultCertificateChecks(HttpURLConnection conn) {
		// Only HTTPS connections get the platform default socket factory and hostname verifier;
		// errors here are ignored and the connection keeps its own settings.
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection sslConn = (HttpsURLConnection) conn;
			try {
				sslConn.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
				sslConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * POST ダウンロード要求リクエストの送信.
	 * 
	 * @param postData POSTデータ
	 * @return HttpURLConnection HttpURLConnection
	 */
	private HttpURLConnection openPostConnection(String postData) {
		HttpURLConnection conn = null;
		try {
			// Writes the form body and closes the output stream before returning; on any exception
			// it logs and returns null.
			conn = (HttpURLConnection) url.openConnection();
			if (!ServiceHelper.isConfigMatched()) {
				useDefaultCertificateChecks(conn);
			}
			conn.setRequestMethod("POST");
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setInstanceFollowRedirects(true);
			if (conn instanceof HttpsURLConnection) {
				// The Cookie header is sent only over HTTPS, read from preferences with a fixed
				// fallback value.
				conn.setRequestProperty("Cookie", PrefStorage.getString(context, "local_lsik", "nvme0oda4tyu3gjs"));
			}
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			final DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			os.writeBytes(postData);
			os.flush();
			os.close();
		} catch (Exception e) {
			LOGD("getDownloadRoConnection error:" + e.toString());
			conn = null;
		}
		return conn;

	}

	/**
	 * エラーの設定.
	 * 
	 * @param errorCode エラーコード
	 */
	void setError(int errorCode) {
		status = 4;
		this.errorCode = errorCode;
	}

	/**
	 * RO XMLのパース.
	 * 
	 * @param reMessage XML文字列
	 * @return int int
	 */
	private int parseRoXml(final String reMessage) {
		// ret stays 0 after a clean parse; non-zero codes are built only in the catch block.
		int ret = 0;
		final XmlPullParser parser = Xml.newPullParser();
		String textcode = null;
		try {
			parser.setInput(new StringReader(reMessage));
			boolean in_body = false;
			int eventType;
			while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("acDrm")) {
						// count must be exactly 1, otherwise 1310720 is returned at once; a
						// missing attribute makes parseInt throw and falls to the catch.
						int num = Integer.parseInt(parser.getAttributeValue(null, "count"));
						if (num != 1) {
							return 1310720;
						}
					} else if (name.equals("acDrmContents")) {
						final int count = parser.getAttributeCount();
						for (int index = 0; index < count; index++) {
							final String key = parser.getAttributeName(index);
							final String value = parser.getAttributeValue(index);
							if (key.equals("bodyUrl")) {
								bodyUrl = new URL(value);
							} else if (key.equals("bodyName")) {
								// The name gets appId and .rpk appended; for example, bodyName x
								// with appId 7 gives x7.rpk.
								fileName = value + appId + ".rpk";
							} else if (key.equals("bodySize")) {
								size = Integer.parseInt(value);
							}
						}
						// Marks text nodes as belonging to acDrmContents; each such node is
						// Base64-decoded as UTF-8, and a later node overwrites body.
						in_body = true;
					} else if (name.equals("header")) {
						// The header code is used only to build an error code if parsing later
						// throws.
						textcode = parser.getAttributeValue(null, "code");
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equals("acDrmContents")) {
						in_body = false;
					}
					break;
				case XmlPullParser.TEXT:
					if (in_body) {
						byte[] in = Base64.decode(parser.getText(), Base64.DEFAULT);
						body = new String(in, "UTF-8");
					}
					break;
				}
			}

		} catch (Exception e) {
			if (textcode != null) {
				try {
					byte[] bytes = textcode.getBytes("UTF-8");
					// A 2- or 3-byte code gives its first byte shifted left by 8 plus the number
					// after it, then 1376256 is added. For example, E12 gives 69*256+12 = 17676,
					// and 17676+1376256 = 1393932. Without a header code the result is 1441792.
					if (bytes.length >= 2 && bytes.length <= 3) {
						ret = (bytes[0] << 8) + Integer.parseInt(textcode.substring(1));
					}
				} catch (Exception ne) {
					LOGD("parseROXm code error:" + ne.getMessage());
				}
				LOGD("parseROXml code ecode:" + e.getMessage());
				ret += 1376256;
			} else {
				LOGD("parseROXml ecode:" + e.getMessage());
				ret += 1441792;
			}
		}
		return ret;
	}

	/**
	 * RO要求リクエストを実行.
	 * 
	 * @return int int
	 */
	private int requestRoInfo() {
		int ret = 0;
		try {
			final String user = DeviceIds.getImei(context);
			// The key is Base64-encoded without line breaks, then URL-encoded so it fits in the
			// form body.
			String bkey = Base64.encodeToString(encryptKey.getBytes(), Base64.NO_WRAP);
			String encryptkey = URLEncoder.encode(bkey, "UTF-8");

			String query = ServiceHelper.getQuery();
			query += "&serviceid=gamecenter";
			query += "&imei=" + user;
			query += "&appid=" + appId;
			query += "&buildnum=" + buildNum;
			query += "&encryptkey=" + encryptkey;
			if (trial) {
				query += "&trial=1";
			}

			HttpURLConnection conn = null;
			// Up to five attempts with a 300 ms pause between them; the loop stops early once a
			// response code other than -1 is read.
			int retry = 5;
			do {
				try {
					conn = openPostConnection(query);

					if (conn.getResponseCode() != -1) {
						break;
					}
				} catch (Exception e) {
					LOGD("***************** Connect exception****************"
							+ " e:" + e);
				}
				LOGD("***************** Connect error****************"
						+ " RetryCnt:" + retry);
				Thread.sleep(300);
			} while (--retry > 0);

			if (conn.getResponseCode() / 100 != 2) {

				LOGD("getResponseCode error:" + conn.getResponseCode());

				// A non-2xx reply returns 1114112 plus the HTTP code; for example, 404 gives
				// 1114516.
				ret = 1114112 + conn.getResponseCode();
				conn.disconnect();
				return ret;
			}

			final String contentType = conn.getContentType();

			// Only a text/xml reply is parsed; any other type returns 1179648.
			if (!contentType.startsWith("text/xml")) {
				LOGD("getContentType error:" + contentType);
				conn.disconnect();
				return 1179648;
			}

			int b = 0;
			byte[] buf = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final InputStream ins = conn.getInputStream();

			while ((b = ins.read(buf)) > 0) {
				bos.write(buf, 0, b);
			}

			// The whole reply is held in memory and decoded with the platform default charset
			// before parsing.
			String received = bos.toString();
			ins.close();
			bos.close();

			ret = parseRoXml(received);
			if (ret != 0) {
				LOGD("parseROXml error:" + received);
				return ret;
			}
		} catch (Exception e) {
			LOGD("ro error:" + e.toString());
			// Any exception during the request or the read maps to 1245184.
			return 1245184;
		}

		return 0;
	}

	/**
	 * ダウンロード実行.
	 */
	@Override
	public void run() {

		// This key value ends the task with 1966080 before any network call.
		if (encryptKey.equals("signature error")) {
			setError(1966080);
		} else {

			// started 0 means the RO still has to be fetched; downloadBody() resets it to 0 to
			// force a new request.
			if (started == 0) {
				final int error = requestRoInfo();
				if (error != 0) {
					// Each failed RO request uses one retry. While some remain, status becomes 1
					// and run() returns; starting from 10, the tenth counted failure sets the
					// error instead.
					retryCount--;
					LOGD("downloadRo error mRoRetryCnt:" + retryCount);
					if (retryCount > 0) {
						status = 1;
						return;
					}
					setError(error);
					return;
				}
				// roupdate requests stop after the RO with status 13 and download no body.
				if (requestType.equals("roupdate")) {
					status = 13;
					return;
				}
			}
			started = 1;
			// downloadBody() writes to this same baseDir plus fileName path.
			filePath = StoragePaths.baseDir + fileName;

			LOGD("mUrl:" + url.toString());
			LOGD("mUrlBody:" + bodyUrl.toString());
			LOGD("mSize:" + size);
			LOGD("mFileName:" + fileName);
			LOGD("getUrlPath:" + getBaseUrl());
			LOGD("mDownloaded:" + downloaded);

			switch (AppMetaData.getStoreType(context)) {
			case 0:
				downloadBody();
				break;
			case 1:
				try {
					// Store type 1 hands the download to ExpansionFile.downloadBody by reflection,
					// passing a callback that writes this task's fields; any failure maps to
					// 2101760.
					Method downloadBodyMethod = Class.forName("com.norratro.ticket.rpkdata.ExpansionFile").getMethod("downloadBody", Context.class, DownloadCallback.class);
					DownloadCallback callback = new RoDownloaderCallback(this);
					downloadBodyMethod.invoke(expansionFile, context, callback);
				} catch (Exception e) {
					Logger2.error("obb download error", e);
					setError(2101760);
				}
				break;
			case 2:
				RoDownloaderCallback callback = new RoDownloaderCallback(this);
				// Store type 2 uses a bundled body. A missing or 0 meta-data version gives
				// 2101504, and buildNum must equal that version: higher gives 2102784, lower gives
				// 2103040.
				int rpkBodyVersion = AppMetaData.getMetaDataInt(context, "ggee_expansion_file_version");
				if (rpkBodyVersion == 0) {
					Logger2.error("downloadBody meta error");
					callback.setError(2101504);
					break;
				}
				int requiresVersion = callback.getRequiredVersion();
				Logger2.debug("requiresVersion:" + requiresVersion);
				Logger2.debug("rpkBodyVersion:" + rpkBodyVersion);
				if (requiresVersion > rpkBodyVersion) {
					callback.setError(2102784);
					break;
				}
				if (requiresVersion < rpkBodyVersion) {
					callback.setError(2103040);
					break;
				}
				// On a match the task is marked complete, with downloaded equal to size and
				// filePath pointing at the bundled file.
				callback.setFilePath("/lib/body.rpk");
				callback.setDownloaded(size);
				callback.setSize(size);
				callback.setStatus(2);
				break;
			}
		}
	}

	/**
	 * body ダウンロード要求リクエストの生成.
	 */
	private void downloadBody() {

		int count = 0;
		HttpURLConnection conn = null;
		InputStream ins = null;
		RandomAccessFile rf = null;
		try {
			conn = (HttpURLConnection) bodyUrl.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setReadTimeout(30000);
			// Exits before connecting if status is 4 or higher, such as an error, pause, suspend
			// or pending cancel.
			if (status >= 4) {
				return;
			}

			if (downloaded != 0) {
				// Resumes from the saved offset; for example, after 4096 bytes it asks for
				// bytes=4096-.
				conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
				LOGD("connection:" + conn.getRequestProperties());
				conn.setRequestProperty("If-Range", "gmo-ggee");
			}
			if (!ServiceHelper.isConfigMatched()) {
				useDefaultCertificateChecks(conn);
			}

			try {
				conn.connect();
				if (conn.getResponseCode() / 100 != 2) {
					LOGD("getResponseCode error:" + conn.getResponseCode());
					// Non-2xx codes other than 416 set an error; 416 is left to the retry check
					// below.
					if (conn.getResponseCode() != 416) { // 416 requested range not satisfiable
						setError(1507328 + conn.getResponseCode());
					}
				}
				// A resumed request answered with 200, 416 or 400 did not get the range. While
				// retries remain, the connection is dropped and run() is re-entered with started 0
				// to fetch a fresh RO; retryCount bounds this recursion.
				if (retryCount > 0 && downloaded != 0
						&& (conn.getResponseCode() == 200 || conn.getResponseCode() == 416 || conn.getResponseCode() == 400)) {
					LOGD("retry ro request mRoRetryCnt:" + retryCount);
					conn.disconnect();
					retryCount--;
					started = 0;
					status = 0;
					run();
					return;
				}
				// Once retries run out, a 200 to a range request is an error, since a full body
				// would be written at the resume offset.
				if (downloaded != 0 && conn.getResponseCode() == 200) { // RANGヘッダに対して200が来た場合
					setError(1572864);
				}

				int len = conn.getContentLength();
				Logger2.debug("contentLength:" + len);
				if (status == 0 && len != -1) {
					// With a known Content-Length, size must equal downloaded plus that length;
					// for example, size 10000 after 4000 bytes needs 6000. A mismatch gives
					// 2031616.
					if (size != downloaded + len) {
						Logger2.debug("download ro request size error");
						setError(2031616);
					} else {
						size = downloaded + len;
					}
				}

				try {
					LOGD("dl file:" + StoragePaths.baseDir + fileName);
					LOGD("Responsecode:" + conn.getResponseCode());
					LOGD("header:" + conn.getHeaderFields());
					rf = new RandomAccessFile(StoragePaths.baseDir + fileName, "rw");
					// Positions the file at downloaded so new bytes follow the ones already
					// written.
					rf.seek(downloaded);
				} catch (Exception e) {
					Logger2.debug("Download file access error:" + e.toString());
					setError(1703936);
				}

				byte[] buf = new byte[1024];
				ins = conn.getInputStream();
				// Reads 1024 bytes at a time while status stays 0 and bytes remain, so pause,
				// cancel, an error or a failed write stops the loop between reads.
				while (status == 0 && size > downloaded) {
					if ((count = ins.read(buf)) != -1) {
						try {
							rf.write(buf, 0, count);
							downloaded += count;
						} catch (Exception e) {
							Logger2.debug("Download disk full");
							setError(1769472);
						}
					} else {
						// An early end of stream breaks out here, and the size check below then
						// sets 1638400.
						Logger2.debug("stream read error");
						break;
					}
				}
				Logger2.debug("mSize:" + size + " mDownloaded:" + downloaded);

				if (status == 0) {
					if (size != downloaded) {
						Logger2.debug("size check error");
						setError(1638400);
					}
				}

				// A cancel seen during the download ends as 3; a run still at 0 with every byte
				// written becomes complete (2).
				if (status == 12) {
					Logger2.debug("Cancel end");
					status = 3;
				}
				if (status == 0) {
					Logger2.debug("Download COMPLETE");
					status = 2;
				}

			} catch (SocketException e) {
				Logger2.debug("status:" + status + " mSize:" + size + " mDownloaded:" + downloaded);
				Logger2.debug("SocketException e:" + e.toString());
				// A socket failure while running sets status 1, keeping downloaded as the offset
				// for a later resume.
				if (status == 0) {
					status = 1;
				}
			} catch (Exception e) {
				Logger2.debug("status:" + status + " mSize:" + size + " mDownloaded:" + downloaded);
				Logger2.debug("Exception e:" + e.toString());
				if (status == 0) {
					// Other failures count as complete if every byte arrived, otherwise as status
					// 1.
					if (size == downloaded) {
						status = 2;
					} else {
						status = 1;
					}
				}
			}
		} catch (Exception e) {
			// 接続の準備中、または例外処理中に失敗した場合
			setError(1835008);
		} finally {
			// The file, stream and connection are each released on every path, and close failures
			// are ignored.
			if (rf != null) {
				try {
					rf.close();
				} catch (Exception e) {
				}
			}
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
