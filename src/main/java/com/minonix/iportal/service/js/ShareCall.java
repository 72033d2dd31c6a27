/*
 * Handles the "share" action from page script by parsing the JSON "content" parameter and
 * launching an ACTION_SEND intent that carries an image, a URL or plain text. For an image, a
 * base64 data URI is decoded into a Bitmap, stored through MediaStore, and the resulting content
 * URI is shared. Parsed values are kept in instance fields that are reset at the start of each
 * share, and the method returns null.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCall implements JsCall  {

    private String imagebase;
    private String imagebase_cut;
    private String url;
    private String text;
    private Context context;

    @Override
    public Result call(final WebView webView, final String action, final Map<String, String> params,
                       final Callback callback) {
        context = webView.getContext();
        if("share".equals(action)){
            Log.e("'test","sharecall");
            String content = params.get("content");
            try {
                JSONObject jsonObject = new JSONObject(content);
                // Clear the fields left by any earlier call, so a key missing from this content
                // cannot reuse a value from a previous share.
                imagebase = url = text = null;
                if(jsonObject.has("image")){
                    imagebase = jsonObject.getString("image");
                }
                if(jsonObject.has("url")){
                    url = jsonObject.getString("url");
                }
                if(jsonObject.has("text")){
                    text = jsonObject.getString("text");
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The image takes precedence over url, and url over text. For example,
                // {"url":"u","text":"t"} shares "u" as text/plain. If all three are empty, the
                // intent has no extra or type but is still started.
                if(imagebase != null && imagebase.length() > 0)
                {
                    // strip the data URI prefix before decoding
                    imagebase_cut = imagebase.split(",")[1] ;
                    ContextWrapper contextWrapper=new ContextWrapper(context);
                    Bitmap bitmap = ImageUtil.base64ToBitmap(imagebase_cut,"","");
                    // insertImage writes the bitmap into the shared image store and returns its
                    // content URI as a string, which the receiving app reads through EXTRA_STREAM.
                    Uri uri=Uri.parse(MediaStore.Images.Media.insertImage(contextWrapper.getContentResolver(), bitmap,null,null));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("image/*");
                }else if(url != null && url.length() > 0){
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                    shareIntent.setType("text/plain");
                }else if(text != null && text.length() > 0){
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    shareIntent.setType("text/plain");
                }
                // Only JSONException is caught and logged, and in that case no share chooser is
                // started.
                context.startActivity(shareIntent);
            } catch (JSONException e) {
                SeuLogUtil.error(e);
            }
        }
        return null;
    }

}
