/*
 * Sends multipart POST requests and GET downloads over HttpURLConnection. Each request goes
 * through openConnection, which refuses to connect when the network status is unknown, picks a
 * mobile proxy if one is set, and applies timeouts and headers. post writes form fields and
 * byte-array parts between a fixed boundary, and readResponse returns the body of a 200 reply,
 * unzipping gzip. download streams a file into the external Download directory with progress
 * callbacks, and downloadBitmap decodes an image. The only shared state is a lazily cached SSL
 * socket factory.
 */
package com.sina.push.gdid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.sina.push.packetprocess.ImageDialogProcess;
import com.sina.push.response.ACTS;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PushUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class HttpRequester {
    /**
     * The same boundary appears in the Content-Type header set by openConnection and in every part
     * separator written by postWithRetry, so all of these must change together.
     */
    private static final String MULTIPART_BOUNDARY = "7cd4a6d158c";
    /**
     * Filled on the first HTTPS connection by getSslSocketFactory and reused afterwards.
     */
    private static SSLSocketFactory sslSocketFactory;

    public static String post(String url, Bundle byteData, Context context)
            throws IOException {
        // Uses a 10 s connect timeout, a 30 s read timeout and no extra headers.
        return postWithRetry(url, byteData, null, 10000, 30000, context);
    }

    private static String postWithRetry(String url, Bundle byteData,
                                        Map<String, String> headerList, int connectTimeOut, int readTimeOut,Context context) throws IOException {
        // postLen only counts written bytes for the log line; it does not set any request header.
        long postLen = 0;
        // With retry starting at 1 the loop makes a single attempt. An IOException takes retry to
        // 0 and is rethrown. Any other exception also takes it to 0, which ends the loop and
        // returns null.
        int retry = 1;
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        String respone = null;

        while (retry > 0) {
            LogUtil.verbose("retry:" + retry);
            try {
                connection = openConnection(url, true, headerList, connectTimeOut, readTimeOut);

                outputStream = new BufferedOutputStream(connection.getOutputStream());
                // Copies only the entries whose value is a non-null byte[]; these are written as
                // separate file parts after the form body.
                Bundle byte_data = new Bundle();
                for(String key : byteData.keySet()) {
                    if (byteData.get(key) != null && byteData.get(key) instanceof byte[]) {
                        if (byteData.getByteArray(key) != null) {
                            byte_data.putByteArray(key, byteData.getByteArray(key));
                        }
                    }
                }

                // Body layout: opening boundary, the form text from PushUtil.buildFormData, a
                // boundary, then one part per byte array, each followed by its own boundary line.
                outputStream.write(("--" + MULTIPART_BOUNDARY + "\r\n").getBytes());
                String postbody = PushUtil.buildFormData(byteData, MULTIPART_BOUNDARY);
                LogUtil.verbose("postbody:" + postbody);
                outputStream.write(postbody.getBytes("UTF-8"));
                outputStream.write(("\r\n--" + MULTIPART_BOUNDARY + "\r\n").getBytes());
                postLen += ("--" + MULTIPART_BOUNDARY + "\r\n").getBytes().length;
                postLen += postbody.getBytes("UTF-8").length;
                postLen += ("\r\n--" + MULTIPART_BOUNDARY + "\r\n").getBytes().length;
                if (!byte_data.isEmpty()) {
                    for (String key : byte_data.keySet()) {
                        LogUtil.verbose("byte key:" + key);
                        String disposition = "Content-Disposition: form-data;name=\"" + key + "\";filename=\"" + key + "\"\r\n";
                        outputStream.write(disposition.getBytes());
                        outputStream.write(("Content-Type: multipart/form-data\r\n" + "\r\n").getBytes());
                        outputStream.write(byte_data.getByteArray(key));
                        LogUtil.verbose("byte len:" + byte_data.getByteArray(key).length);
                        PushUtil.logBytes("zq", byte_data.getByteArray(key));
                        outputStream.write(("\r\n" + "--" + MULTIPART_BOUNDARY + "\r\n").getBytes());
                        postLen += disposition.getBytes().length;
                        postLen += ("Content-Type: multipart/form-data\r\n" + "\r\n").getBytes().length;
                        postLen += byte_data.getByteArray(key).length;
                        postLen += ("\r\n" + "--" + MULTIPART_BOUNDARY + "\r\n").getBytes().length;
                    }
                }
                outputStream.flush();
                LogUtil.verbose("post postDataLength:" + postLen);
                // The response is read on the same connection after the body is flushed; a non-200
                // status arrives here as an IOException.
                respone = readResponse(connection, context);
                LogUtil.verbose("post respone:" + respone);
                return respone;
            } catch (final IOException e) {
                LogUtil.error("post io ex:" + e.getMessage());
                if (--retry <= 0) {
                    throw e;
                }
            } catch (final Exception e) {
                LogUtil.error("post io ex:" + e.getMessage());
                retry--;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        LogUtil.error("post err : " + e.toString());
                    }
                }

                if (connection != null) {

                    connection.disconnect();
                }

            }
        }
        return respone;
    }

    private static HttpURLConnection openConnection(String url,boolean isPost, Map<String, String> headerList, int connectTimeOut,
                                                    int readTimeOut) throws IOException {
        // A malformed URL throws MalformedURLException, a subclass of IOException, before any
        // network check.
        URL u = new URL(url);
        HttpURLConnection httpURLConn;
        // An unknown network status fails fast with an IOException, so callers treat it like any
        // other I/O failure.
        if (NetworkType.current == NetworkType.NetworkStatus.UNKNOW) {
            throw new IOException("NoSignalException");
        }
        Proxy proxy = getProxy();
        if (proxy == null) {
            httpURLConn = (HttpURLConnection) u.openConnection();
        } else {
            httpURLConn = (HttpURLConnection) u.openConnection(proxy);
        }
        // HTTPS connections use the cached factory from getSslSocketFactory instead of the
        // connection's own default.
        if ("https".equalsIgnoreCase(u.getProtocol())) {
            ((HttpsURLConnection) httpURLConn).setSSLSocketFactory(getSslSocketFactory());
        }
        LogUtil.debug("url : " + url);
        if (isPost) {
            httpURLConn.setRequestMethod("POST");
            httpURLConn.setDoOutput(true);
            httpURLConn.setDoInput(true);
            httpURLConn.setUseCaches(false);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a known Content-Length.
            httpURLConn.setChunkedStreamingMode(0);
            httpURLConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + MULTIPART_BOUNDARY);

        }
        httpURLConn.setConnectTimeout(connectTimeOut);
        httpURLConn.setReadTimeout(readTimeOut);
        // For POST replies this header lets the server gzip the body, which readResponse detects
        // and unwraps.
        httpURLConn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        // The proxy credentials are sent only when NetworkType holds them.
        if (NetworkType.proxyAuth != null) {
            httpURLConn.setRequestProperty("Proxy-Authorization", NetworkType.proxyAuth);
        }
        httpURLConn.setRequestProperty("Transfer-Encoding", "chunked");


        // Caller headers are applied last, and setRequestProperty replaces earlier values. For
        // example, download passes Accept-Encoding identity, which overrides the gzip,deflate set
        // above.
        if (headerList != null) {
            if (!headerList.isEmpty()) {
                for (String key : headerList.keySet()) {
                    httpURLConn.setRequestProperty(key, headerList.get(key));
                }
            }
        }
        return httpURLConn;
    }

    /**
     * Tries the default SSLContext first. If no default algorithm is available, it falls back to
     * SSLSocketFactory.getDefault(). The result is kept in the static field for later calls.
     */
    static SSLSocketFactory getSslSocketFactory() {
        if(null == sslSocketFactory) {
            try {
                sslSocketFactory = SSLContext.getDefault().getSocketFactory();
            } catch(NoSuchAlgorithmException e) {
                e.printStackTrace();
                sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
        }

        return sslSocketFactory;
    }

    /**
     * Returns the whole body as a string for status 200 only; any other status becomes an
     * IOException carrying the code.
     */
    private static String readResponse(final HttpURLConnection conn,Context context)
            throws IOException {
        InputStream instream = null;

        try {
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String respone = null;
                instream = conn.getInputStream();
                String contentEncoding = conn.getHeaderField("Content-Encoding");
                // The Content-Encoding check is case-insensitive and matches any value containing
                // gzip.
                if (!TextUtils.isEmpty(contentEncoding)
                        && contentEncoding.toLowerCase().indexOf("gzip") > -1) {
                    instream = new GZIPInputStream(instream);
                }

                respone = PushUtil.readStream(instream);

                return respone;

            } else {
                throw new IOException("responseCode : " + code);
            }
        } finally {
            // Close failures are swallowed so they cannot hide the returned body or the original
            // exception.
            if (instream != null) {
                try {
                    instream.close();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Expects the first argument of acts to be the URL and the second the file name. The name is
     * reported to the listener before connecting. Nothing is written and onDownloaded is not
     * called unless the status is 200.
     */
    public static void download(ACTS acts, ImageDialogProcess.DownloadListener listener) throws IOException{
        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection httpConn = null;
        String requestUrl="";

        try {
            requestUrl = (String) acts.getArgs().get(0);
            String fileName = (String) acts.getArgs().get(1);
            listener.onFileName(fileName);


                Map<String, String> headerList = new HashMap<String, String>();
                headerList.put("Accept-Encoding", "identity");
                // Uses a 10 s connect timeout and a 180 s read timeout, and asks for an
                // uncompressed body so Content-Length matches the bytes read.
                httpConn = openConnection(requestUrl,false, headerList, 10000, 180000);
                int code = httpConn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {

                    // The file size comes only from the Content-Length header and is used as the
                    // divisor for progress.
                    long fileSize = Long.parseLong(httpConn.getHeaderField("Content-Length"));
                    LogUtil.debug("download filesize:" + fileSize);
                    File fileDir = new File(Environment.getExternalStorageDirectory().toString() + "/Download");
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    File file = new File(fileDir, fileName);
                    // Both paths are canonical, so ".." parts and links are resolved before
                    // comparing. A trailing separator is added so that a sibling such as Download2
                    // cannot pass the prefix test; a name that resolves outside the directory
                    // throws.
                    String dirPath = fileDir.getCanonicalPath();
                    if (!dirPath.endsWith(File.separator)) {
                        dirPath = dirPath + File.separator;
                    }
                    if (!file.getCanonicalPath().startsWith(dirPath)) {
                        throw new IOException("invalid file name : " + fileName);
                    }

                    is = httpConn.getInputStream();
                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int fileSong = 0;
                    int len;
                    int progress = 0;
                    int lastProgress = 0;

                    // Each 1024-byte read is written and flushed at once, so a partly downloaded
                    // file stays on disk if an error occurs.
                    while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                        fos.write(buffer, 0, len);
                        fos.flush();
                        fileSong += len;
                        // Example: 512000 of 1024000 bytes gives 50. The long multiply keeps
                        // fileSong * 100 from overflowing int.
                        progress = (int) (fileSong * 100L / fileSize);
                        // Report only in steps of more than 5 percent, and always near the end
                        if (progress - lastProgress > 5 || progress > 95) {
                            listener.onProgress(progress);
                            lastProgress = progress;
                        }

                    }
                    // The listener gets a file URI only after the whole stream has been read.
                    Uri uri = Uri.fromFile(file);
                    listener.onDownloaded(uri);
                }
            } finally{

                if (is != null) {
                    is.close();
                }

                if (fos != null) {
                    fos.close();
                }
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }

    }

    /**
     * Returns null for an empty URL, a non-200 status, an undecodable body or any exception. A
     * decoded bitmap is also passed to PushUtil.saveIconFile.
     */
    public static Bitmap downloadBitmap(String requestUrl) {
        if (TextUtils.isEmpty(requestUrl)) {
            return null;
        }
        Bitmap result = null;
        try {
            Map<String, String> headerList = new HashMap<String, String>();
            headerList.put("Connection", "Keep-Alive");
            headerList.put("Accept-Encoding", "identity");
            // Timeouts of 0 mean HttpURLConnection waits indefinitely for connect and read.
            HttpURLConnection httpconn = openConnection(requestUrl, false, headerList, 0, 0);
            if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input =httpconn.getInputStream();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inPurgeable=true;
                result = BitmapFactory.decodeStream(input,null,options);
                if (result!=null) {
                    PushUtil.saveIconFile(requestUrl, result);
                }
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    // On mobile networks, route through the system's default proxy if one is set
    private static Proxy getProxy() throws IOException {
        Proxy proxy = null;
        // Wi-Fi and unknown statuses return null, which makes openConnection connect directly.
        if (NetworkType.current != NetworkType.NetworkStatus.WIFI) {
            if (NetworkType.current == NetworkType.NetworkStatus.MOBILE) {
                String proxyHost = android.net.Proxy.getDefaultHost();
                int proxyPort = android.net.Proxy.getDefaultPort();
                if (!TextUtils.isEmpty(proxyHost)) {
                    // A missing or invalid port defaults to 80; for example, host set with port -1
                    // gives host:80.
                    if (proxyPort <= 0) {
                        proxyPort = 80;
                    }
                    String tempProxyHost = proxyHost.toLowerCase(Locale.ENGLISH);
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(tempProxyHost, proxyPort));
                }
            }
        }
        return proxy;
    }

}
