/*
 * An immutable pair of an amount and a currency, both set once in the constructor. The currency
 * text is kept as given, unchecked, and the amount is a double, so a value like 0.1 is not exact.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Revenue of a purchase made outside the supported stores, reported with
 * MRGSPurchaseEvent.custom(...).
 */
public final class MRGSRevenue {
    private final double amount;
    @NonNull
    private final String currency;

    public MRGSRevenue(double amount, @NonNull String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public double getAmount() {
        return amount;
    }

    @NonNull
    public String getCurrency() {
        return currency;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSRevenue{amount=" + amount + ", currency=" + currency + "}";
    }
}
