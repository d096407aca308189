/* Plain stand-in for the outside GM store SDK (not its code): which store to open. */
package com.qipa.gmsupersdk.constant;

public enum FunctionType {
    GMStore,
    ResourcesStore,
    SuperDiscount
}
