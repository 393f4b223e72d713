// Stand-in for Baidu techain's TH (com.baidu.techain.ac), written from the app's callers: the entry
// point of Baidu's push service. There is no push service here, so a call does nothing and its
// callback is never told anything.
package com.baidu.techain.ac;

public class TH {
    private TH() {
    }

    public static void tinvoke(int pluginId, String methodName, Callback callback, Class<?>[] paramTypes, Object... params) {
    }
}
