/*
 * Handles the Play Store install-referrer broadcast at most once per process and does the work on
 * a background thread. The thread URL-decodes the referrer and picks out `utm_source`, `pid`,
 * `af_sub1` and `af_sub2`. It stores a channel id, a campaign source and a combined second channel
 * string in `ThemePreferences`, and reports a channel change. `KinfocUploader.upload` runs at the
 * end whether or not parsing succeeded. The static `referrerHandled` flag is the only state shared
 * between broadcasts.
 */
package com.cmcm.locker.theme.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.locker.kinfoc.KinfocUploader;
import com.cmcm.locker.themereport.ThemeChannelReport;
import com.beldezo.prefs.ThemePreferences;

import java.net.URLDecoder;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    /**
     * Static, so it lives as long as the process; a new process starts it at `false` again.
     */
    private static boolean referrerHandled = false;

    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String referrer = intent.getStringExtra("referrer");
            Log.e("GP_TRACK", "CampaignTrackingReceiver:  " + referrer);

            // 只处理一次
            if (!referrerHandled) {
                // The flag is set before the action and argument checks. The first broadcast of
                // any action therefore uses up the single chance for this process, even when it is
                // rejected below.
                referrerHandled = true;

                if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())
                   && referrer != null && context != null) {
                    new InstallReferrerThread(context, referrer).start();
                } else {
                    Log.i("GP_TRACK", "param error");
                }
            }

        }

    }

    private class InstallReferrerThread extends Thread {
        private Context context = null;
        private String referrer = null;

        public InstallReferrerThread(Context context, String referrer) {
            this.context = context;
            this.referrer = referrer;
        }

        @Override
        public void run() {
            try {
                // A malformed escape or an unsupported charset throws here; the outer catch
                // swallows it and control still reaches the upload at the end of `run`.
                String campaignDecode = URLDecoder.decode(referrer, "GBK");
                String text = "is empty";
                if (!TextUtils.isEmpty(campaignDecode)) {
                    text = campaignDecode;
                }
                Log.i("channel", "campaignDecode " + text);

                if (!TextUtils.isEmpty(campaignDecode)) {
                    ThemePreferences sp = ThemePreferences.getInstance(context);

                    // Example: `"utm_source=123&utm_medium=x"` splits into `["",
                    // "123&utm_medium=x"]`, and the split on `&` below gives `"123"`. When
                    // `utm_source=` ends the string, the trailing empty piece is dropped, so the
                    // length check fails and the block is skipped.
                    String[] utm_source_arrays = campaignDecode.split("utm_source=");
                    String utm_source = "";
                    if (utm_source_arrays.length > 1) {// 包含utm-source

                        String[] utm_arrays = utm_source_arrays[1].split("&");
                        if (utm_arrays.length > 0) {
                            utm_source = utm_arrays[0];
                            int oldChannelId = sp.getAppChannelId();
                            // The stored channel is replaced only while it is 0 or 20001. If
                            // `utm_source` is not numeric, the old id is kept but is still written
                            // back and reported. For example, source `"abc"` with stored 0 saves
                            // and reports 0.
                            if ((oldChannelId == 0) || (20001 == oldChannelId)) {
                                int channelId = oldChannelId;
                                try {
                                    channelId = Integer.parseInt(utm_source);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                sp.setAppChannelId(channelId);
                                ThemeChannelReport.reportChannelChange(context, channelId);
                            }
                            // This is saved even when the channel id was left alone; a non-empty
                            // `pid` found below overwrites it.
                            sp.setCampaignTrackingSource(utm_source);
                        }
                    }

                    String pid = extractParam(campaignDecode, "pid=");
                    if(pid != null && pid.length() > 0){
                    	sp.setCampaignTrackingSource(pid);
                    }
                    
                    String af_sub1 = extractParam(campaignDecode, "af_sub1=");
                    String af_sub2 = extractParam(campaignDecode, "af_sub2=");
                    sp.setAppChannelId2(pid + "#" + af_sub1 + "#" + af_sub2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            KinfocUploader.upload(context);
        }

        /**
         * Returns the text between the first `targetStr` and the next `&`, or the end of the
         * string. Example: `"pid=abc&af_sub1=x"` with `"pid="` gives start 4 and end 7, so the
         * result is `"abc"`. The result is null when the key is absent or its value is empty.
         */
        private String extractParam(String str, String targetStr) {
        	String strTargetStr = null;
        	if(TextUtils.isEmpty(str) || TextUtils.isEmpty(targetStr))
        		return strTargetStr;
        	
        	int index = str.indexOf(targetStr);
        	if(index >= 0){
        		int startIndex = index + targetStr.length();
        		int endIndex = str.indexOf("&", startIndex);
        		if(endIndex < 0){
        			endIndex = str.length();
        		}
        		if(endIndex > startIndex){
        			strTargetStr = str.substring(startIndex, endIndex);
        		}
        	}
        	return strTargetStr;
        }
    }

}
