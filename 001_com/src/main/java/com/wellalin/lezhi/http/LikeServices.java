/*
 * Sends like and dislike requests for articles through GetData as form pairs named "id"; the list
 * versions add one pair per id, so three ids send three "id" pairs. Every method makes up to
 * RETRY_NUM attempts, logging each NetworkException and retrying at once with no delay, and the
 * last failure is rethrown. UnAuthorizedException skips the retries and propagates immediately.
 * The result is the response string returned by GetData.
 */
package com.wellalin.lezhi.http;

import android.util.Log;

import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.exception.NetworkException;
import com.wellalin.lezhi.exception.UnAuthorizedException;
import com.wellalin.lezhi.utils.GetData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 发送likes与dislikes到服务器
 *
 */
public final class LikeServices {
    /**
     * Counts total attempts, not extra retries: count moves 0, 1, 2 on failures, and the third
     * failure, seen when count equals RETRY_NUM - 1, is thrown.
     */
    private static final int RETRY_NUM = 3;
    private static final String DISLIKE_URL = "articles/dislike";
    private static final String LIKE_URL = "articles/like";

    /**
     * Static helpers only, so no instances are made.
     */
    private LikeServices() {
    }

    /**
     * The only variant that also hands feedback and the pair list to
     * ArticleServices.insertFeedback before sending. id must be non-null, or toString throws.
     */
    public static String addLike(Long id, String feedback)
            throws UnAuthorizedException, NetworkException {
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("id", id.toString()));
        ArticleServices.insertFeedback(feedback, entity);
        GetData getData = new GetData();
        String strResult = "";

        int count = 0;
        while (count < LikeServices.RETRY_NUM) {
            try {
                strResult = getData.getData(LIKE_URL, entity);
                break;
            } catch (NetworkException e) {
                if (count < LikeServices.RETRY_NUM - 1) {
                    Log.e("Like", e.toString());
                    count += 1;
                } else {
                    throw e;
                }
            }
        }
        return strResult;
    }

    /**
     * Single-id dislike: the same retry loop, sent to DISLIKE_URL with no feedback.
     */
    public static String removeLike(Long id) throws UnAuthorizedException,
            NetworkException {
        List<NameValuePair> entity = new ArrayList<NameValuePair>(1);
        entity.add(new BasicNameValuePair("id", id.toString()));
        GetData getData = new GetData();
        String strResult = "";

        int count = 0;
        while (count < LikeServices.RETRY_NUM) {
            try {
                strResult = getData.getData(DISLIKE_URL, entity);
                break;
            } catch (NetworkException e) {
                if (count < LikeServices.RETRY_NUM - 1) {
                    Log.e("Dislike", e.toString());
                    count += 1;
                } else {
                    throw e;
                }
            }
        }
        return strResult;
    }

    /**
     * Returns "" without sending any request for a null or empty list; a null element makes
     * toString throw.
     */
    public static String addLike(List<Long> ids) throws UnAuthorizedException,
            NetworkException {
        if (ids == null || ids.size() == 0) {
            return "";
        }

        List<NameValuePair> entity = new ArrayList<NameValuePair>(ids.size());
        for (Long id : ids) {
            entity.add(new BasicNameValuePair("id", id.toString()));
        }
        GetData getData = new GetData();
        String strResult = "";

        int count = 0;
        while (count < LikeServices.RETRY_NUM) {
            try {
                strResult = getData.getData(LIKE_URL, entity);
                break;
            } catch (NetworkException e) {
                if (count < RETRY_NUM - 1) {
                    Log.e("Like", e.toString());
                    count += 1;
                } else {
                    throw e;
                }
            }
        }
        return strResult;
    }

    /**
     * Same as the list addLike, but sent to DISLIKE_URL.
     */
    public static String removeLike(List<Long> ids)
            throws UnAuthorizedException, NetworkException {
        if (ids == null || ids.size() == 0)
            return "";

        List<NameValuePair> entity = new ArrayList<NameValuePair>(ids.size());
        for (Long id : ids) {
            entity.add(new BasicNameValuePair("id", id.toString()));
        }
        GetData getData = new GetData();
        String strResult = "";

        int count = 0;
        while (count < LikeServices.RETRY_NUM) {
            try {
                strResult = getData.getData(DISLIKE_URL, entity);
                break;
            } catch (NetworkException e) {
                if (count < RETRY_NUM - 1) {
                    Log.e("Dislike", e.toString());
                    count += 1;
                } else {
                    throw e;
                }
            }
        }
        return strResult;
    }

}
