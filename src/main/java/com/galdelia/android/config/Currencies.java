/*
 * Builds once, at class load, an unmodifiable set of every currency code that java.util.Currency
 * knows. A purchase's code is checked by exact, case-sensitive membership, so "usd" fails where
 * "USD" passes.
 */
package com.galdelia.android.config;

import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Set;

/**
 * The currency codes that a purchase may name.
 */
public final class Currencies {
    /** ISO 4217 codes. */
    public static final Set<String> codes;

    static {
        Set<String> all = new HashSet<String>();
        for (Currency currency : Currency.getAvailableCurrencies()) {
            all.add(currency.getCurrencyCode());
        }
        codes = Collections.unmodifiableSet(all);
    }

    private Currencies() {
    }
}
