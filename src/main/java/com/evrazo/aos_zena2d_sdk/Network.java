/*
 * Sends JSON requests to an ad server and downloads files into a local cache, reporting each
 * outcome to listeners registered with ListenerManager. Each request method builds a JSONObject,
 * serializes it and hands it to a new NetworkTask2, which POSTs the JSON to a URL made from Config
 * paths. The task then reports the response text, or an error message, through
 * ListenerManager.onListener together with the network type, product ID and MedID it was created
 * with. Downloads go through DownLoadTask2, which appends into a ".tmp" file, then renames it,
 * registers it with CacheManager and notifies the download listener for its type.
 */
package com.evrazo.aos_zena2d_sdk;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.evrazo.aos_zena2d_sdk.listener.IListenerDownLoad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Network {
    /**
     * Lazily created shared instance; there is no public constructor call elsewhere in this class,
     * so callers reach the methods through getInstance.
     */
    private static Network instance = null;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Network getInstance() {
        if (instance == null) {
            instance = new Network();
        }
        return instance;
    }

    /**
     * Builds the common request body; any argument passed as null is left out, so the server sees
     * only the keys the caller supplied. Because the object starts empty, accumulate just stores
     * each value as a plain string, never as an array. A JSONException is printed and the partly
     * filled object is still returned.
     */
    private JSONObject writeReq(String ADID, String MedID, String BidID, String URL) {
        JSONObject jso = new JSONObject();
        try {
            if (ADID != null) jso.accumulate("ADID", ADID);
            if (MedID != null) jso.accumulate("MedID", MedID);
            if (BidID != null) jso.accumulate("BidID", BidID);
            if (URL != null) jso.accumulate("URL", URL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jso;
    }

    /**
     * Requests configuration with only ADID in the body; like the other connection-level calls it
     * passes -2 as the product and null as MedID to the task.
     */
    void reqConfig(String ADID, ListenerManager.NetworkType type) {
        JSONObject jso = writeReq(ADID, null, null, null);
        String json = jso.toString();
        // The target URL is the server path followed by the endpoint path, both read from Config
        // when the request is made.
        NetworkTask2 task = new NetworkTask2(-2, null,
                Config.getServerPath()+Config.getConfigPath(), type);
        task.execute(json);
    }

    /**
     * Sends the same ready payload as reqReadyInfo, but with an empty Product and -2 as the
     * product passed back to the listener.
     */
    void reqConnect(String ADID, String MedID, ListenerManager.NetworkType type) {
        JSONObject jso = writeReq(ADID, MedID, null, null);
        // Util.setValueStr adds extra keys after writeReq, so the body holds ADID and MedID plus
        // install, device, platform and locale details.
        Util.setValueStr(jso, "Product", "");
        Util.setValueStr(jso, "InstallTime", Zena2d.getInstance().getInstallTime());
        Util.setValueStr(jso, "Band", Zena2d.getInstance().getBand());
        Util.setValueStr(jso, "Platform", PLATFORM.name(PLATFORM.AOS));
        Util.setValueStr(jso, "DeviceInfo", Zena2d.getInstance().getDeviceInfo());
        Util.setValueStr(jso, "SDKVersion", "1.2.6k");
        // Country comes from the JVM default locale at call time, for example "KR" or "US", and
        // can be empty if the locale has no country.
        Util.setValueStr(jso, "Country", Locale.getDefault().getCountry());
        String json = jso.toString();

        NetworkTask2 task = new NetworkTask2(-2, MedID,
                Config.getServerPath()+Config.getReadyPath(), type);
        task.execute(json);
    }

    /**
     * Connection-level variant of reqReqInfo: same ADID, MedID and BidID body and endpoint, but
     * reported with product -2.
     */
    void reqReqConnect(String ADID, String MedID, String BidID, ListenerManager.NetworkType type) {
        JSONObject jso = writeReq(ADID, MedID, BidID, null);
        String json = jso.toString();
        NetworkTask2 task = new NetworkTask2(-2, MedID,
                Config.getServerPath()+Config.getReqPath(), type);
        task.execute(json);
    }

    /**
     * Connection-level impression report; it differs from reqImpression only in passing -2 as the
     * product.
     */
    void reqImpressionConnect(String ADID, String MedID, String BidID,
                              ListenerManager.NetworkType type) {
        JSONObject jso = writeReq(ADID, MedID, BidID, null);
        String json = jso.toString();
        NetworkTask2 task = new NetworkTask2(-2, MedID,
                Config.getServerPath()+Config.getImpressionPath(), type);
        task.execute(json);
    }

    /**
     * Connection-level click report with fixed values instead of caller-supplied ones.
     */
    void reqClickConnect(String ADID, String MedID, String BidID, ListenerManager.NetworkType type) {
        // Passing an empty string rather than null makes writeReq include a URL key with an empty
        // value, where reqAdClick sends the caller's URL.
        JSONObject jso = writeReq(ADID, MedID, BidID, "");
        // Fixed coordinate "0,0" is sent because this variant takes no position from the caller.
        Util.setValueStr(jso, "Coord", "0,0");
        String json = jso.toString();
        NetworkTask2 task = new NetworkTask2(-2, MedID,
                Config.getServerPath()+Config.getClickPath(), type);
        task.execute(json);
    }

    /**
     * Sends the ready request for one product; the productID is both converted to a name for the
     * body and handed to the task so the listener can tell which product answered.
     */
    void reqReadyInfo(final int productID, String ADID, String MedID,
                              ListenerManager.NetworkType type) {
        JSONObject jso = writeReq(ADID, MedID, null, null);
        // PRODUCT.name turns the numeric productID into the string the server receives in the
        // Product field.
        Util.setValueStr(jso, "Product", PRODUCT.name(productID));
        Util.setValueStr(jso, "InstallTime", Zena2d.getInstance().getInstallTime());
        Util.setValueStr(jso, "Band", Zena2d.getInstance().getBand());
        Util.setValueStr(jso, "Platform", PLATFORM.name(PLATFORM.AOS));
        Util.setValueStr(jso, "DeviceInfo", Zena2d.getInstance().getDeviceInfo());
        Util.setValueStr(jso, "SDKVersion", "1.2.6k");
        Util.setValueStr(jso, "Country", Locale.getDefault().getCountry());
        String json = jso.toString();

        NetworkTask2 task = new NetworkTask2(productID, MedID,
                Config.getServerPath()+Config.getReadyPath(), type);
        task.execute(json);
    }

    /**
     * Sends ADID, MedID and BidID to the request endpoint and reports the answer under the given
     * productID.
     */
    void reqReqInfo(final int productID, String ADID, String MedID, String BidID,
                            ListenerManager.NetworkType type) {
        JSONObject jso = writeReq(ADID, MedID, BidID, null);
        String json = jso.toString();
        NetworkTask2 task = new NetworkTask2(productID, MedID,
                Config.getServerPath()+Config.getReqPath(), type);
        task.execute(json);
    }

    /**
     * Reports an impression for the bid identified by BidID under the given product.
     */
    void reqImpression(int productID, String ADID, String MedID, String BidID,
                       ListenerManager.NetworkType type) {
        JSONObject jso = writeReq(ADID, MedID, BidID, null);
        String json = jso.toString();
        NetworkTask2 task = new NetworkTask2(productID, MedID,
                Config.getServerPath()+Config.getImpressionPath(), type);
        task.execute(json);
    }

    /**
     * Reports a click with the caller's URL and coordinate string; a null URL is left out by
     * writeReq.
     */
    void reqAdClick(final int productID, String ADID, String MedID, String BidID,
                            String URL, String Coord, ListenerManager.NetworkType type) {
        JSONObject jso = writeReq(ADID, MedID, BidID, URL);
        Util.setValueStr(jso, "Coord", Coord);
        String json = jso.toString();
        NetworkTask2 task = new NetworkTask2(productID, MedID,
                Config.getServerPath()+Config.getClickPath(), type);
        task.execute(json);
    }

    /**
     * Reports how long a video was watched; Duration is passed through as a string without
     * parsing.
     */
    void reqAdVideoWatch(final int productID, String ADID, String MedID, String BidID,
                         String Duration, ListenerManager.NetworkType type) {
        JSONObject jso = writeReq(ADID, MedID, BidID, null);
        Util.setValueStr(jso, "Duration", Duration);
        String json = jso.toString();
        NetworkTask2 task = new NetworkTask2(productID, MedID,
                Config.getServerPath()+Config.getWatchPath(), type);
        task.execute(json);
    }

    /**
     * Asks for a count tied to an address; returns false and sends nothing when Config has no eth
     * path, true once the task has started.
     */
    public boolean reqAddressCount(String Address, ListenerManager.NetworkType type) {
        String path = Config.getEthPath();
        // An empty eth path from Config means that feature is off, so the call stops here and no
        // listener is called.
        if ("".equals(path)) return false;

        // Eth requests build a fresh object instead of using writeReq, so only the keys set below
        // are sent.
        JSONObject jso = new JSONObject();
        Util.setValueStr(jso, "Address", Address);
        String json = jso.toString();
        NetworkTask2 task = new NetworkTask2(-2, null,
                path+"/ad-eth-addresscount", type);
        task.execute(json);
        return true;
    }

    /**
     * Requests the account info for ADID from the eth service; same false or true return rule as
     * reqAddressCount.
     */
    public boolean reqGetMyInfo(String ADID, ListenerManager.NetworkType type) {
        String path = Config.getEthPath();
        if ("".equals(path)) return false;

        JSONObject jso = new JSONObject();
        Util.setValueStr(jso, "ADID", ADID);
        String json = jso.toString();
        NetworkTask2 task = new NetworkTask2(-2, null,
                path+"/ad-eth-getmyinfo", type);
        task.execute(json);
        return true;
    }

    /**
     * Stores an address for ADID, tagging it with the Android platform name; returns false without
     * sending if no eth path is set.
     */
    public boolean reqPutAddress(String ADID, String Address,
                                ListenerManager.NetworkType type) {
        String path = Config.getEthPath();
        if ("".equals(path)) return false;

        JSONObject jso = new JSONObject();
        Util.setValueStr(jso, "ADID", ADID);
        Util.setValueStr(jso, "Platform", PLATFORM.name(PLATFORM.AOS));
        Util.setValueStr(jso, "Address", Address);
        String json = jso.toString();
        NetworkTask2 task = new NetworkTask2(-2, null,
                path+"/ad-eth-putaddress", type);
        task.execute(json);
        return true;
    }

    /**
     * Sends a withdraw request with the Ether amount as a string; returns false without sending if
     * no eth path is set.
     */
    public boolean reqWithDraw(String ADID, String Ether,
                               ListenerManager.NetworkType type) {
        String path = Config.getEthPath();
        if ("".equals(path)) return false;

        JSONObject jso = new JSONObject();
        Util.setValueStr(jso, "ADID", ADID);
        Util.setValueStr(jso, "Ether", Ether);
        String json = jso.toString();
        NetworkTask2 task = new NetworkTask2(-2, null,
                path+"/ad-eth-withdraw", type);
        task.execute(json);
        return true;
    }

    /**
     * Starts a download of url into path; the url goes to the task's constructor and only the
     * target path is passed to execute.
     */
    void reqDownLoad(String url, String path, ListenerManager.DownLoadType type,
                             View iv, int productID) {
        DownLoadTask2 task = new DownLoadTask2(type, iv, productID, url);
        task.execute(path);
    }

    /**
     * Runs one JSON POST on ThreadTask and delivers the result to ListenerManager; each instance
     * serves a single request.
     */
    class NetworkTask2 extends ThreadTask<String, String> {
        private String urlStr;
        private ListenerManager.NetworkType type;
        /**
         * Set by onError; it keeps onPostExecute from sending a second, success-style notification
         * after a failure was already reported.
         */
        private Boolean isError = false;
        private int product;
        private String medID;

        NetworkTask2(int productID, String medID, String urlStr, ListenerManager.NetworkType type) {
            this.product = productID;
            this.medID = medID;
            this.urlStr = urlStr;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Posts the JSON string and returns the response body, or null when any step fails.
         */
        @Override
        protected String doInBackground(String params) {


            Log.d("zena2d", "NetworkTask2 : "+urlStr);
            Log.d("zena2d", params);

            HttpURLConnection conn = null;
            OutputStream os = null;
            BufferedReader reader = null;
            String response = null;
            InputStream is = null;

            try {

                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 20000 ms, so a slow connect or a stalled read fails after 20
                // seconds and ends in the SocketTimeoutException branch.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(20000);
                // Enabling output makes HttpURLConnection send the body as a POST request.
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type","application/json");

                //보낼 값
                byte[] input = params.getBytes(StandardCharsets.UTF_8);

                // Opening the output stream starts the connection; the body is written in one
                // piece as UTF-8 bytes.
                os = conn.getOutputStream();
                os.write(input);
                os.close();

                //서버로 부터 응답 수신
                conn.getResponseCode();

                is = conn.getInputStream();
                // getInputStream throws an IOException for error statuses such as 404 or 500, so
                // those end up in onError instead of being read as a response.
                reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

                String line;
                StringBuilder page = new StringBuilder();

                // readLine drops line breaks, so a body of "a\nb" is returned as "ab".
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
                reader.close();

                response = page.toString();
                Log.d("zena2d", "Response : " + response);
            }
            catch(ConnectException e) {
                // ConnectException and SocketTimeoutException are subclasses of IOException, so
                // they must be caught before it to get their own messages.
                onError(e,"ConnectException : "+e.getLocalizedMessage());
            }
            catch(SocketTimeoutException e) {
                onError(e,"SocketTimeoutException : "+e.getLocalizedMessage());
            }
            catch(IOException e) {
                onError(e,"IOException : "+e.getLocalizedMessage());
            }
            catch(Exception e) {
                onError(e,"Exception : "+e.getLocalizedMessage());
            }
            finally {
                // Runs on both success and failure; closing a stream that was already closed above
                // has no effect.
                if (conn != null) {
                    conn.disconnect();
                }
                try {
                    if (os != null){
                        os.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    onError(e,"IOException");
                }
            }
            // Null after any failure, since response is assigned only after the whole body was
            // read.
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failure was already reported by onError, so only a successful request reaches the
            // listener here.
            if (isError) return;
            // isError is false on this path, so the listener always receives true as the success
            // flag together with the response text.
            ListenerManager.getInstance().onListener(type, product, medID,
                    result, isError == false);
        }

        /**
         * Reports the failure to the listener at once, with the message in place of a response.
         */
        private void onError(Exception e, String message) {
            e.printStackTrace();
            Log.d("zena2d", message+" : "+e.getMessage());
            // Set before the listener call, so the listener gets false as the success flag, and
            // onPostExecute later skips its report.
            isError = true;
            ListenerManager.getInstance().onListener(type, product, medID,
                    message, isError == false);
        }
    }

    /**
     * AsyncTask-based form of NetworkTask2 with the same request steps; a failure is signalled by
     * cancelling the task instead of an error flag.
     */
    class NetworkTask extends AsyncTask<String, Void, String> {
        private String urlStr;
        private ListenerManager.NetworkType type;
        private int product;
        private String medID;

        NetworkTask(int productID, String medID, String urlStr, ListenerManager.NetworkType type) {
            this.product = productID;
            this.medID = medID;
            this.urlStr = urlStr;
            this.type = type;
        }

        @Override
        protected String doInBackground(String... params) {


            Log.d("zena2d", "NetworkTask : "+urlStr);
            // Only the first string passed to execute is logged and sent.
            Log.d("zena2d", params[0]);

            HttpURLConnection conn = null;
            OutputStream os = null;
            BufferedReader reader = null;
            String response = null;
            InputStream is = null;

            try {

                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(20000);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type","application/json");

                //보낼 값
                byte[] input = params[0].getBytes("UTF-8");

                os = conn.getOutputStream();
                os.write(input);
                os.close();

                //서버로 부터 응답 수신
                conn.getResponseCode();

                is = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                String line;
                StringBuilder page = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
                reader.close();

                response = page.toString();
                Log.d("zena2d", "Response : " + response);
            }
            catch(ConnectException e) {
                onError(e,"ConnectException : "+e.getLocalizedMessage());
            }
            catch(SocketTimeoutException e) {
                onError(e,"SocketTimeoutException : "+e.getLocalizedMessage());
            }
            catch(IOException e) {
                onError(e,"IOException : "+e.getLocalizedMessage());
            }
            catch(Exception e) {
                onError(e,"Exception : "+e.getLocalizedMessage());
            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                }
                try {
                    if (os != null){
                        os.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    onError(e,"IOException");
                }
            }
            return response;
        }

        /**
         * AsyncTask does not run onPostExecute after cancel, so this reports success only for
         * requests that did not go through onError.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ListenerManager.getInstance().onListener(type, product, medID,
                    result, true);
        }

        /**
         * Cancels the task so AsyncTask skips onPostExecute, then reports the message with false
         * as the success flag.
         */
        private void onError(Exception e, String message) {
            e.printStackTrace();
            Log.d("zena2d", message+" : "+e.getMessage());
            cancel(true);
            ListenerManager.getInstance().onListener(type, product, medID,
                    message, false);
        }
    }

    /**
     * Downloads a URL into path plus ".tmp", resuming from whatever the partial file already
     * holds, and on success moves it to path and hands it to the cache and listener.
     */
    class DownLoadTask2 extends ThreadTask<String, File> {
        private ListenerManager.DownLoadType type;
        private View view;
        private int product;
        private String url;
        /**
         * Set by onError; it stops the copy loop and keeps onPostExecute from finishing a failed
         * download.
         */
        private Boolean isError = false;

        DownLoadTask2(ListenerManager.DownLoadType type, View iv, int product, String url) {
            this.type = type;
            this.view = iv;
            this.product = product;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * The single argument is the final file path; the task works on path + ".tmp" so an
         * unfinished download never sits under the final name.
         */
        @Override
        protected File doInBackground(String path) {
            // A leftover temp file from an earlier attempt is kept; its length decides how many
            // bytes of the stream are skipped below.
            File cacheFile = new File(path+".tmp");
            Log.d("zena2d", "DownLoadTask2 : "+url);

            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = new URL(url).openStream();
                // resume: skip what the partial file already holds; skip may skip fewer bytes
                // than asked, so it is repeated until the whole length is skipped
                long toSkip = cacheFile.length(), skipped;
                while (toSkip > 0 && (skipped = is.skip(toSkip)) > 0) toSkip -= skipped;
                // Append mode keeps the bytes already on disk, so after skipping toSkip bytes the
                // new data continues where the file ended.
                fos = new FileOutputStream(cacheFile, true);

                int readCount = 0;
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop; isError is checked before
                // each write so a reported error stops further copying.
                while((readCount = is.read(buffer)) > 0 && !isError) {
                    fos.write(buffer, 0, readCount);
                }
                fos.flush();
            }
            catch (Exception e) {
                onError(e);
            } finally {
                try {
                    if (fos != null)fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    onError(e);
                }
            }
            // The temp file is returned even after a failure; onPostExecute relies on isError, not
            // on this value, to decide what to do.
            return cacheFile;
        }

        @Override
        protected void onPostExecute(File result) {
            // Errors were already sent to onDownLoadError, so a failed download is neither renamed
            // nor cached.
            if (isError) return;

            if (result != null) {
                Log.d("zena2d", "onPostExecute : file");
                // Removes ".tmp" from the path to get the final name, for example
                // "/cache/ad.png.tmp" becomes "/cache/ad.png".
                File cacheFile = new File(result.getPath().replace(".tmp", ""));
                result.renameTo(cacheFile);
                // The renamed file is registered with CacheManager before the listener hears of
                // it.
                CacheManager.getInstance().addCacheFile(cacheFile);

                // A null type means no one is notified, but the file is still renamed and cached.
                if (type != null) {
                    IListenerDownLoad listener = ListenerManager.getInstance().getListener(type);
                    if (listener != null) {
                        listener.onDownLoad(cacheFile, view, product);
                    }
                }
                // Drops the view reference once the listener has been called, so the finished task
                // no longer holds it.
                view = null;
            }
        }

        /**
         * Notifies the listener for this type of the failure with the exception message and
         * product, then releases the view.
         */
        private void onError(Exception e) {
            Log.d("zena2d", "onError : "+e);
            // Set before the listener call, so the copy loop and onPostExecute both see the
            // failure.
            isError = true;
            if (type != null) {
                IListenerDownLoad listener = ListenerManager.getInstance().getListener(type);
                if (listener != null) {
                    listener.onDownLoadError(e.getMessage(), product);
                }
            }
            view = null;
        }
    }

    /**
     * AsyncTask-based form of DownLoadTask2 that takes the URL and the target path as its two
     * execute arguments and uses cancellation to mark failure.
     */
    class DownLoadTask extends AsyncTask<String, Void, File> {
        private ListenerManager.DownLoadType type;
        private View view;
        private int product;

        DownLoadTask(ListenerManager.DownLoadType type, View iv, int product) {
            this.type = type;
            this.view = iv;
            this.product = product;
        }

        @Override
        protected File doInBackground(String... str) {
            // Expects at least two strings: the URL at index 0 and the final file path at index 1.
            String url = str[0];
            File cacheFile = new File(str[1]+".tmp");
            Log.d("zena2d", "DownLoadTask : "+url);

            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = new URL(url).openStream();
                // resume: skip what the partial file already holds; skip may skip fewer bytes
                // than asked, so it is repeated until the whole length is skipped
                long toSkip = cacheFile.length(), skipped;
                while (toSkip > 0 && (skipped = is.skip(toSkip)) > 0) toSkip -= skipped;
                fos = new FileOutputStream(cacheFile, true);

                int readCount = 0;
                byte[] buffer = new byte[8192];
                // isCancelled turns true after onError calls cancel, which stops the copy between
                // chunks.
                while((readCount = is.read(buffer)) > 0 && !isCancelled()) {
                    fos.write(buffer, 0, readCount);
                }
                fos.flush();
            }
            catch (Exception e) {
                onError(e);
            } finally {
                try {
                    if (fos != null)fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    onError(e);
                }
            }
            return cacheFile;
        }

        /**
         * Finishes a download the same way as DownLoadTask2: rename the temp file, register it in
         * the cache, notify the listener.
         */
        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            // The cancellation check matches onError, which cancels the task after a failure.
            if (!isCancelled()) {
                Log.d("zena2d", "onPostExecute : file");
                File cacheFile = new File(result.getPath().replace(".tmp", ""));
                result.renameTo(cacheFile);
                CacheManager.getInstance().addCacheFile(cacheFile);

                if (type != null) {
                    IListenerDownLoad listener = ListenerManager.getInstance().getListener(type);
                    if (listener != null) {
                        listener.onDownLoad(cacheFile, view, product);
                    }
                }
            }
            // The view reference is released whether or not the download completed.
            view = null;
        }

        /**
         * Cancels the task and reports the failure to the listener registered for this type.
         */
        private void onError(Exception e) {
            Log.d("zena2d", "onError : "+e);
            cancel(true);
            if (type != null) {
                IListenerDownLoad listener = ListenerManager.getInstance().getListener(type);
                if (listener != null) {
                    listener.onDownLoadError(e.getMessage(), product);
                }
            }
            view = null;
        }
    }
}
