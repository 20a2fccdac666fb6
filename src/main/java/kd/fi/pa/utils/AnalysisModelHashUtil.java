package kd.fi.pa.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * The dimension hash of an analysis model row: rows with the same values in the hashed
 * dimensions have the same hash.
 */
public class AnalysisModelHashUtil {

    private AnalysisModelHashUtil() {
    }

    /**
     * MD5 (hex) of "number=value;" for each listed dimension in list order; a dimension the row
     * meta lacks is left out, and values compare by their text, so 1L and "1" hash alike.
     */
    public static String calculateDimHash(RowMeta rowMeta, RowX rowX, List<String> dimensionNumbers) {
        StringBuilder text = new StringBuilder();
        for (String number : dimensionNumbers) {
            int index = rowMeta.getFieldIndex(number, false);
            if (index >= 0) {
                text.append(number).append('=').append(rowX.get(index)).append(';');
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
