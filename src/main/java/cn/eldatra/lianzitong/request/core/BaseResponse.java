/*
 * Callbacks that BaseRequest.request() runs on the main thread: parsed data on success, or an
 * error.
 */
package cn.eldatra.lianzitong.request.core;

public interface BaseResponse<Body> {
    void onResponse(BaseRequest request, Body data);

    void onResponseError(BaseRequest request);
}
