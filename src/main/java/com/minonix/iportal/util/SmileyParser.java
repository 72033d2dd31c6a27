/*
 * Turns message text into a Spannable in which each smiley text from R.array.smiles is shown as
 * its bitmap. A TextURLSpan over the whole text is added when a URL click listener is set. When
 * needAt is true, each "<at ... />" mention tag is covered with a blank image. Both constructors
 * load every smiley bitmap and compile one alternation regex up front, and replace reuses them for
 * each call.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.minonix.iportal.R;
import com.minonix.iportal.view.TextURLSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser implements OnUrlClickListener{


	private  Pattern mPattern;
	private Context mContext;
    public String[] mSmileyTexts;

    private HashMap<String, Bitmap> mSmileyToRes;
    
    private OnUrlClickListener mListener;
    
    public SmileyParser(Context context) {
        mContext = context;
        mSmileyTexts = mContext.getResources().getStringArray(R.array.smiles);
        
        mSmileyToRes = buildSmileyToRes(); 
        mPattern = buildPattern();
        
    }
    
    
    public SmileyParser(Context context,OnUrlClickListener listener) {
        mContext = context;
        mSmileyTexts = mContext.getResources().getStringArray(R.array.smiles);
        
        mSmileyToRes = buildSmileyToRes(); 
        mPattern = buildPattern();
        
        mListener = listener;
        
    }
    
    
    public void setOnUrlClickListener(OnUrlClickListener listener){
    	mListener = listener;
    }
    
    

    private HashMap<String, Bitmap> buildSmileyToRes() {
        HashMap<String, Bitmap> smileyToRes ;
		try {
			smileyToRes = new HashMap<String, Bitmap>(mSmileyTexts.length);
			   for(int i = 0 ;i < mSmileyTexts.length ; i++){
			    	
			    	// Bitmaps are paired by position: the entry at index 2 uses drawable
			    	// "smiley_2", looked up in package SeuUtil.SUDY_TAG. The array order must
			    	// therefore match the drawable numbering.
			    	int sid = mContext.getResources().getIdentifier("smiley_" + i, "drawable", SeuUtil.SUDY_TAG);
			    	Bitmap bt = BitmapFactory.decodeResource(mContext.getResources(), sid);
			    	smileyToRes.put( mSmileyTexts[i],bt);
			    }
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			// After any failure the map is empty, so matched smileys get a null bitmap.
			smileyToRes = new HashMap<String, Bitmap>();
		}
		return smileyToRes;
    }

    private  Pattern buildPattern() {
        StringBuilder patternString = new StringBuilder();
        patternString.append('(');
        
        for (String s : mSmileyTexts) {
            // Quoting makes regex characters in smiley texts match literally. Alternatives are
            // tried in array order, so an earlier text that is a prefix of a later one wins.
            // Example: ":)" and ":-(" give (\Q:)\E|\Q:-(\E).
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        
        //replace the last '|' with a ')'
        patternString.replace(patternString.length() - 1, patternString.length(), ")");
        
        return Pattern.compile(patternString.toString());
    }

    
    public CharSequence replace(CharSequence text,boolean needAt) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        
        Matcher matcher = mPattern.matcher(text);

        while (matcher.find()) {
            
            // The exact matched text is the map key, so the regex and the map share the same
            // source strings.
            Bitmap bitmap = mSmileyToRes.get(matcher.group());
           
            
            builder.setSpan(new ImageSpan(mContext,bitmap),
                    matcher.start(), 
                    matcher.end(), 
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        if(mListener !=null){
        	TextURLSpan tus = new TextURLSpan(text,mContext,mListener);
        	
        	// The URL span covers the whole original text, from 0 to its length, rather than only
        	// individual links.
        	builder.setSpan(tus, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        if(needAt){
        	
        	
        	// The lazy pattern matches from "<at" to the first "/>" after uid, uxid and name
        	// appear in that order. Each match is hidden behind an icon_blank image.
        	Pattern at = Pattern.compile("<at.*?uid.*?uxid.*?name.*?/>");
        	Matcher atM = at.matcher(text);
        	while(atM.find()){
        		 builder.setSpan(new ImageSpan(mContext,BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_blank)),
        				 atM.start(), 
        				 atM.end(),
        				 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	}
        	
        }
        
        return builder;
    }
    
    
	@Override
	public void onClickUrl() {
		
	}
}
