/*
 * Wraps HttpURLConnection for one request per instance. connect builds the final URL once,
 * appending identifiers and a query from ServiceHelper, then opens a fresh connection and sets the
 * method, timeouts, user agent and cookies. execute sends any POST body with optional retries,
 * caches the response headers and reads the first body chunk into a shared 4096-byte buffer. Each
 * later chunk overwrites that buffer, so callers copy it out through getBody or getBufferedBody,
 * and non-default connection types also report each read through ConnectionListener.onReceive.
 * Public methods report failures as int codes, 0 for success and negative values otherwise, rather
 * than throwing.
 */
package com.norratro.utils.service;

import android.app.ActivityManager;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.utils.android.PrefStorage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPコネクションを利用するためのクラスです。
 */
public final class HttpConnection {

    //---------------------------- member definition ----------------------------
    private static final int TYPE_DEFAULT                   = 0;
    /**
     * Any mType other than TYPE_DEFAULT turns on the listener callbacks in execute and
     * readNextBody and makes isMainProcess return true.
     */
    private static final int TYPE_ASYNC                     = 1;

    /**
     * Status codes returned by the public methods; ERROR_ARGUMENT and ERROR_METHOD both equal -17,
     * so the code alone does not tell them apart.
     */
    private static final int ERROR_OK                       = 0;
    private static final int ERROR_URL                      = -8;
    private static final int ERROR_ARGUMENT                 = -17;
    private static final int ERROR_METHOD                   = -17;
    private static final int ERROR_IO                       = -18;
    private static final int ERROR_PROTOCOL                 = -25;
    private static final int ERROR_NOT_CONNECTED            = -28;
    private static final int ERROR_NO_BODY                  = -29;

    private static final String ENCODING                    = "UTF-8";
    
    /**
     * The Context constructor stores this as mSubType, and since -1 is not TYPE_DEFAULT,
     * connectWithRetry retries for that instance even when mType is TYPE_DEFAULT.
     */
    private static final int STATUS_DUMMY                   = -1;

    /**
     * connectWithRetry makes one attempt only when both mType and mSubType are TYPE_DEFAULT.
     */
    private int mType;
    private int mSubType;
    /**
     * Needed by isMainProcess, by the CookieStore call in readHeaders and by the PrefStorage
     * lookup in connect.
     */
    private Context mContext;
    /**
     * Cached response headers as "Key: value\r\n" lines; an empty string means not read yet, and
     * closeConnection sets it to null.
     */
    private String mHeaders;
    /**
     * Form-encoded request body built by connect and appendPostField; connectWithRetry sends it
     * only when it is non-empty.
     */
    private String mPostData;
    /**
     * Each read overwrites this buffer from index 0, and mReadSize tells how many leading bytes
     * are valid.
     */
    private byte[] mBuffer;
    private boolean mConnected;
    private InputStream mInput;
    private DataOutputStream mOutput;
    private HttpURLConnection connection;
    private int mTag;
    private ConnectionListener mListener;
    private boolean mDebug = false;
    private int mConnectTimeout;
    private int mReadTimeout;
    /**
     * Built only on the first connect and reused by later calls, including the reconnects during
     * retries, so identifiers and the query are appended just once.
     */
    private String mUrl;
    private int mReadSize;
    private String mPostKey;
    private int mMethod;
    private int mResponseCode;
    /**
     * True means WebView CookieManager cookies are sent and Set-Cookie headers are stored; false
     * means a stored cookie string from PrefStorage is sent on HTTPS only.
     */
    private boolean mUseCookies;
    /**
     * Set by startAsync and cleared only by resetFields, which runs only from the constructors, so
     * startAsync succeeds once per instance.
     */
    private boolean mStarted;

    /**
     * コンストラクタです。
     * @param   type        コネクションタイプ(TYPE_ASYNC, TYPE_DEFAULT)
     */
    public HttpConnection(int type) {
        // resetFields zeroes mType, so the type has to be assigned after it.
        resetFields();
        this.mType = type;
    }

    /**
     * コンストラクタです。
     * @param   context     コンテキスト
     */
    public HttpConnection(Context context) {
        // mType stays TYPE_DEFAULT here, so isMainProcess will query the process list through this
        // context.
        resetFields();
        this.mSubType = STATUS_DUMMY;
        this.mContext = context;
    }

    /**
     * POST用データを連結します。
     * @param   key         POSTキー
     * @param   value       POST値
     */
    private int appendPostField(String key, String value) {
        // The key is added as given and only the value is URL-encoded; for example "a" with "x y"
        // on an empty body gives "a=x+y", and then "b" with "1" gives "a=x+y&b=1".
        int error;
        String query = mPostData;

        error = ERROR_OK;
        if (query.length() != 0) {
            query = query + "&" + key;
        }
        else {
            query = query + key;
        }
        query = query + "=";
        try {
            String str = URLEncoder.encode(value, ENCODING);
            query = query + str;
        } catch (Exception e) {
            // The "key=" part is still kept when encoding fails; only the return code reports the
            // failure.
            error = ERROR_IO;
        }

        mPostData = query;

        return error;
    }
    /**
     * サーバとの接続を確認してコネクションを作成します。
     * リトライ回数分までコネクションの作成を完了にします。
     * @param   cntRetry    リトライ回数
     */
    private boolean connectWithRetry(int cntRetry) {
        // Each pass sends the body, or simply connects, and then asks for the response code; -1 or
        // an exception counts as a failed attempt. Between attempts the old connection is dropped,
        // the thread waits 300 ms and connect rebuilds it from the cached mUrl. Any exception
        // here, including a null connection after a failed reconnect or getInputStream failing on
        // the final connection, makes the method return false.
        try {
            while ((cntRetry) > 0) {
                try {
                    // getOutputStream opens the connection itself, so connect() is only needed
                    // when there is no body to write.
                    if (mPostData.length() != 0) {
                        mOutput = new DataOutputStream(connection.getOutputStream());
                        mOutput.writeBytes(mPostData);
                        mOutput.flush();
                        mOutput.close();
                    } else {
                        connection.connect();
                    }

                    int result = connection.getResponseCode();
                    if (result != -1) {
                        break;
                    }
                } catch (Exception e) {
                }

                // With both types at TYPE_DEFAULT the loop ends after the first attempt, whether
                // it worked or not.
                if (mType == TYPE_DEFAULT && mSubType == TYPE_DEFAULT) break;

                connection.disconnect();
                connection = null;

                Thread.sleep(300L);

                connect(mUrl, mMethod, mTag);

                cntRetry--;
            }
            // After the loop the status and stream are read from whichever connection is current
            // at that point.
            mResponseCode = connection.getResponseCode();
            mInput = connection.getInputStream();

            return true;
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * コネクションからヘッダ情報を読み出し保管します。
     */
    private int readHeaders() {
        // Returns -1 with no connection and ERROR_OK at once when headers are already cached.
        // Index 0 usually holds the status line with a null key but a non-null value, so it is
        // skipped, and the loop ends only when both the key and the value are null.
        try {
            if (connection == null) {
                return -1;
            }

            if (!mHeaders.equals("")) {
                return ERROR_OK;
            }

            for (int index = 0; ; ++index) {
                String hdrKey = connection.getHeaderFieldKey(index);
                String hdrVal = connection.getHeaderField(index);

                if (hdrKey == null) {
                    if (hdrVal == null) {
                        break;
                    }
                }
                else {
                    mHeaders = mHeaders + hdrKey;
                    mHeaders = mHeaders + ": ";
                    mHeaders = mHeaders + hdrVal;
                    mHeaders = mHeaders + "\r\n";
                    if (mUseCookies) {
                        if (hdrKey.equalsIgnoreCase("set-cookie")) {
                            CookieManager.getInstance().setCookie(mUrl, hdrVal);
                            CookieStore.saveCookie(mContext, hdrVal);
                        }
                        // While cookies are in use, sync runs after every header line, not only
                        // after Set-Cookie.
                        CookieSyncManager.getInstance().sync();
                    }
                }
            }
        } catch (IllegalStateException e) {
            return ERROR_OK;
        } catch (Exception e) {
            return -1;
        }

        return ERROR_OK;
    }

    /**
     * コネクション終了処理をします。
     */
    private int closeConnection() {
        // If closing the stream throws, ERROR_IO is returned at once and the disconnect and the
        // field resets below are skipped.
        int error = ERROR_OK;

        try {
            if (mInput != null) {
                mInput.close();
                mInput = null;
            }

            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        } catch (IOException e) {
            return ERROR_IO;
        }

        mInput = null;
        mHeaders = null;
        mOutput = null;
        mConnected = false;

        // After a close the instance has TYPE_DEFAULT types again, so listener callbacks and
        // retries need setSubType or a new instance.
        mType = 0;
        mSubType = 0;

        return error;
    }

    /**
     * Non-default types always count as the main process, and so keep cookies on. Otherwise the
     * app's own pid is looked up among the running processes, and a name without ':' marks the
     * main process. A missing entry, a null context or any exception gives false.
     */
    private boolean isMainProcess() {
        boolean isMain = false;
        Context context = this.mContext;

        try {
            if (mType != TYPE_DEFAULT) {
                return true;
            }

            //自身のpidを取得
            int pid = android.os.Process.myPid();

            //起動中のアプリケーションを取得
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo > list = activityManager.getRunningAppProcesses();

            //自身のプロセスのみ取得
            for (int i = 0, size = list.size(); i < size; i++) {
                ActivityManager.RunningAppProcessInfo processInfo = list.get(i);
                if (processInfo.pid == pid) {
                    if(processInfo.processName.indexOf(':') == -1){
                        isMain = true;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            isMain = false;
        }

        return isMain;
    }

    /**
     * 内部メンバー値を初期化します。
     */
    private void resetFields() {
        // Defaults: 10 s connect timeout, 35 s read timeout, a 4096-byte read buffer and cookies
        // on.
        mType = 0;
        mSubType = 0;
        mStarted = false;
        mConnected = false;
        connection = null;
        mOutput = null;
        mHeaders = "";
        mPostData = "";
        mBuffer = new byte[4096];
        mContext = null;
        mConnectTimeout = 10000;
        mReadTimeout = 35000;
        mUseCookies = true;
        mListener = null;
    }

    /**
     * 通信オブジェクトを閉じます。
     * (同期) 
     */
    public int close() {
        // The HTTPS check must come before closeConnection, because that call sets connection to
        // null.
        int error;
        boolean isHttps = false;

        try {
            if ((connection instanceof HttpsURLConnection)) {
                isHttps = true;
            }
        } catch(Exception e) {
        }

        error = closeConnection();

        if (isHttps == true) {
            System.gc();
        }

        return error;
    }

    /**
     * 通信サブタイプを設定します。
     * (同期) 
     * @param   subType     通信サブタイプ
     */
    public int setSubType(int subType) {
        // Any value other than TYPE_DEFAULT enables retries in connectWithRetry.
        mSubType = subType;
        return ERROR_OK;
    }

    /**
     * コネクションにヘッダを付加します。
     * (同期) 
     * @param   header      付加ヘッダ情報
     */
    public int addHeader(String header) {
        // Needs connect first. The header is split on ":" and must give exactly two parts, so
        // "Accept: text/html" sets "Accept" to " text/html" with its leading space, while "Host:
        // a:80" gives ERROR_ARGUMENT.
        int error;

        error = ERROR_ARGUMENT;
        try {
            if (connection != null) {
                String[] strs = header.split(":");
                if (strs.length == 2) {
                    connection.setRequestProperty(strs[0], strs[1]);
                    error = ERROR_OK;
                }
            }
        } catch (Exception e) {
            error = ERROR_IO;
        }

        return error;
    }

    /**
     * サーバと接続処理をします。
     * (同期) 
     * @param   url         コール先URL
     * @param   method      メソッドタイプ
     * @param   tag         タグ
     */
    public int connect(String url, int method, int tag) {
        // The URL must start with "http". On the first call mUrl is rebuilt so that each query
        // pair splitting into exactly two parts on '=' gets its value URL-encoded, for example
        // "?q=a b" becomes "?q=a+b"; other pairs are dropped. Every call then opens a new
        // connection and configures it.
        int error;
        int len;

        try {
            mTag = tag;
            if (url.startsWith("http")) {
                mMethod = method;

                if (mUrl == null) {
                    mUseCookies = isMainProcess();

                    String str = url;
                    len = str.lastIndexOf('?');
                    str = str + (len == -1 ? "?" : "&") + ServiceHelper.getHashImei() + "&" + ServiceHelper.getHashImsi();

                    int queryStartIndex = str.lastIndexOf('?');
                    if (queryStartIndex == -1) {
                        mUrl = str;
                    }
                    else {
                        mUrl = str.substring(0, queryStartIndex);
                        String query = str.substring(queryStartIndex);
                        String[] querys = query.split("&");
                        for (int i=0;i<querys.length;i++) {
                            String[] tmps = querys[i].split("=");
                            if (tmps.length == 2) {
                                mUrl += tmps[0];
                                mUrl += "=";
                                mUrl += URLEncoder.encode(tmps[1], "UTF-8");
                                if (i != querys.length - 1) {
                                    mUrl += "&";
                                }
                            }
                        }
                    }
                    // For POST, ServiceHelper's query goes into the body; for other methods it is
                    // added to the URL after "&".
                    if (method == 2) {
                        mPostData += ServiceHelper.getQuery();
                    }
                    else {
                        mUrl += "&" + ServiceHelper.getQuery();
                    }
                }

                connection = (HttpURLConnection) (new URL(mUrl)).openConnection();
                if (connection == null) {
                    error = ERROR_PROTOCOL;
                }
                else {
                    if ((ServiceHelper.isConfigMatched() == false) && 
                            (connection instanceof HttpsURLConnection)) {

                        HttpsURLConnection conn = (HttpsURLConnection)connection;
                        X509TrustManager tm = new TrustManagerImpl(this);
                        try {
                            SSLContext ctx = SSLContext.getInstance("TLS");
                            ctx.init(null, new X509TrustManager[] { tm }, null);
                            conn.setSSLSocketFactory(ctx.getSocketFactory());
                            conn.setHostnameVerifier(new HostVerifierImpl(this));
                        } catch (Exception e) {
                        }
                    }

                    // 0 is GET, 1 is HEAD and 2 is POST, which also enables output; any other
                    // value leaves HttpURLConnection's default method.
                    switch (method) {
                        case 0: 
                            connection.setRequestMethod("GET");
                            break;
                        case 1: 
                            connection.setRequestMethod("HEAD");
                            break;
                        case 2: 
                            connection.setRequestMethod("POST");
                            connection.setDoOutput(true);
                            break;
                        default: 
                            break;
                    }
                    connection.setUseCaches(false);

                    // USER-AGENT設定
                    String agent = ServiceHelper.getUserAgent();
                    connection.setRequestProperty("USER-AGENT", agent);
                    // Timeouts are applied here, so setTimeouts only affects connects made after
                    // it.
                    connection.setConnectTimeout(mConnectTimeout);
                    connection.setReadTimeout(mReadTimeout);

                    // Outside the main process, HTTPS requests send a cookie string stored through
                    // PrefStorage. In the main process they send the WebView cookie for mUrl, if
                    // there is one.
                    if (mUseCookies == false) {
                        if (connection instanceof HttpsURLConnection) {
                            String cookies = PrefStorage.getString(mContext, "local_lsik", "nvme0oda4tyu3gjs");
                            if (cookies.length() > 0) {
                                connection.setRequestProperty("Cookie", cookies);
                            }
                        }
                    }
                    else {
                        try {
                            CookieManager manager = CookieManager.getInstance();
                            if (manager.getCookie(mUrl) != null) {
                                manager.setAcceptCookie(true);
                                connection.setRequestProperty("Cookie", manager.getCookie(mUrl));
                            }
                        } catch (IllegalStateException e) {
                        }
                    }
                    error = ERROR_OK;
                }
            }
            else {
                error = ERROR_ARGUMENT;
            }

        } catch (IOException e) {
            error = ERROR_IO;
        } catch (Exception e) {
            error = ERROR_IO;
        }
        return error;
    }
    /**
     * 通信に設定するタイムアウトを設定します。
     * @param   connect_ms  接続タイムアウト(単位ms)
     * @param   read_ms     読み込みタイムアウト(単位ms)
     */
    public void setTimeouts(int connect_ms, int read_ms) {
        // A zero argument keeps the current timeout.
        if (connect_ms != 0)
            mConnectTimeout = connect_ms;                                
        if (read_ms != 0)
            mReadTimeout = read_ms;
        return;
    }

    /**
     * コンテキストを設定します。
     * @param   context     コンテキスト
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * イベント通知用のリスナを設定します。
     * @param   listener    イベント通知用インタフェースを実装したオブジェクト
     */
    public void setListener(ConnectionListener listener) {
        mListener = listener;
    }

    /**
     * デバッグモードを設定します。
     * @param   debug       true　有効
     *                      false 無効
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * コールのヘッダ内容を取得します。
     * ・受諾レスポンス内のエレメントを指定する場合 ... 該当情報を取得
     * ・受諾レスポンス内のエレメントを指定しない場合 ... ALLのヘッダ情報を取得
     * @param   elem        エレメント名称
     */
    public String getHeader(String elem) {
        String info;

        // When not connected, the literal "KD_ENOTCONN" is returned instead of a header.
        if (!mConnected) {
            info = "KD_ENOTCONN";
        }
        else if (!elem.equals("")) {
            info = "";
            // All values whose key matches, ignoring case, are joined with no separator, so two
            // Set-Cookie values "a=1" and "b=2" give "a=1b=2".
            for (int index = 0; ; ++index) {
                String key = connection.getHeaderFieldKey(index);
                String val = connection.getHeaderField(index);

                if (key == null) {
                    if (val == null) {
                        break;
                    }
                }
                else if (key.equalsIgnoreCase(elem)) {
                    info = info + val;
                }
            }
        }
        else {
            info = mHeaders;
        }

        return info;
    }

    /**
     * コール実行、結果情報など取得、
     * コネクションを維持したまま終了
     * (同期) 
     */
    public void execute() {
        try {
            mResponseCode = 0;

            // The order matters: connect and send, cache the headers, read the status, then read
            // the first chunk.
            mConnected = connectWithRetry(5);
            
            readHeaders();
            mResponseCode = 0;
            mResponseCode = getResponseCode();

            int error = readNextBody();
            // A failed connect leaves mInput null, so readNextBody returns -1, and non-default
            // types report ERROR_IO to the listener.
            if ((error == -1) && 
                    (mType != TYPE_DEFAULT) && (mListener != null)) {
                mListener.onReceive(ERROR_IO, 0, mSubType, mTag, mType);
            }
        } catch (Exception e) {
            if (mListener != null) {
                // The HTTP status is reported when one was read; otherwise ERROR_IO is reported.
                mListener.onReceive((mResponseCode > 0) ? mResponseCode : ERROR_IO, 0, mSubType, mTag, mType);
            }
        }
    }

    /**
     * 次のボディデータを読み込みます。
     * (同期)  
     */
    public int readNextBody() {
        int error;

        try {
            // End of stream returns -1 from read, which is clamped to 0.
            mReadSize = Math.max(mInput.read(mBuffer), 0);
            if (mType != TYPE_DEFAULT) {
                // For non-default types a zero-byte read is passed to the listener with size 0,
                // which marks the end of the body.
                if (mReadSize <= 0) {
                    mReadSize = 0;
                    if (mListener != null) {
                        mListener.onReceive(mResponseCode, 0, mSubType, mTag, mType);
                    }
                }
                else if (mListener != null) {
                    mListener.onReceive(mResponseCode, mReadSize, mSubType, mTag, mType);
                }
            }
            error = ERROR_OK;
        } catch (Exception e) {
            mReadSize = 0;
            error = -1;
        }

        return error;
    }

    /**
     * POSTキーを設定します。
     * @param   key   パラメータキー
     */
    public int setPostKey(String key) {
        int error;

        // connect sets mMethod, so this succeeds only after a POST connect.
        if (mMethod != 2) {
            error = ERROR_METHOD;
        }
        else {
            mPostKey = key;
            error = ERROR_OK;
        }

        return error;
    }

    /**
     * レスポンスコードを取得します。
     * (同期) 
     */
    public int getResponseCode() {
        int info;

        // -1 means not connected or no status could be read.
        info = -1;

        if (mConnected) {
            try {
                if (connection != null) {
                    info = connection.getResponseCode();
                }
            } catch (Exception e) {
            }
        }

        return info;
    }

    /**
     * 値を付加します。
     * (同期) 
     */
    public int setPostValue(String str) {
        int error;

        if (mMethod != 2) {
            error = ERROR_METHOD;
        }
        else {
            error = ERROR_OK;
            // An empty value adds nothing, and the encoding result of appendPostField is ignored.
            if (str.length() != 0) {
                appendPostField(mPostKey, str);
            }
        }

        return error;
    }

    /**
     * ヘッダサイズを取得します。
     * (同期) 
     */
    public int getContentLength() {
        int info;

        info = -1;

        if (mConnected) {
            // This is the character count of the cached header text, not the body length.
            info = mHeaders.length();
        }

        return info;
    }

    /**
     * ボディデータを取得します。
     * (同期) 
     */
    public byte[] getBody() {
        byte[] body;

        // The copy is needed because the next read overwrites mBuffer.
        body = new byte[mReadSize];

        for (int index = 0; index < mReadSize; ++index) {
            body[index] = mBuffer[index];
        }

        return body;
    }

    /**
     * ボディサイズを取得します。
     * (同期) 
     */
    public int getReadSize() {
        return mReadSize;
    }

    /**
     * 送信を開始します。
     * (非同期)
     */
    public int startAsync() {
        int error;

        // mStarted is never cleared by close, so a second call always returns ERROR_NOT_CONNECTED.
        if (mStarted) {
            error = ERROR_NOT_CONNECTED;
        }
        else if (connection == null) {
            error = -1;
        }
        else {
            try {
                mStarted = true;
                ReadThread thread = new ReadThread(this, TYPE_DEFAULT);
                thread.start();
                error = ERROR_OK;
            } catch (Exception e) {
                error = ERROR_URL;
            }
        }
        return error;
    }

    /**
     * Get httpStatus attribute.
     */
    public int getStatus() {
        // 0 means connected with data from the last read, -28 means not connected, and -29 means
        // the last read produced no bytes.
        int status = 0;

        if (mConnected == false) {
            status = ERROR_NOT_CONNECTED;
        } else if (mReadSize == 0) {
            status = ERROR_NO_BODY;
        }
        return status;
    }

    /**
     * ボディデータを取得し、次のデータの読み込みを開始します。
     * (非同期)
     */
    public byte[] getBufferedBody() {
        byte[] body;

        // The bytes are copied before the next ReadThread starts, so the returned array is not
        // touched by the next read into mBuffer.
        body = new byte[mReadSize];

        for (int index = 0; index < mReadSize; ++index) {
            body[index] = mBuffer[index];
        }

        new ReadThread(this, TYPE_ASYNC).start();

        return body;
    }
}
