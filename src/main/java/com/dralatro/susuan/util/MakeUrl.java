package com.dralatro.susuan.util;

import android.util.Log;

import java.util.Map;

public class MakeUrl {
	/**
	 * Values are appended unencoded, so callers encode text first. An empty map adds no query
	 * string.
	 */
	public static String makeURL(String[] paths,Map<String,Object> paras){
		String url = "http://" + VolleyUtil.IP + "/" + VolleyUtil.ProgNAME;
		for(String str:paths){
			url = url + "/" + str;
		}
		String para = "";
		int i=0;
		// The first entry gets "?" and later ones get "&", in map iteration order.
		for(Map.Entry<String, Object> entry:paras.entrySet()){
			if(i==0){
				para = para + "?" + entry.getKey() + "=" + entry.getValue();
			}else{
				para = para + "&" + entry.getKey() + "=" + entry.getValue();
			}
			i++;
		}
        url = url + para;
        // keep the access token out of the log
        Log.d("tt", url.replaceAll("access_token=[^&]*", "access_token=***"));
		return url;
	}
}
