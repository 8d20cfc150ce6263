/*
 * Talks to a map server over HTTP. fetchBuilding fills the shared building from JSON, then
 * downloadMapZip or downloadMapFile saves that building's map zip into the cache directory. Each
 * request runs on a new thread and reports through its callback from that thread; precondition
 * failures are reported at once on the caller's thread. The three static request headers come from
 * setAuthHeaders, which must run first: downloadMapZip reads all three unconditionally. The
 * constructor derives the app-signature hash that setAuthHeaders puts into the Verifier header.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class MapApiClient {

    private File cacheDir = null;
    /**
     * Base for both the building-read URL and the zip URL built in fetchBuilding.
     */
    public static String serverUrl = "https://mapserver.example";
    private static String buildingReadPath = "/building/read/";
    private static String mapZipPath = "/building/getMapzip?mapzip=";
    /**
     * Replaced by fetchBuilding and read by both downloads, so a download only finds mapZipUrl
     * after a successful fetch.
     */
    BuildingInfo building = new BuildingInfo();
    File mapFile = null;
    /**
     * Checked between chunks in downloadMapZip. It is never reset here.
     */
    boolean cancelled = false;
    /**
     * Static: Base64 of the SHA digest of the signing certificate, with newlines removed, plus ";"
     * and the package name. Read by setAuthHeaders.
     */
    private static String signatureHash;
    /**
     * Static, so headers set by one instance are sent by every instance.
     */
    private static Header[] authHeaders = new Header[3];
    /**
     * Shared by the HttpClient requests. Redirects are off, so a 302 comes back as a status
     * instead of being followed.
     */
    private final BasicHttpParams httpParams;
    private Context context;

    public MapApiClient(Context context) {
        this.context = context;
        httpParams  = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpClientParams.setRedirecting(httpParams, false);

        try {
            Log.d("Package Name: ", context.getPackageName());

            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Each signature overwrites signatureHash, so with several signatures the last one is
            // kept.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("Hash key:", hash);
                signatureHash = hash.replace("\n","") + ";" + context.getPackageName();

            }
        } catch (PackageManager.NameNotFoundException e) {

            Log.e("name not found", e.toString());

        } catch (NoSuchAlgorithmException e) {

            Log.e("no such an algorithm", e.toString());

        } catch (Exception e) {

            Log.e("exception", e.toString());

        }
    }

    /**
     * Builds a new client for every request; each caller shuts down its connection manager in
     * finally.
     */
    public static HttpClient createHttpClient(HttpParams params) {
        DefaultHttpClient httpClient = new DefaultHttpClient(params);
        return httpClient;
    }

    /**
     * A zero argument leaves that timeout unchanged.
     */
    void setTimeouts(int connectionTimeout, int readTimeout) {
        if (connectionTimeout != 0){
            HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);     }
        if (readTimeout != 0){
            HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
        }
    }

    /**
     * Uses HttpURLConnection with its own 20 s connect timeout instead of httpParams, and writes
     * to <buildingId>.zip in the cache directory. Progress goes to onResult(false, percent) after
     * each chunk, then onResult(true, 100) at the end.
     */
    void downloadMapZip(SAILS.DownloadListener callback) {
        if (! isNetworkAvailable()) {
            callback.onError("no internet");
            return;
        }

        if (cacheDir == null) cacheDir = context.getCacheDir();
        if (building.mapZipUrl == null) {
            callback.onError("no map zip in this building");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                OutputStream output = null;
                try {
                    connection = (HttpURLConnection) new URL(building.mapZipUrl).openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setRequestProperty(authHeaders[0].getName(), authHeaders[0].getValue());
                    connection.setRequestProperty(authHeaders[1].getName(), authHeaders[1].getValue());
                    connection.setRequestProperty(authHeaders[2].getName(), authHeaders[2].getValue());

                    if (connection.getResponseCode() != 200) {
                        callback.onError("network error!");
                        return;
                    }

                    InputStream inputStream = connection.getInputStream();
                    int totalLength = connection.getContentLength();
                    // The length is the divisor in the percent step, so 0, and -1 for an unknown
                    // length, are rejected before anything is written.
                    if (totalLength ==0 || totalLength == -1 ){
                        callback.onError("package length error");
                        return;
                    }

                    String fileName = building.buildingId + ".zip";
                    building.mapZipFile = new File(cacheDir + "/" + fileName);
                    mapFile = building.mapZipFile;

                    // open destination for copy
                    output = new FileOutputStream(mapFile);

                    byte[] data = new byte[4096];
                    int count;
                    int downloadedLength = 0;
                    while ((count = inputStream.read(data)) != -1) {
                        // Cancelling stops the copy, leaves the partial file and sends neither a
                        // final result nor an error.
                        if (cancelled) {
                            break;
                        }
                        output.write(data, 0, count);
                        downloadedLength += count;

                        // Multiplying by 100L keeps the product in a long. 2048 of 8192 bytes
                        // gives 25. An int product would overflow once more than about 21 MB has
                        // been read.
                        int percent = (int) (downloadedLength * 100L / totalLength);
                        callback.onResult(false, percent);
                    }
                    output.flush();
                    if (!cancelled) callback.onResult(true, 100);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e.toString());
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();

    }

    /**
     * Builds the URL from serverUrl, the read path and buildingId, and sends the auth headers. On
     * 200, name, _id, desc, upfloor, downfloor and pub are required, and any missing one ends in
     * onError. building is replaced before parsing, so a failed parse leaves a partly filled
     * object. mapzip and mapzipUpdateTime are optional. A 302 reports its body; any other status
     * reports the URI followed by " error!".
     */
    void fetchBuilding(final String buildingId, final SAILS.LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = createHttpClient(httpParams);

                HttpGet httpGet = new HttpGet(serverUrl + buildingReadPath + buildingId);
                httpGet.setHeaders(authHeaders);
                try {

                    // Registers https on port 443 with the default SSL socket factory in each new
                    // client before executing.
                    httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {

                        String responseString = EntityUtils.toString(httpResponse.getEntity());
                        building = new BuildingInfo();

                        JSONObject json = new JSONObject(responseString);
                        building.name = json.getString("name");
                        building.buildingId = json.getString("_id");
                        building.description = json.getString("desc");
                        building.upFloor = json.getInt("upfloor");
                        building.downFloor = json.getInt("downfloor");
                        building.isPublic = json.getBoolean("pub");
                        if (! json.isNull("mapzip"))
                            building.mapZipUrl = serverUrl + mapZipPath + json.getString("mapzip");
                        if (! json.isNull("mapzipUpdateTime"))
                            building.mapZipUpdateTime = json.getString("mapzipUpdateTime");

                        callback.onSuccess("");

                    } else if (httpResponse.getStatusLine().getStatusCode() == 302) {
                        String responseString = EntityUtils.toString(httpResponse.getEntity());
                        callback.onError(responseString);

                    } else {
                        String er = httpGet.getURI().toString() + " error!";
                        callback.onError(er);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(e.toString());
                } catch (ClientProtocolException e){
                    e.printStackTrace();
                    callback.onError(e.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e.toString());
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Counts a network that is only connecting as available. No active network gives false.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    /**
     * Same preconditions as downloadMapZip, but writes the whole entity to a fixed map.zip in the
     * cache directory, with no progress and no cancel check. Success calls onSuccess(""). A 302
     * reports its body, and any other status falls through to onError("").
     */
    void downloadMapFile(SAILS.LoadCallback callback) {

        if (! isNetworkAvailable()) {
            callback.onError("no internet");
            return;
        }

        if (cacheDir == null) cacheDir = context.getCacheDir();
        if (building.mapZipUrl == null) {
            callback.onError("no map zip in this building");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = createHttpClient(httpParams);

                HttpGet httpGet = new HttpGet(building.mapZipUrl);
                httpGet.setHeaders(authHeaders);

                try {
                    httpClient.getConnectionManager().getSchemeRegistry().register(
                            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {

                        HttpEntity entityResponse = httpResponse.getEntity();
                        // Closed in finally, so the file handle is released even when writeTo
                        // throws.
                        BufferedOutputStream buffer = new BufferedOutputStream(
                                new FileOutputStream(cacheDir + "/map.zip"));
                        try {
                            entityResponse.writeTo(buffer);
                            buffer.flush();
                        } finally {
                            buffer.close();
                        }

                        building.mapZipFile = new File(cacheDir + "/map.zip");
                        mapFile = building.mapZipFile;
                        callback.onSuccess("");
                        return;
                    } else if (httpResponse.getStatusLine().getStatusCode() == 302) {
                        String responseString = EntityUtils.toString(httpResponse.getEntity());
                        callback.onError(responseString);
                        return;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    callback.onError(e.toString());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e.toString());
                    return;
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
                callback.onError("");
            }
        }).start();
    }

    /**
     * Reads signatureHash and VERSION_TAG once, here, so later changes do not reach these headers.
     * Version is sent as "android;" plus the tag, and getElements returns an empty array for all
     * three headers.
     */
    void setAuthHeaders(final String token) {

        final String verifier = signatureHash;
        final String versionTag = SAILS.VERSION_TAG;
        authHeaders[0] = new Header() {
            @Override
            public String getName() {
                return "Authorization";
            }

            @Override
            public String getValue() {
                return token;
            }

            @Override
            public HeaderElement[] getElements() {
                return new HeaderElement[0];
            }
        };

        authHeaders[1] = new Header() {
            @Override
            public String getName() {
                return "Verifier";
            }

            @Override
            public String getValue() {
                return verifier;
            }

            @Override
            public HeaderElement[] getElements() {
                return new HeaderElement[0];
            }
        };
        authHeaders[2] = new Header() {
            @Override
            public String getName() {
                return "Version";
            }

            @Override
            public String getValue() {
                return "android;" + versionTag;
            }

            @Override
            public HeaderElement[] getElements() {
                return new HeaderElement[0];
            }
        };
    }
}
