package com.selvirio.dermlitex;

import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import rx.Observable;

/**
 * The device's network, as the tests' host plays it: the library would open a socket to a public
 * host, which this machine can't reach. Tests switch it off to check the offline paths.
 */
@Implements(ReactiveNetwork.class)
public class ShadowReactiveNetwork {
    public static boolean online = true;

    @Implementation
    public static Observable<Boolean> observeInternetConnectivity() {
        return Observable.just(online);
    }
}
