/*
 * Loads a JSON object from an app asset whose bytes are AES-encrypted. loadFromAssets opens the
 * asset and passes the stream to parseEncryptedStream. That method reads every byte with
 * readAllBytes, decrypts them with decryptAes, parses the UTF-8 text and closes the stream whether
 * or not parsing succeeds. Any failure along the way, from a missing asset to bad padding or
 * malformed JSON, is caught in loadFromAssets, which then returns an empty JSONObject instead of
 * throwing.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

class AssetJsonLoader {

    private static String decryptAes(byte[] data, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher iCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES in CBC mode needs a 16-byte IV and a 16-, 24- or 32-byte key once UTF-8 encoded; any
        // other length makes init throw.
        IvParameterSpec ivParameterSpec = new IvParameterSpec("9a7acdc12b0df8f0".getBytes("UTF-8"));
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        iCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        // doFinal also strips the PKCS5 padding, so a wrong key or corrupted data usually surfaces
        // here as BadPaddingException.
        byte[] decryptedTextBytes = iCipher.doFinal(data);
        return new String(decryptedTextBytes, "UTF-8");
    }


    static JSONObject loadFromAssets(Context context, String file) {
        JSONObject jsonObject;
        try {
            InputStream in = context.getResources().getAssets().open(file);
            jsonObject = parseEncryptedStream(in);
        } catch (Throwable e) {
            e.printStackTrace();
            onLoadFailed(context, file);
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    private static void onLoadFailed(Context context, String file) {
    }

    private static JSONObject parseEncryptedStream(InputStream in) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        try {
            byte[] data = readAllBytes(in);
            String json = decryptAes(data, "REPLACE_WITH_KEY");
            return new JSONObject(json);

        } finally {
            if (in != null) {
                closeQuietly(in);
            }
        }
    }

    private static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // read returns -1 only at end of stream and may fill less than the 4096-byte buffer, so
        // only len bytes are copied each pass.
        while (-1 != (len = stream.read(buffer))) {
            bs.write(buffer, 0, len);
        }
        return bs.toByteArray();
    }

    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
