package at.selteria.icm5.classes;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Verkettungswert eines Belegs: die ersten 8 Bytes des SHA-256 über die Signatur des Vorbelegs
 * (beim ersten Beleg über die Kassen-ID), Base64-kodiert.
 */
public class ChainVoucher {

    private static final int CHAIN_BYTES = 8;

    public static String calculateChainValue(String previous) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(previous.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(Arrays.copyOf(hash, CHAIN_BYTES), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
