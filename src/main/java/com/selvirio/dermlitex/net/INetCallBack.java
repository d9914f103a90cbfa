/*
 * Abstract callback that receives a response object together with the URL that produced it.
 */
package com.selvirio.dermlitex.net;

public abstract class INetCallBack {
    public abstract void onComplete(Object respond, String Url);
}
