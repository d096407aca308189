/* Plain stand-in for the outside SuperSDK (not its code): a listener it answers through. */
package com.supersdk.common.listen;

public interface LogoutGameListen {
    void cancel();

    void confirm();
}
