/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns the response body as a
 * UTF-8 string. Every post and get overload ends in request. request opens the connection with
 * getUrlConnection, writes any body, turns status codes into exceptions and reads the body with
 * readStream. The first request installs, process-wide, an SSL socket factory that checks servers
 * against the system trust store. One shared instance from getInstance holds the timeout and the
 * lazily built factory.
 */
package com.veltazo.lib.utils.net;

import android.accounts.AuthenticatorException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class HttpClients {

    private static final String TAG = HttpClients.class.getSimpleName();
    private static boolean DEBUG = false;

    private static final String HTTP_CHARSET = "UTF-8";
    private static final String HTTP_CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile HttpClients _instance;

    /**
     * Used as both the connect and the read timeout, in milliseconds, for connections opened after
     * it is set.
     */
    private int mHttpTimeOut = 12000;
    private int mRetryTime = 2;
    private boolean mHttpsVerify = true;
    /**
     * Built on the first request. Once it is non-null, the process-wide HTTPS defaults have been
     * installed.
     */
    private SSLSocketFactory mSSLSocketFactory;

    public static HttpClients getInstance() {
        if (_instance == null)
            synchronized (HttpClients.class) {
                if (_instance == null)
                    _instance = new HttpClients();
            }
        return _instance;
    }

    /**
     * 重试连接次数
     *
     * @param retryTime
     */
    public void setRetryTime(int retryTime) {
        this.mRetryTime = retryTime;
    }

    /**
     * TimeOut
     *
     * @param httpTimeOut
     */
    public void setHttpTimeOut(int httpTimeOut) {
        this.mHttpTimeOut = httpTimeOut;
    }


    public String post(String url, JSONObject content) throws UnsupportedEncodingException {
        return post(url, null, content);
    }

    /**
     * A null body is sent as an empty JSON object, so a POST is always made. The JSON text is
     * encoded as UTF-8, which is the only source of UnsupportedEncodingException here.
     */
    public String post(String url, Map<String, String> headers, JSONObject content) throws UnsupportedEncodingException {
        if (content == null)
            content = new JSONObject();

        if (DEBUG) {
            Log.d(TAG, "Posting to:" + url);
            Log.d(TAG, content.toString());
        }

        String result = post(url, headers, content.toString().getBytes(HTTP_CHARSET), HTTP_CONTENT_TYPE);
        if (DEBUG) Log.d(TAG, "Result:\r\n" + result);

        return result;
    }

    public String post(String url, Map<String, String> headers, byte[] content, String contentType) {
        return request(url, headers, content, contentType);
    }

    /**
     * Passes a null body, so request leaves the method at its GET default and sends no
     * Content-Type.
     */
    public String get(String url, Map<String, String> headers) {
        if (DEBUG) Log.d(TAG, "Getting:" + url);
        String response = request(url, headers, null, null);
        if (DEBUG) Log.d(TAG, "Response:" + response);
        return response;
    }

    /**
     * A non-null content selects POST; null keeps the connection's default GET. Failures surface
     * as IOException. 400 and 401 get short fixed messages, other non-200 codes carry the code,
     * and any other exception is wrapped with the URL. The outer catch hands these to rethrow, so
     * the checked IOException leaves without a throws clause.
     */
    private String request(String url, Map<String, String> headers, byte[] content, String contentType) {
        try {
            OutputStream outFromServer = null;
            InputStream in = null;
            HttpURLConnection urlConnection;
            try {
                urlConnection = getUrlConnection(url, headers);
                if (content != null) {
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);

                    urlConnection.setRequestMethod("POST");
                    // Falls back to form encoding when no content type is given; the JSON post
                    // overload always supplies one.
                    String applicationKey = contentType != null ? contentType : "application/x-www-form-urlencoded";
                    urlConnection.setRequestProperty("Content-Type", applicationKey);

                    outFromServer = new DataOutputStream(urlConnection.getOutputStream());
                    outFromServer.write(content);
                    outFromServer.flush();
                }

                int responseCode = urlConnection.getResponseCode();
                if (DEBUG) {
                    Log.d(TAG, "Http Response Code:" + responseCode);
                    Log.d(TAG, "Http Response Message:" + urlConnection.getResponseMessage());

                }

                if (responseCode == 400) {
                    throw new BadRequestException("Bad RequestException!");
                }
                if (responseCode == 401) {
                    throw new AuthenticatorException("Un AuthenticatorException!");
                }
                // Only 200 counts as success, so other 2xx codes such as 204 are also raised as
                // IOException.
                if (responseCode != 200) {
                    throw new IOException("Request Response Code:" + responseCode);
                }

                in = new BufferedInputStream(urlConnection.getInputStream());
                // Unwraps gzip bodies when the server marks them so. The bytes are then decoded as
                // UTF-8 whatever charset the response declares.
                if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                byte[] data = readStream(in);

                return new String(data, HTTP_CHARSET);
            } catch (BadRequestException e) {
                throw new IOException("400");
            } catch (AuthenticatorException e) {
                throw new IOException("Authenticator Exception");
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Request url:" + url + " Exception:\r\n" + e.getLocalizedMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (outFromServer != null) {
                    try {
                        outFromServer.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * 初始化url
     *
     * @param url
     * @param headers 添加的头部信息
     * @throws IOException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    private HttpURLConnection getUrlConnection(String url, Map<String, String> headers)
            throws IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

        // The default factory and hostname verifier are static on HttpsURLConnection, so they
        // apply to every later HTTPS connection in the process. The SystemHostVerifier is
        // constructed before the setter runs, so its SYSTEM field captures the previous default
        // verifier.
        if (mSSLSocketFactory == null) {
            mSSLSocketFactory = getSslFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(mSSLSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(new SystemHostVerifier());
        }

        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setReadTimeout(mHttpTimeOut);
        urlConnection.setConnectTimeout(mHttpTimeOut);
        if (headers != null) {
            for (String key : headers.keySet()) {
                urlConnection.setRequestProperty(key, headers.get(key));
            }
        }
        // Set after the caller's headers, so it overrides a caller header of the same name.
        urlConnection.setRequestProperty("http.keepAlive", "false");

        return urlConnection;
    }

    /**
     * 获取数据
     *
     * @param input
     * @return
     * @throws IOException
     */
    private byte[] readStream(InputStream input) throws IOException {
        // Reads to end of stream and grows the buffer only when it is full. Trace: an empty buffer
        // at position 0 asks for 1024 bytes and grows to 1024. A full read moves position to 1024;
        // the next request is 1024+1024 = 2048, so the buffer grows to 3072. A 500-byte read
        // leaves position at 1524, and the next read targets the remaining 1548 without growing.
        // On -1 the buffer is trimmed to 1524, and an empty body gives a zero-length array.
        int count;
        int position = 0;
        int MAX_BUFFER_LENGTH = Integer.MAX_VALUE;

        byte[] buf = new byte[0];
        while (position < MAX_BUFFER_LENGTH) {
            count = position >= buf.length ? Math.min(MAX_BUFFER_LENGTH - position, buf.length + 1024) : buf.length - position;

            if (buf.length < position + count) {
                buf = Arrays.copyOf(buf, position + count);
            }
            count = input.read(buf, position, count);
            if (count < 0) {
                if (buf.length != position) {
                    buf = Arrays.copyOf(buf, position);
                }
                break;
            }
            position += count;
        }

        return buf;
    }

    /**
     * 初始化ssl
     *
     * @return
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    private SSLSocketFactory getSslFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        // Initialising the factory with a null KeyStore loads the platform's default trust store.
        // Its first trust manager is the system check that the wrapper below consults.
        SSLContext context = SSLContext.getInstance("SSL");
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        final X509TrustManager systemTrust = (X509TrustManager) factory.getTrustManagers()[0];
        X509TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) {
                // Client certificates are never rejected here; the method only logs when DEBUG is
                // on.
                if (mHttpsVerify) {
                    if (DEBUG) Log.w(TAG, "Client certificate checking:" + authType);
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                // While mHttpsVerify is set, as it is by default, the server chain must pass the
                // system trust manager. Any failure becomes a CertificateException with a generic
                // message, and the original cause is dropped.
                if (mHttpsVerify) {
                    try {
                        systemTrust.checkServerTrusted(chain, authType);
                    } catch (Exception e) {
                        throw new CertificateException("Server certificate not valid or trusted.");
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return systemTrust.getAcceptedIssuers();
            }
        };

        context.init(null, new TrustManager[]{tm}, new SecureRandom());
        return context.getSocketFactory();
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static class SystemHostVerifier implements HostnameVerifier {
        private static final HostnameVerifier SYSTEM = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // A null hostname is rejected outright instead of being passed to the captured
            // verifier.
            if (hostname == null)
                return false;

            return SYSTEM.verify(hostname, session);
        }
    }

}
