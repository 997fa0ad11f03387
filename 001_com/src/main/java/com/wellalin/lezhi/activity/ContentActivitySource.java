/*
 * Lists four places a user's activity feed can be opened from, each tied to a fixed int code. The
 * code is the form the origin takes when passed around, and getSourceByCode turns it back into a
 * constant.
 */
package com.wellalin.lezhi.activity;

/**
 * 某人的新鲜事来源于何处
 */
public enum  ContentActivitySource {

    /**
     * 从消息页面而来
     */
    MESSAGE(0),

    /**
     * 我的推荐而来
     */
    MYRECOMMEND(1),

    /**
     * 推荐页面而来
     */
    RECOMMEND(2),

    /**
     * 热门话题而来
     */
    TOPIC(3);

    private final int source;


    private ContentActivitySource(int source){
        this.source = source;
    }


    public int getSourceCode(){
        return source;
    }

    /**
     * Maps codes 0 to 3 back to their constants. Any other code, such as 4 or -1, returns null.
     */
    public static ContentActivitySource getSourceByCode(int sourceCode){
        ContentActivitySource source = null;
        switch (sourceCode){
            case 0:
                source = MESSAGE;
                break;
            case 1:
                source = MYRECOMMEND;
                break;
            case 2:
                source = RECOMMEND;
                break;
            case 3:
                source = TOPIC;
                break;
        }

        return source;
    }
}
