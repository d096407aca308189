/* Plain stand-in for the outside SuperSDK (not its code): a listener it answers through. */
package com.supersdk.common.listen;

public interface LogoutListen {
    void defeat(String result);

    void logout_defeat(String result);

    void logout_success(String result);
}
