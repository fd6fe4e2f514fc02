/*
 * Turns text into a 64-character lowercase hex SHA-256 digest; the login test expects the saved
 * password in this form.
 */
package cc.welneza.ncku.nckucourse_mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptModule {
    /* Lowercase hex SHA-256 of the text's UTF-8 bytes */
    public static String sha256(String Text) {
        try {
            byte[] Hash = MessageDigest.getInstance("SHA-256").digest(Text.getBytes(StandardCharsets.UTF_8));
            StringBuilder Hex = new StringBuilder();
            // The %02x format keeps the leading zero and treats bytes as unsigned, so byte 10
            // gives "0a" and byte -1 gives "ff".
            for (byte b : Hash)
                Hex.append(String.format("%02x", b));
            return Hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
