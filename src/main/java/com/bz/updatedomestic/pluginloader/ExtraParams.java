/*
 * Holds one public, non-final static game identifier that any class can read or reassign.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    /**
     * Because it is static, an assigned value is seen by every reader in the process.
     */
    public static String gameId = "YOUR_GAME_ID";
}
