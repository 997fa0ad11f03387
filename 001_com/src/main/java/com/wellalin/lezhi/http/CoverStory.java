/*
 * Fetches the cover-story list from a fixed HTTP endpoint with GetData, optionally passing
 * lastUpdate, and returns the raw response text. Up to RETRY_NUM attempts are made: IOExceptions
 * before the last are logged and retried, and the last one becomes a NetworkException.
 */
package com.wellalin.lezhi.http;

import android.text.TextUtils;
import android.util.Log;

import com.wellalin.lezhi.exception.NetworkException;
import com.wellalin.lezhi.exception.UnAuthorizedException;
import com.wellalin.lezhi.utils.GetData;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.NetUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class CoverStory {
    private static final int RETRY_NUM = 3;
    private static final String COVER_STORY = "http://api.service.example/cover/list";

    private CoverStory() {
    }
    
    public static String coverStory(String lastUpdate) throws UnAuthorizedException, NetworkException {
        GetData getData = new GetData();
        String strResult = "";
        
        for (int i = 0; i < RETRY_NUM; i++) {
            try {
                Map<String, Object> params = new HashMap<String, Object>();
                // An empty or null lastUpdate leaves the parameter out entirely; the map is
                // rebuilt on every attempt.
                if (!TextUtils.isEmpty(lastUpdate)) {
                    params.put("lastUpdate", lastUpdate);
                }
                // The third argument is NetUtils.isConnect's current answer, checked again on each
                // attempt.
                strResult = getData.getData(COVER_STORY, params, NetUtils.isConnect(LezhiApplication.getContext()));
                break;
            } catch (IOException ex) {
                // With RETRY_NUM 3, failures at i = 0 and 1 are logged and retried. A failure at i
                // = 2 throws a NetworkException carrying the IOException's cause rather than the
                // IOException itself, and is not logged.
                if (i >= RETRY_NUM - 1) {
                    throw new NetworkException(ex.getCause());
                }
                Log.e(CoverStory.class.getSimpleName(), ex.toString());
            }
        }

        return strResult;
    }
}
