/*
 * Creates Base64 AES keys, keeps one decoded key in a static field that every cipher it builds
 * uses, and encrypts or decrypts byte arrays, files and streams with AES/ECB/PKCS5Padding. It also
 * re-encrypts an edition's files on disk: page files are first read through
 * SimpleDecryptionInputStream to undo the bit inversion, image widgets are read as they are, each
 * is rewritten through the AES output stream, and a PageFileReEncryptedEvent is posted per page.
 * setEncryptionKey must run before any cipher method, since getCipher builds its key from
 * mEncryptionKey.
 */
package com.zaltafen.pmx_client.utils.io;

import android.util.Base64;
import android.util.Log;

import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.PageFileReEncryptedEvent;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {
    private static final String LOG_TAG = "EncryptionHelper";

    //
    // Fields:
    //
    private static byte[] mEncryptionKey;

    /**
     * Edition ids whose re-encryption is in progress, so a repeated request for the same id is
     * skipped while the first one runs.
     */
    private static List<Long> mReEncryptingEditionIds = new ArrayList<>();

    //
    // Methods:
    //
    public static String generateEncryptionKey(){
        String encryptionKey;
        try {
            encryptionKey = generateSecretKey();
        }catch(Exception e){
            // Any failure of the PBKDF2 route falls back to 32 plain random bytes, so both
            // branches give a 32-byte key.
            encryptionKey = generateSimpleKey();
        }
        return encryptionKey;
    }

    private static String generateSecretKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecureRandom random = new SecureRandom();

        byte salt[] = new byte[32];
        random.nextBytes(salt);

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // The password is a random UUID plus the current time, salted with 32 random bytes, run
        // for 1000 iterations with 256-bit output, which is 32 raw bytes.
        KeySpec keySpec = new PBEKeySpec(getRandomString().toCharArray(), salt, 1000, 256);
        SecretKey secretKey = keyFactory.generateSecret(keySpec);
        byte[] raw = secretKey.getEncoded();

        // Wrapping the raw bytes in an AES SecretKeySpec and encoding it again yields those same
        // 32 bytes.
        SecretKey sKey = new SecretKeySpec(raw, "AES");
        byte[] key = sKey.getEncoded();
        // Base64.DEFAULT turns the 32 bytes into 44 characters plus a trailing newline;
        // setEncryptionKey decodes with the same flag.
        return Base64.encodeToString(key, Base64.DEFAULT);
    }

    private static String getRandomString() {
        return UUID.randomUUID().toString() + System.currentTimeMillis();
    }

    private static String generateSimpleKey() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static void setEncryptionKey(String keyBase64){
        mEncryptionKey = Base64.decode(keyBase64, Base64.DEFAULT);
    }

    @Deprecated
    public static byte[] encryptBytesSimple(byte[] bytes){
        for (int i = 0; i < bytes.length; i++) {
            // XOR with all bits set inverts every bit and overwrites the caller's array in place;
            // applying it twice restores the input, which SimpleDecryptionInputStream does while
            // reading.
            bytes[i] = (byte) (bytes[i] ^ 0xFFFFFFFF);
        }
        return bytes;
    }

    public static byte[] encryptFile(String path) throws Exception {
        return encryptBytes(FileHelper.getBytesOfFile(path));
    }

    public static byte[] encryptBytes(byte[] bytes) throws Exception {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
        return cipher.doFinal(bytes);
    }

    private static Cipher getCipher(int mode) throws Exception {
        // A new Cipher is made per call, so callers never share cipher state; mEncryptionKey must
        // hold 16, 24 or 32 bytes for AES.
        Key aesKey = new SecretKeySpec(mEncryptionKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, aesKey);
        return cipher;
    }

    public static byte[] decryptFile(String path) throws Exception {
        return decryptBytes(FileHelper.getBytesOfFile(path));
    }

    public static byte[] decryptBytes(byte[] bytes) throws Exception {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
        return cipher.doFinal(bytes);
    }

    public static CipherOutputStream getCipherOutputStream(OutputStream outputStream) throws Exception {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
        CipherOutputStream cipherOs = new CipherOutputStream(outputStream, cipher);
        return cipherOs;
    }

    public static CipherInputStream getCipherInputStream(InputStream inputStream) throws Exception {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
        CipherInputStream cipherIs = new CipherInputStream(inputStream, cipher);
        return cipherIs;
    }

    //
    // ::Re-Encryption::
    //

    public static void tryReEncryptEditionIfNeeded(long editionId) {
        try{
            reEncryptEditionIfNeeded(editionId);
        }catch(Exception e){
            Log.e(LOG_TAG, " :: tryReEncryptEditionIfNeeded :: ", e);
        }
    }

    private static void reEncryptEditionIfNeeded(long editionId) {
        if(!mReEncryptingEditionIds.contains(editionId)){
            mReEncryptingEditionIds.add(editionId);

            reEncryptPagesIfNeeded(editionId);

            reEncryptImageWidgetsIfNeeded(editionId);

            // contains and remove take Object here, so editionId boxes to Long and remove deletes
            // that value, not an element by index.
            mReEncryptingEditionIds.remove(editionId);
        }
    }

    /**
     * Re-Encrypts all pages of the given <code>editionId</code>, if its pages folder exists.
     *
     * @param editionId the id of the edition to re-encrypt.
     */
    private static void reEncryptPagesIfNeeded(long editionId){
        String path = FileHelper.getPagesFolderPath(editionId);
        if(new File(path).exists()){
            reEncryptPages(path);
        }
    }

    private static void reEncryptPages(String fullPath) {
        File folder = new File(fullPath);

        for (File file : folder.listFiles()) {
            if (file.isFile()){
                // true means the page file is read through the bit-inverting stream before AES
                // encryption.
                tryReEncryptFile(file, true);

                tryInvokePageReEncrypted(file.getName());
            }
        }
    }

    private static void tryReEncryptFile(File file, boolean includeDecryption) {
        // The buffer is as large as the whole file, so one read usually copies it; the loop covers
        // shorter reads, and an empty file gives size 0 and ends it at once.
        byte[] buffer = new byte[(int) file.length()];
        String filePath = file.getAbsolutePath();

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            if(includeDecryption)
                inputStream = new SimpleDecryptionInputStream(new FileInputStream(file));
            else
                inputStream = new FileInputStream(file);

            // Output goes to a sibling file with the suffix _crpt, renamed over the original
            // below, so the source is not overwritten while it is still being read.
            outputStream = getCipherOutputStream(new FileOutputStream(filePath + "_crpt"));

            int size;
            while ((size = inputStream.read(buffer, 0, buffer.length)) > 0)
            {
                outputStream.write(buffer, 0, size);
            }

            File encrypted = new File(filePath + "_crpt");
            encrypted.renameTo(new File(filePath));
        }catch (Exception e){
            Log.e(LOG_TAG, " :: tryReEncryptFile :: ", e);
        }finally{
            IOUtils.closeInputStream(inputStream);
            // Closing the CipherOutputStream is what runs doFinal and writes the last padded block
            // to the file.
            IOUtils.closeOutputStream(outputStream);
        }
    }

    private static void tryInvokePageReEncrypted(String fileName) {
        // Any name not ending in .jpg is treated as .pdf.
        String ext = fileName.endsWith(".jpg") ? ".jpg" : ".pdf";

        tryInvokePageReEncrypted(fileName, ext);
    }

    private static void tryInvokePageReEncrypted(String fileName, String ext) {
        try{
            invokePageReEncrypted(fileName, ext);
        }catch (Exception e){
            Log.e(LOG_TAG, " :: tryInvokePageReEncrypted :: ", e);
        }
    }

    private static void invokePageReEncrypted(String fileName, String ext) {
        // E.g. "37.pdf" becomes "37" and pageId 37; a name that leaves no plain number throws
        // NumberFormatException, which the caller logs.
        String pageIdStr = fileName.replace(ext, "");
        long pageId = Long.parseLong(pageIdStr);
        EventBusProvider.getInstance().post(new PageFileReEncryptedEvent(pageId));
    }

    private static void reEncryptImageWidgetsIfNeeded(long editionId) {
        String path = FileHelper.getWidgetsFolderPath(editionId);
        if(new File(path).exists()){
            reEncryptImageWidgets(path);
        }
    }

    private static void reEncryptImageWidgets(String fullPath) {
        File folder = new File(fullPath);

        for (File file : folder.listFiles()) {
            // Only .jpg widget files are re-encrypted, and they are read as they are, without bit
            // inversion.
            if (file.isFile() && file.getPath().endsWith(".jpg")){
                tryReEncryptFile(file, false);
            }
        }
    }
}
