/*
 * Shows a fixed promotional text rendered from HTML markup and turns two phrases in it into
 * tappable spans that open BrowserActivity with a "url" extra. clickify finds the first occurrence
 * of a phrase in the TextView's current text and attaches a ClickSpan that wraps a no-argument
 * listener. It also makes sure a LinkMovementMethod is installed so taps reach the span. The back
 * key switches the hosting Main activity to Navigation, and the return button calls clickLeftMenu
 * on it.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class CampaignActivity extends Activity {
    private TextView text;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.lezhi_action);
    	super.onCreate(savedInstanceState);
    	
    	String html = "\u4eb2\uff0c\u5373\u65e5\u8d77\u81f32012\u5e7412\u670831\u65e5\uff0c\u53ea\u8981\u60a8\u4f7f\u7528\u4e50\u77e5\u624b\u673a\u9605\u8bfb\u5668<font color='blue'>\u5206\u4eab</font>\u4efb\u610f\u4e00\u7bc7<font color='blue'>\u6587\u7ae0\u5230\u65b0\u6d6a\u5fae\u535a</font>\uff0c\u5e76@bShare\u4e50\u77e5\uff0c\u5c31\u53ef\u4ee5\u5f97\u5230\u4e50\u77e5\u8d60\u9001\u76841\u4e2a\u5fae\u79ef\u5206\u3002\u6240\u6709\u62ff\u5230\u5fae\u79ef\u5206\u7684\u4eb2\u8fd8\u53ef\u4ee5\u53c2\u52a0\u4e50\u77e5\u7684\u968f\u673a\u62bd\u5956\u6d3b\u52a8\uff0c\u6709\u673a\u4f1a<font color='blue'>\u83b7\u5f97\u8d85\u9177T\u2014shirt\u4e00\u4ef6</font>\uff0c\u6bcf\u6708\u62bd\u53d65\u540d\u3002\u6d3b\u52a8\u6b21\u6708\u521d\u8fdb\u884c\u7edf\u8ba1\uff0c\u4e2d\u5956\u8005\u5c06\u901a\u8fc7\u5fae\u535a\u79c1\u4fe1\u8054\u7cfb\u60a8\uff0c\u6240\u4ee5\u8bf7\u8bb0\u5f97\u5173\u6ce8bShare\u4e50\u77e5\u54e6\uff01"; 
    	text = (TextView)findViewById(R.id.lezhi_action_text);
    	// Html.fromHtml turns the font tags into colour spans. clickify must run after this,
    	// because it searches the text the view already holds.
    	text.setText(Html.fromHtml(html));
    	
	 // Each call adds one span. The second call works on the text left by the first, so both spans
	 // end up on the same text.
	 clickify(text, "@bShare乐知", new OnClickListener() {
             public void onClick() {
            	 Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
     	    	i.putExtra("url", "http://e.weibo.com/u/1000000000?ref=http%3A%2F%2Freader.example%2F");
     	    	startActivity(i);
             }
         });
	 
	 clickify(text, "微积分", new OnClickListener() {
         public void onClick() {
        	Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
 	    	i.putExtra("url", "http://points.example/shop");
 	    	startActivity(i);
         }
     });
	 
	 text.setLinksClickable(true); 
	 
	 // Here and in onKeyDown the parent is cast to Main, so the activity is expected to run hosted
	 // in Main.
	 View back = findViewById(R.id.ibtn_return_home);
     back.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
             ((Main)getParent()).clickLeftMenu();
         }
     });
    }
    
    public static void clickify(TextView view, final String clickableText, final OnClickListener listener) {
        CharSequence text = view.getText();
        String string = text.toString();
        ClickSpan span = new ClickSpan(listener);

        // Only the first occurrence is used. When the phrase is absent, start is -1 and the method
        // returns before the derived end is used.
        int start = string.indexOf(clickableText);
        int end = start + clickableText.length();
        if (start == -1) return;

        // Spannable text is changed in place. Other text is copied into a SpannableString, which
        // gets the span and is set back on the view.
        if (text instanceof Spannable) {
            ((Spannable)text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(s);
        }

        MovementMethod m = view.getMovementMethod();
        // Without a LinkMovementMethod, taps on the text never reach ClickableSpan.onClick.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }    

	private static class ClickSpan extends ClickableSpan {
        private OnClickListener mListener;
        public ClickSpan(OnClickListener listener) {
            mListener = listener;
        }
        public void onClick(View widget) {
        	// A null listener leaves the span visible but inert.
        	if (mListener != null)
        		mListener.onClick();
        }
    }
    
    /**
     * A private no-argument callback, so handlers don't receive the clicked widget that ClickSpan
     * gets.
     */
    private interface OnClickListener {
        void onClick();
    }
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        boolean result=false;  
		// Back is consumed here and switches Main to Navigation instead of finishing. All other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {		
        	((Main)getParent()).changeContent(Navigation.class);
        	result = true;
		}
		else
			result= super.onKeyDown(keyCode, event);
        return result;
    }
}
