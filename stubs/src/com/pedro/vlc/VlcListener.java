/*
 * Stand-in for vlc-example-streamplayer's com.pedro.vlc.VlcListener
 * (com.github.pedroSG94:vlc-example-streamplayer), which is not served: what VlcVideoLibrary
 * tells the app. Only the members the app implements.
 */
package com.pedro.vlc;

public interface VlcListener {

    /** The stream is open and playing. */
    void onComplete();

    /** The endpoint could not be opened or played. */
    void onError();
}
