/* Plain stand-in for the outside GM store SDK (not its code): told when the player presses top-up in a store. */
package com.qipa.gmsupersdk.base;

public interface IGmTopupListen {
    void onTopupClick();
}
