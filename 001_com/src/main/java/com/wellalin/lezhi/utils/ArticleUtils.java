/*
 * Static helpers for article data: parse builds Article objects from a fastjson array through
 * ArticleImpl and reorders them so one with a thumbnail leads, and merge overlays one article's
 * values onto another in place.
 */
package com.wellalin.lezhi.utils;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.ArticleImpl;

import java.util.ArrayList;
import java.util.List;

public final class ArticleUtils {
    private ArticleUtils() { }
    
    /**
     * Returns an empty list, never null, for null or empty input; an element whose ArticleImpl
     * construction throws is logged and dropped, so the result can be shorter than the array.
     */
    public static List<Article> parse(JSONArray array) {
        List<Article> articles;
        if (array == null || array.isEmpty()) {
            articles = new ArrayList<Article>(0);
        } else {
            articles = new ArrayList<Article>(array.size());
            for (int i = 0; i < array.size(); i++) {
                try {
                    articles.add(new ArticleImpl(array.getJSONObject(i)));
                } catch (Exception e) {
                    Log.e("ArticleUtils", "Exception", e);
                }
            }
            // Move the first article that has a thumbnail to the front of the list.
            for (int i = 0; i < articles.size(); i++) {
                Article article = articles.get(i);
                // A thumbnail of the literal text "null" counts as missing; with thumbnails
                // [empty, "null", "a.jpg"], the third article moves to index 0 and the other two
                // keep their order.
                if (!TextUtils.isEmpty(article.getThumbnail()) && !article.getThumbnail().equals("null")) {
                    if (i != 0) {
                        articles.remove(i);
                        articles.add(0, article);
                    }
                    // Stops after the first match, so at most one article moves, and none if the
                    // first already has a thumbnail.
                    break;
                }
            }
        }
        return articles;
    }
    
    /**
     * Non-empty text fields and non-empty related lists replace the target's; read and like flags
     * are always copied, and negative counts become 0, so -3 becomes 0.
     */
    public static void merge(Article to, Article from) {
        if (!TextUtils.isEmpty(from.getTitle())) {
            to.setTitle(from.getTitle());
        }
        if (!TextUtils.isEmpty(from.getSummary())) {
            to.setSummary(from.getSummary());
        }
        if (!TextUtils.isEmpty(from.getUrl())) {
            to.setUrl(from.getUrl());
        }
        if (!TextUtils.isEmpty(from.getFrom())) {
            to.setFrom(from.getFrom());
        }
        if (!TextUtils.isEmpty(from.getFromIcon())) {
            to.setFromIcon(from.getFromIcon());
        }
        if (!TextUtils.isEmpty(from.getThumbnail())) {
            to.setThumbnail(from.getThumbnail());
        }
        to.setRead(from.isRead());
        to.setLike(from.isLike());
        to.setLikeCount(Math.max(from.getLikeCount(), 0));
        to.setCommentCount(Math.max(from.getCommentCount(), 0));
        if (from.getCategory() != to.getCategory()) {
            to.setCategory(from.getCategory());
        }
        if (from.getRelatedArticles() != null && !from.getRelatedArticles().isEmpty()) {
            to.setRelatedArticles(from.getRelatedArticles());
        }
    }
}
