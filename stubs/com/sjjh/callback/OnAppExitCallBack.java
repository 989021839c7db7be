/* Stand-in for the JuHe login/pay SDK's exit callback (the SDK is not part of this repository). */
package com.sjjh.callback;

public interface OnAppExitCallBack {
    /** The player confirmed leaving; the game ends itself. */
    void GameExit();

    /** The channel's own exit screen took over. */
    void ChannelSDKExit();
}
