/* Plain stand-in for the outside SuperSDK (not its code): a listener it answers through. */
package com.supersdk.common.listen;

public interface PayListen {
    void defeat(String result);

    void pay_defeat(String result);

    void pay_success(String result);
}
