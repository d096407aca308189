/*
 * Maps launcher error codes to the text a dialog shows and is filled once in the constructor; a
 * code with no entry gives null from get.
 */
package com.elvorix.common;

import java.util.HashMap;

/** The plain message of each error code that a launcher dialog shows. */
final class ErrorMessageMap extends HashMap<Integer, String> {
    ErrorMessageMap(JamLauncher launcher) {
        put(JamLauncher.ERROR_IO, "Game files could not be written. Please check the free storage space.");
        put(JamLauncher.ERROR_CONFIG, "The game settings could not be read. Please reinstall the game.");
        // Holds a %s and a %d placeholder, so it must go through String.format with a string and
        // an int before it is shown; the other messages have no placeholders.
        put(JamLauncher.ERROR_TIMEOUT, "The version server did not answer for %s (version %d). Please check the network.");
        put(JamLauncher.ERROR_VERSION_FETCH, "The version server's reply could not be read.");
        put(JamLauncher.ERROR_LOCAL_LOGIC, "The local file list is damaged and must be repaired.");
        put(JamLauncher.ERROR_PERMISSION, "The game could not be started.");
        put(JamLauncher.ERROR_NETWORK, "Downloading the update failed. Please check the network.");
        put(JamLauncher.ERROR_UNKNOWN_NODE, "An update file could not be saved and the game files must be repaired.");
        put(JamLauncher.ERROR_LOGIC_FILE, "A downloaded file is damaged.");
        put(JamLauncher.ERROR_CLEANUP, "Game files could not be deleted.");
        put(JamLauncher.ERROR_SERVER, "Storage permission is needed to start the game.");
        put(JamLauncher.ERROR_LAUNCH, "The server refused this game version.");
    }
}
