/*
 * Times DNS lookups of three hosts in parallel and reports the average latency of the successful
 * ones through a callback on the handler's thread. startCheck starts three lookup threads and a 3
 * s timeout. Each thread posts a message of what 1, with arg1 1 and a DnsResult on success or arg1
 * 0 on failure. The handler counts these until three have arrived or the timeout fires, then
 * reports once and calls recycle. The checker is single-use: started and finished block any later
 * start.
 */
package com.fentedex.netmaster.utils;

import android.os.Handler;
import android.os.Message;

import com.flurry.android.FlurryAgent;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class SpeedDnsChecker {
    /**
     * These counters are only updated inside handleMessage, on the handler's thread.
     */
    long        totalLatency  = 0;
    int         responseCount = 0;
    int         successCount  = 0;
    long        startTime     = 0;
    private boolean started             = false;
    private boolean finished          = false;
    private boolean timedOut          = false;
    DnsLookupThread firstThread;
    DnsLookupThread secondThread;
    DnsLookupThread thirdThread;

    private DnsCheckCallback callback;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the checker, so it
     * must be constructed on a looper thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // After recycle, late lookup results and timeout messages are ignored, so the callback
            // fires at most once.
            if (finished) {
                return;
            }
            if (msg.what == 1) {
                if (msg.arg1 == 1) {
                    SpeedTester.DnsResult ret = (SpeedTester.DnsResult) msg.obj;
                    if (ret != null) {
                        successCount++;
                        totalLatency += ret.latency;
                    }
                }
                responseCount++;
            }

            // Example: successes of 40 ms and 60 ms plus one failure give three responses, an
            // average of 50 and a total of 100. With no successes the average reported is 0.
            if (responseCount >= 3 || timedOut) {
                handler.removeCallbacks(timeoutTask);
                if (null != callback) {
                    long avarageResult = 0;
                    if (successCount > 0) {
                        avarageResult = totalLatency / successCount;
                    }
                    callback.onSpeedDnsCheckSuccess(avarageResult, totalLatency);
                }
                recycle();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the handler's thread 3000 ms after startCheck. Its what-2 message only triggers the
     * report with whatever has been counted so far.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
            handler.sendEmptyMessage(2);
        }
    };

    public SpeedDnsChecker(DnsCheckCallback callback) {
        this.callback = callback;
    }

    /**
     * A second call, or a call after recycle, does nothing.
     */
    public void startCheck(String url1, String url2, String url3) {

        if (started) {
            return;
        }
        if (finished) {
            return;
        }
        started = true;
        totalLatency = 0;
        responseCount = 0;
        successCount = 0;
        startTime = System.currentTimeMillis();

        firstThread = new DnsLookupThread(url1);
        secondThread = new DnsLookupThread(url2);
        thirdThread = new DnsLookupThread(url3);

        firstThread.start();
        secondThread.start();
        thirdThread.start();

        timedOut = false;
        handler.postDelayed(timeoutTask, 3000);
    }

    public void recycle() {
        finished = true;
        if (firstThread != null) {
            firstThread.interrupt();
        }
        if (secondThread != null) {
            secondThread.interrupt();
        }
        if (thirdThread != null) {
            thirdThread.interrupt();
        }
        handler.removeCallbacks(timeoutTask);
        callback = null;
    }

    class DnsLookupThread extends Thread {

        final String host;

        public DnsLookupThread(String host) {
            this.host = host;
        }

        @Override
        public void run() {

            SpeedTester.DnsResult ret = null;
            try {
                ret = SpeedTester.dnsLookUp(host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // A lookup that finished after the timeout is logged as an analytics event with its
            // host.
            if (timedOut) {
                Map<String,String> param = new HashMap();
                param.put("DNS rate detection timeout",host);
                FlurryAgent.logEvent("速度检测 - dns速率检测超时", param);
            }
            // The result is dropped if recycle has already run.
            if (isInterrupted() || finished) {
                return;
            }
            Message msg = new Message();
            // Failures are still posted with arg1 0 so they count toward the three responses.
            if (timedOut || ret == null) {
                msg.arg1 = 0;
            } else {
                msg.arg1 = 1;
                msg.obj = ret;
            }
            msg.what = 1;
            handler.sendMessage(msg);
            super.run();
        }
    }

    public interface DnsCheckCallback {
        void onSpeedDnsCheckSuccess(long avarageLatency, long totalLatency);
    }
}
