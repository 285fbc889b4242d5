/*
 * The one method always throws GeneralSecurityException, whatever key and data are passed, so
 * every caller takes its failure path.
 */
package co.mellevel.lib.fb.util;

import java.security.GeneralSecurityException;

/**
 * Decoding of the hidden mail password of meta-data "ac_fb_email". No decoder ships here: every
 * decrypt fails, and the caller goes on with an empty password.
 */
public class EncryptUtil {

    public static String decrypt(String key, String data) throws GeneralSecurityException {
        throw new GeneralSecurityException("no decoder for the hidden value");
    }
}
