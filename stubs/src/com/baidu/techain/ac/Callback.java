// Stand-in for Baidu techain's Callback (com.baidu.techain.ac), written from the app's callers: told
// how a call made through TH.tinvoke ended.
package com.baidu.techain.ac;

public abstract class Callback {
    public Callback() {
    }

    public Object onEnd(Object... args) {
        return null;
    }

    public Object onError(Object... args) {
        return null;
    }
}
