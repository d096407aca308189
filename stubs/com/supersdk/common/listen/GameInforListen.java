/* Plain stand-in for the outside SuperSDK (not its code): a listener it answers through. */
package com.supersdk.common.listen;

public interface GameInforListen {
    void defeat(String result);

    void game_info_defeat(String result);

    void game_info_success(String result);
}
