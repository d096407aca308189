/* Plain stand-in for the outside SuperSDK (not its code): a listener it answers through. */
package com.supersdk.common.listen;

public interface LoginListen {
    void defeat(String result);

    void login_defeat(String result);

    void login_success(String result);
}
