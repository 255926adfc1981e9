/*
 * Provides the download speed test, DNS latency timing, and the download of speed-test server
 * settings. httpGetSpeedTest runs a download on one thread while a second thread samples
 * device-wide received bytes about once a second, smooths the rate and animates a pointer through
 * the listener. The two threads share the static counters, which are reset on each call, so only
 * one test should run at a time. getSwitchFromServer posts the location to a server and stores the
 * returned server URLs, countries and check domains in the global preferences.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.fentedex.netmaster.ApplicationEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTester {
    /**
     * accumulatedSpeed and tickCount are written by the sampler thread and read by the download
     * thread to build the result. dataReceived marks that at least one read has succeeded.
     */
    private static long        accumulatedSpeed = 0;
    private static long        startTime        = System.currentTimeMillis();
    private static int         tickCount        = 0;
    private static int         dataReceived     = 0;

    /**
     * Returns the download thread so the caller can interrupt it. timeout, in ms, bounds the
     * reading loop and is also passed to SpeedTestTarget, where 3000 marks success.
     */
    public static Thread httpGetSpeedTest(final String url, final SpeedTestListener listener, final int timeout, final String flag) throws IOException {
        accumulatedSpeed = 0;
        tickCount = 0;
        dataReceived = 0;

        LogUtils.debug("speedtest","testurl ="+url);
        // Each loop iteration spans 50 sleeps of 20 ms, about one second. The sample is the growth
        // of TrafficStats.getTotalRxBytes over the previous iteration, which counts all traffic on
        // the device, not just this download.
        final Thread refreshArrowThread = new Thread() {
            @Override
            public void run() {
                LogUtils.debug("speedtest","refreshArrowThread");
                try {
                    long rxPrevious = 0;
                    long rxCurrent = 0;
                    long lastSpeed=0;
                    int zoomFactor = 1;
                    long previousSpeed = 0;
                    long flatProgress,flatProgressGap;
                    while(!isInterrupted()){
                        // On the first iteration both counters are 0, so the first sample is 0.
                        long speed = (rxCurrent - rxPrevious);
                        // A lower positive sample is smoothed from lastSpeed. Take lastSpeed 1000:
                        // with zoomFactor 4 a sample of 600 becomes 1080; with zoomFactor 3 it
                        // becomes 940; and with zoomFactor 3 a sample of 400 becomes 700.
                        // lastSpeed itself only moves up.
                        if (speed < lastSpeed){
                            if (speed > 0) {
                                if (zoomFactor % 2 == 0) {
                                    speed = (long) (lastSpeed + (lastSpeed * 0.02 * zoomFactor));
                                } else {
                                    if (speed < (lastSpeed / 2)) {
                                        speed = (long) (lastSpeed - (lastSpeed * 0.3));
                                    } else {
                                        speed = (long) (lastSpeed - (lastSpeed * 0.02 * zoomFactor));
                                    }
                                }
                            }
                        }else{
                            lastSpeed=speed;
                        }
                        // Each sample is weighted by the previous tick number (0 for the first
                        // sample, then 2, 3, and so on). The listener receives this sum together
                        // with totalToken.
                        accumulatedSpeed += (speed*tickCount);
                        flatProgress = previousSpeed;
                        // The pointer moves linearly from the previous speed to the new one in 50
                        // steps; going from 0 to 5000 gives steps of 100.
                        flatProgressGap = (speed-previousSpeed)/50;
                        rxPrevious = TrafficStats.getTotalRxBytes();
                        for (int i=0; i<50; i++) {
                            // Interrupting the thread makes sleep throw, and the catch ends the
                            // loop; this is how the download thread stops the sampler.
                            currentThread().sleep(20);
                            listener.pointerAnimation(flatProgress);
                            flatProgress += flatProgressGap;
                        }
                        rxCurrent = TrafficStats.getTotalRxBytes();
                        listener.currentSpeed(speed);
                        zoomFactor++;
                        tickCount = zoomFactor;
                        previousSpeed = speed;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Thread speedTestThread = new Thread() {
            @Override
            public void run() {
                try {
                    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
                    httpClientBuilder.connectTimeout(5L, TimeUnit.SECONDS);
                    httpClientBuilder.readTimeout(6000, TimeUnit.MILLISECONDS);
                    OkHttpClient httpClient = httpClientBuilder.build();

                    Request request =  new Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:44.0) Gecko/20100101 Firefox/44.0").build();
                    LogUtils.debug("speedtest","client.newCall(request).execute();");
                    Response httpResponse = httpClient.newCall(request).execute();
                    LogUtils.debug("speedtest","client.newCall(request).execute() finished");
                    // The sampler starts only after a successful response with a listener. A
                    // non-successful response produces no listener callback at all.
                    if (httpResponse.isSuccessful()&&listener!=null) {
                        refreshArrowThread.start();
                        final InputStream data = httpResponse.body().byteStream();
                        byte[] buffer = new byte[4096];
                        final long cur=System.currentTimeMillis();
                        long timeout2Token = System.currentTimeMillis()-cur;
                        // Reads until end of stream, interruption, or at least timeout ms since
                        // the first read. Elapsed time is checked before each read, so the last
                        // read may run past it.
                        while (!isInterrupted() && data.read(buffer) != -1 && timeout2Token < timeout) {
                            timeout2Token = System.currentTimeMillis()-cur;
                            dataReceived = 1;
                        }
                        httpResponse.body().close();
                        int totalToken = 0;
                        // totalToken is 1 + 2 + ... + tickCount; for tickCount 4 it is 10.
                        for (int tk=1;tk<tickCount+1;tk++) {
                            totalToken += tk;
                        }
                        listener.testResult(totalToken, accumulatedSpeed, new SpeedTestTarget(timeout, url, flag));
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // After an exception such as a read timeout, a partial result is still
                    // reported if data arrived and more than two ticks passed; otherwise the
                    // failure goes to handleConnectException.
                    if (dataReceived == 1 && tickCount > 2) {
                        int totalToken = 0;
                        for (int tk=1;tk<tickCount+1;tk++) {
                            totalToken += tk;
                        }
                        listener.testResult(totalToken, accumulatedSpeed, new SpeedTestTarget(timeout, url, flag));
                        dataReceived = 0;
                    } else {
                        listener.handleConnectException(new SpeedTestTarget(timeout, url, flag));
                    }
                } finally {
                    LogUtils.error("speedtest","refreshArrowThread set interrupt");
                    // Runs on every exit path, so the sampler never outlives the download.
                    refreshArrowThread.interrupt();
                }
            }
        };
        speedTestThread.start();
        return speedTestThread;
    }

    /**
     * Latency is the wall-clock time of InetAddress.getByName, which may answer from the resolver
     * cache. UnknownHostException propagates to the caller.
     */
    public static DnsResult dnsLookUp(String url) throws UnknownHostException {
        long start = System.currentTimeMillis();
        String retIp=InetAddress.getByName(url).getHostAddress();
        long end = System.currentTimeMillis();
        DnsResult result = new DnsResult();
        result.latency = end-start;
        result.host = url;
        result.address = retIp;
        return result;
    }

    /**
     * A true result only means the request was sent; the response is handled later in the ajax
     * callback. A false result means the basic parameters could not be added or building the
     * request threw.
     */
    public static boolean getSwitchFromServer(Context context, double currentLatitude, double currentLongitude)
    {
        Map paramsMap = new HashMap();
        JSONObject jsondata = new JSONObject();
        AQuery mapRequester = new AQuery(context);

        try {
            jsondata.put("action", "geo_speed_test_address");
            jsondata.put("lng", currentLongitude);
            jsondata.put("lat", currentLatitude);
            if (ParamUtils.makeBasicParam4Json(context, jsondata))
            {
                paramsMap.put("data", jsondata.toString());
                // The "v" field is the MD5 of the JSON text plus a fixed suffix, sent beside it
                // for the server to check.
                paramsMap.put("v", NumberFormatUtils.MD5Encode(jsondata.toString()+"_SIGN_SALT_PLACEHOLDER"));
                mapRequester.ajax("http://api.example/view/portal/api.php", paramsMap,JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String s, JSONObject resultobject, AjaxStatus err) {
                        try{
                            if (resultobject != null && resultobject.getJSONObject("status").getInt("code") == 0) {
                                SharedPreferences oSharedPreferences = ApplicationEx.getInstance().getGlobalSettingPreference();
                                JSONObject datasJsonObject = resultobject.getJSONObject("data");
                                String server = datasJsonObject.get("serverList").toString();
                                JSONArray array = new JSONArray(server);
                                String url = "";
                                String country = "";
                                // Encoding of serverList: none gives "," and ","; one server gives
                                // its URL and "country,"; two give "url1,url2" and "c1,c2". More
                                // than two leave both as empty strings.
                                if (array.length() == 0) {
                                    url = ",";
                                    country = ",";
                                }
                                if (array.length() == 1) {
                                    JSONObject jsonObject = (JSONObject) array.get(0);
                                    url = jsonObject.get("server").toString();
                                    country = jsonObject.getString("country") + ",";
                                } else if (array.length() == 2) {
                                    JSONObject jsonObject = (JSONObject) array.get(0);
                                    url = jsonObject.get("server").toString();
                                    country = jsonObject.getString("country");
                                    jsonObject = (JSONObject) array.get(1);
                                    url = url + "," + jsonObject.get("server").toString();
                                    country = country + "," + jsonObject.getString("country");
                                }

                                JSONArray jsonArray = datasJsonObject.getJSONArray("domain");

                                Set<String> checkdomainSet = new HashSet<String>();
                                for(int i=0;i<jsonArray.length() ; i++){
                                    checkdomainSet.add(jsonArray.getString(i));
                                }
                                // The three values are written in separate edits, each applied on
                                // its own.
                                oSharedPreferences.edit().putString("speedtesturl", url).apply();
                                oSharedPreferences.edit().putString("country", country).apply();
                                oSharedPreferences.edit().putStringSet("checkdomainurls", checkdomainSet).apply();

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                LogUtils.debug("speedtest","error");
                return false;
            }
        } catch (Exception ex){
            return false;
        }

        return true;
    }

    public interface SpeedTestListener {
        void testResult(long totalToken, long speed, SpeedTestTarget config);

        void currentSpeed(long tickSpeed);

        void pointerAnimation(long value);

        void handleConnectException(SpeedTestTarget config);
    }

    /**
     * Result descriptor handed back to the listener. The int constructor sets success only when
     * the code is 3000, which httpGetSpeedTest passes as its timeout.
     */
    public static class SpeedTestTarget implements Serializable {
        public boolean success;
        public String url;
        public String tag;

        public SpeedTestTarget(int code, String url,String tag) {
            this.success = code == 3000;
            this.url = url;
            this.tag=tag;
        }

        public SpeedTestTarget(boolean success, String url,String tag){
            this.success = success;
            this.url = url;
            this.tag=tag;
        }

    }

    public static class DnsResult {
        public String host;
        public String address;
        public long latency;

    }
}
