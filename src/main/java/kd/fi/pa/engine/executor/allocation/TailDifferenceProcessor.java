package kd.fi.pa.engine.executor.allocation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * 尾差处理: splits a sender amount by its receivers' rates so that the rounded shares add up to the
 * amount exactly. The rounding difference goes to the last receiver of a sender's group; a
 * processor orders the receiver list beforehand so that the receiver its type names comes last.
 */
public abstract class TailDifferenceProcessor implements Serializable {

    private static final long serialVersionUID = 5302418236570129311L;

    /** Orders the receivers (maps holding their "rate") so that the one taking the difference comes last. */
    public abstract void sortReceiverList(List<Map<String, String>> receiverList);

    /**
     * The shares of amount by rates, each rounded half up to scale places, the last one taking
     * amount minus the sum of the others.
     */
    public BigDecimal[] split(BigDecimal amount, List<BigDecimal> rates, int scale) {
        BigDecimal[] shares = new BigDecimal[rates.size()];
        BigDecimal rest = amount;
        for (int i = 0; i < shares.length - 1; i++) {
            shares[i] = amount.multiply(rates.get(i)).setScale(scale, RoundingMode.HALF_UP);
            rest = rest.subtract(shares[i]);
        }
        if (shares.length > 0) {
            shares[shares.length - 1] = rest;
        }
        return shares;
    }
}
