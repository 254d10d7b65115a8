/*
 * Lazily builds one shared OkHttpClient by double-checked locking, which the volatile field makes
 * visible across threads; each BaseRequest derives its own builder from it.
 */
package cn.eldatra.lianzitong.request.core;

import okhttp3.OkHttpClient;

class RequestProvider {
    private static volatile OkHttpClient instance;

    static OkHttpClient get() {
        if (instance == null) {
            synchronized (RequestProvider.class) {
                if (instance == null) {
                    instance = new OkHttpClient();
                }
            }
        }
        return instance;
    }
}
