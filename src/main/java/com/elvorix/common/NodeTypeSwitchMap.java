package com.elvorix.common;

/** Maps a node type (1 native library, 2 resource) to its switch case in JamLauncher. */
final class NodeTypeSwitchMap {
    static final int[] ordinalMap = {1, 2};
}
