/*
 * Encrypts one string with AES-CBC under a 32-byte random key that is kept in its own file beside
 * the data file, and decrypts it again on load. save() creates the key on first use, writes a
 * fresh random 16-byte IV followed by the ciphertext, and limits both files to the owner. load()
 * needs that key file and turns every failure into null.
 */
package leap.hermesphone;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC credential store. The random key lives in filesDir/hp_key.bin,
 * the IV followed by the ciphertext in filesDir/hp_auth.bin.
 */
final class SecretStore {

    private static final String TRANSFORM = "AES/CBC/PKCS5Padding";
    private static final String KEY_FILE = "hp_key.bin";
    private static final String DATA_FILE = "hp_auth.bin";

    private SecretStore() {}

    /** null on success, reason on failure */
    static String save(Context ctx, String pass) {
        // Failures return the message through String.valueOf, so a throwable with no message still
        // gives the non-null string "null".
        try {
            // Reuses a stored 32-byte key; a key file of any other length is replaced by a new
            // key, and data saved under the old one no longer loads.
            byte[] key = key(ctx, true);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance(TRANSFORM);
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] ct = c.doFinal(pass.getBytes("UTF-8"));
            File f = new File(ctx.getFilesDir(), DATA_FILE);
            FileOutputStream os = new FileOutputStream(f, false);
            try { os.write(iv); os.write(ct); os.flush(); } finally { os.close(); }
            hardPermission(f);
            return null;
        } catch (Throwable t) {
            return String.valueOf(t.getMessage());
        }
    }

    /** null: nothing saved yet; any read or decryption failure gives null as well */
    static String load(Context ctx) {
        File f = new File(ctx.getFilesDir(), DATA_FILE);
        if (!f.isFile()) return null;
        try {
            byte[] blob = new byte[(int) f.length()];
            FileInputStream is = new FileInputStream(f);
            try {
                int off = 0, n;
                while (off < blob.length && (n = is.read(blob, off, blob.length - off)) >= 0) off += n;
            } finally { is.close(); }
            // Anything shorter than the IV plus one ciphertext byte cannot be decrypted.
            if (blob.length < 17) return null;
            byte[] iv = new byte[16];
            System.arraycopy(blob, 0, iv, 0, 16);
            byte[] ct = new byte[blob.length - 16];
            System.arraycopy(blob, 16, ct, 0, ct.length);
            Cipher c = Cipher.getInstance(TRANSFORM);
            // key(ctx, false) throws when the key file is missing or not 32 bytes long; that, and
            // a padding error from a wrong key or damaged data, return null through the catch
            // below.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(ctx, false), "AES"), new IvParameterSpec(iv));
            return new String(c.doFinal(ct), "UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }

    static void forget(Context ctx) {
        // Only the data file is deleted; the key stays, and the next save reuses it.
        new File(ctx.getFilesDir(), DATA_FILE).delete();
    }

    private static void hardPermission(File f) {
        try {
            // looked up by reflection; where the methods are missing this is simply skipped
            Method m = f.getClass().getMethod("setReadable", boolean.class, boolean.class);
            // Each pair first clears the permission for everyone, so the second call grants it
            // back to the owner alone.
            m.invoke(f, false, false);
            m.invoke(f, true, true); // owner-only read
            m = f.getClass().getMethod("setWritable", boolean.class, boolean.class);
            m.invoke(f, false, false);
            m.invoke(f, true, true); // owner-only write
        } catch (Throwable t) {
            // best effort
        }
    }

    /**
     * With create false, a missing or wrong-length key file throws; with create true, either case
     * writes a new random 32-byte key over the old file.
     */
    private static byte[] key(Context ctx, boolean create) throws Exception {
        File f = new File(ctx.getFilesDir(), KEY_FILE);
        if (f.isFile()) {
            byte[] k = new byte[(int) f.length()];
            FileInputStream is = new FileInputStream(f);
            try {
                int off = 0, n;
                while (off < k.length && (n = is.read(k, off, k.length - off)) >= 0) off += n;
            } finally { is.close(); }
            if (k.length == 32) return k;
            if (!create) throw new IllegalStateException("corrupt key file");
            // create: regenerate the key
        }
        if (!create) throw new IllegalStateException("no key file");
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        FileOutputStream os = new FileOutputStream(f, false);
        try { os.write(k); os.flush(); } finally { os.close(); }
        hardPermission(f);
        return k;
    }
}
