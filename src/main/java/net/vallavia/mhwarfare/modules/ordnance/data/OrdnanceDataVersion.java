/*
 * Holds the schema number that OrdnanceStackData writes into and checks against stack data.
 */
package net.vallavia.mhwarfare.modules.ordnance.data;

public final class OrdnanceDataVersion {
    public static final int CURRENT = 1;

    private OrdnanceDataVersion() {
    }
}
