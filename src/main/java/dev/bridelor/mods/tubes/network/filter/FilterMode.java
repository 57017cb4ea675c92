/*
 * Whitelist or blacklist filter mode; only an empty blacklist passes everything.
 */
package dev.bridelor.mods.tubes.network.filter;

public enum FilterMode {
    WHITELIST,
    BLACKLIST;

    public boolean allowsWhenEmpty() {
        return this == BLACKLIST;
    }
}
