/*
 * Sends app events as fire-and-forget HTTP requests whose query string carries package, launch id,
 * version, device id, event code, encoded params and a timestamp. Nothing is sent until setUrl
 * stores a value starting with http. launchId is set on the first sent event and kept for the life
 * of the process, so every event of one run shares it.
 */
package com.elvorix.report;

import android.net.Uri;

import com.elvorix.AppContext;
import com.elvorix.util.Log2;

public class EventReporter {
    private static long lastReportTime = 0;
	public static void report(Integer evt, String extraString) {
		
        if(url == null || url.isEmpty() || !url.startsWith("http")){
            return;
        }

		if(launchId == null){
			launchId = System.currentTimeMillis()+"";
		}
		
		if(extraString == null){
			extraString = "";
		}
		
		StringBuilder buff = new StringBuilder();
		buff.append(url);
		buff.append("?app="+AppContext.getPackageName());
		buff.append("&launchId="+launchId);
		buff.append("&v="+AppContext.getVersionCode());
		buff.append("&deviceId="+AppContext.getDeviceId());
		buff.append("&event="+evt);
		// Only params is URL-encoded; the other values are appended as they are.
		buff.append("&params="+Uri.encode(extraString));
		buff.append("&time="+System.currentTimeMillis());
		String myUrl = buff.toString();
		Log2.debug(">> Report event: " + myUrl);

		// Each event gets its own thread, so the method returns before the request is made.
		Thread t = new Thread(new UrlReporter(myUrl));
        t.start();
	}

    private static void reportWithInterval(Integer evt, String extraString, Integer interval) {

        if(url == null || url.isEmpty() || !url.startsWith("http")){
            return;
        }

        if(launchId == null){
            launchId = System.currentTimeMillis()+"";
        }

        if(extraString == null){
            extraString = "";
        }

        StringBuilder buff = new StringBuilder();
        buff.append(url);
        buff.append("?app="+AppContext.getPackageName());
        buff.append("&launchId="+launchId);
        buff.append("&v="+AppContext.getVersionCode());
        buff.append("&deviceId="+AppContext.getDeviceId());
        buff.append("&event="+evt);
        buff.append("&params="+Uri.encode(extraString));
        buff.append("&time="+System.currentTimeMillis());
        buff.append("&interval="+interval);
        String myUrl = buff.toString();

        Thread t = new Thread(new LinearUrlReporter(myUrl));
        t.start();
    }
	
	public static String getUrl() {
		return url;
	}
	
	public static void setUrl(String reportUrl) {
		Log2.debug("set event report url : " + reportUrl);
		url = reportUrl;
	}
	
	private static String url = "";
	private static String launchId;

    /**
     * Reports the event together with the time elapsed since the previous linear report.
     */
    public static void reportLinear(Integer evt, String extraString) {
        // The first linear call has no earlier time and goes out without an interval.
        // lastReportTime is updated even when no URL is set and the report is dropped. The
        // millisecond gap is cast to int, which wraps past about 24.8 days.
        if(lastReportTime == 0){
            report(evt, extraString);
        }else{
            long interval = System.currentTimeMillis() - lastReportTime;
            reportWithInterval(evt, extraString, (int)interval);
        }
        lastReportTime = System.currentTimeMillis();
    }
}
