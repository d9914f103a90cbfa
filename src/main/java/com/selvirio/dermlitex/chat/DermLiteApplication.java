package com.selvirio.dermlitex.chat;

import android.app.Application;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selvirio.dermlitex.Utils.AppPreferenceManager;
import com.selvirio.dermlitex.Utils.Foreground;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.Utils.RetrofitUtils;
import com.selvirio.dermlitex.managers.AppManager;

import java.net.URISyntaxException;

/**
 * The application class. It does the start-up every screen relies on and holds the one chat
 * socket, which HomeActivity and ChatActivity connect.
 */
public class DermLiteApplication extends Application {

    private Socket mSocket;

    @Override
    public void onCreate() {
        super.onCreate();

        AppPreferenceManager.initializePreferenceManager(this);
        RetrofitUtils.setTimeoutsForNetworkCalls();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        Foreground.get(this);
        AppManager.getInstance().setContext(this);
        RequestUtils.skinTypeRequest();

        // Created here but not connected. Websocket only, so the socket never shares pooled HTTP
        // connections with the REST calls to the same address.
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        try {
            mSocket = IO.socket(RetrofitUtils.backendAddress(), options);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public Socket getSocket() {
        return mSocket;
    }
}
