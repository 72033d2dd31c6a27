/*
 * RSA-encrypts a string from the page with a public key the page supplies, and returns the
 * ciphertext as Base64. Only the action "RSA" does anything. Results come through the callback,
 * and call returns null.
 */
package com.minonix.iportal.service.js;

import android.util.Base64;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.util.SeuLogUtil;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

public class EncryptorCall implements JsCall {

    public static final String KEY_ALGORTHM = "RSA";

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        String pubKey = params.get("pubKey");
        String data = params.get("data");

        Result rs;

        if (KEY_ALGORTHM.equals(action)) {
            JSONObject json = new JSONObject();
            try {
                // data.getBytes() uses the platform default charset, and NO_WRAP keeps the Base64
                // on one line. With PKCS#1 padding the data can be at most the key size in bytes
                // minus 11, e.g. 245 bytes for a 2048-bit key. Longer data throws and is reported
                // as an ERROR.
                String code = Base64.encodeToString(encryptByPublicKey(data.getBytes(), pubKey), Base64.NO_WRAP);
                json.put("code", code);
                rs = new Result(Result.SUCCESS, "", json);
                callback.sendResult(rs);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
                String msg = e.toString();

                // On failure the message is the exception's toString, and the data is an empty
                // JSON object.
                rs = new Result(Result.ERROR, msg, json);
                callback.sendResult(rs);
            }
        }
        return null;
    }

    /**
     * 公钥加密
     */
    private byte[] encryptByPublicKey(byte[] data, String key) throws Exception {
        // The key is the Base64 of an X.509 SubjectPublicKeyInfo encoding, the form
        // X509EncodedKeySpec expects.
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);

        // 得到公钥
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORTHM);
        Key publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
        // 加密数据
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        return cipher.doFinal(data);
    }

}
