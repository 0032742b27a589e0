package com.bravelin.util;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

/**
 * Utility class for MD5 encryption
 */

public class MD5 {

    /**
     * The method encrypts the give message using MD5 and then the result is encoded using
     * Base64 mechanism
     * @param message
     * @return MD5 Encrypted message
     */
    
    public static String encrypt(String message) {

        if (message == null)
		  message = "";
        
        String digest = "";
        
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            ByteArrayOutputStream bos=new ByteArrayOutputStream(24);//space for final, encoded result
            Base64OutputStream b64os=new Base64OutputStream(bos, true);

            b64os.write(md.digest(message.getBytes())); //get the HASH from MD5 and write to the b64 encoder
            b64os.flush();
            digest ="{MD5}"+(new String(bos.toString("US-ASCII")));
            
        }
        catch(Exception e){
            digest  ="{MD5}AAAAAAAAAAAAAAAAAAAAAAA==";
        }

        return digest;
    }
    
    /**
     * Encrypts the message only if it is not already encrypted.
     * @param message
     * @return MD5 Encoded message
     */
    
public static String encryptIfUnencrypted(String message) {
    if (!MD5.isEncrypted(message))
        message = MD5.encrypt(message);
    return message;
}
    
    /**
     * Method to detect if the given message is MD5 Encrypted..
     * @param message
     * @return true is encrypted else false
     */
    
    public static boolean isEncrypted(String message) {
        boolean isEncrypted = false;
        if ( (message != null) && (message.length() == 29) &&
            (message.startsWith("{MD5}") ))
           isEncrypted = true;
        return isEncrypted;
     }
}
