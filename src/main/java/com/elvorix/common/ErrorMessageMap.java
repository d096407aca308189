package com.elvorix.common;

import java.util.HashMap;

/** The plain message of each error code that a launcher dialog shows (codes as in JamLauncher). */
final class ErrorMessageMap extends HashMap<Integer, String> {
    ErrorMessageMap(JamLauncher launcher) {
        put(-1, "Game files could not be written. Please check the free storage space.");
        put(-2, "The game settings could not be read. Please reinstall the game.");
        put(-3, "The version server did not answer for %s (version %d). Please check the network.");
        put(-4, "The version server's reply could not be read.");
        put(-7, "The local file list is damaged and must be repaired.");
        put(-10, "The game could not be started.");
        put(-11, "Downloading the update failed. Please check the network.");
        put(-12, "An update file could not be saved and the game files must be repaired.");
        put(-13, "A downloaded file is damaged.");
        put(-16, "Game files could not be deleted.");
        put(-18, "Storage permission is needed to start the game.");
        put(-21, "The server refused this game version.");
    }
}
