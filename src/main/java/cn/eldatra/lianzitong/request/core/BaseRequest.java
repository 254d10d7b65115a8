/*
 * Base for every API call. The constructor turns Params into a JSON body or a multipart form whose
 * public fields are sorted by name and, when a token is set, signed with SHA-256, and it prepares
 * a Handler on the main looper. request() enqueues the call; onResponse parses the reply on
 * OkHttp's thread via the subclass's getType and preProcessData and posts it to the Handler, which
 * closes the dialog and notifies the listener. requestAsync() parses on the calling thread and
 * returns the data or null. Return codes 1034 and 1044 trigger logout on both paths.
 */
package cn.eldatra.lianzitong.request.core;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import cn.eldatra.lianzitong.request.ReqUserLogin;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.utils.Events;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseRequest<Params extends BaseParams, Data extends BaseData> implements okhttp3.Callback {
    private static final String TAG = "Request";
    private static final String KEY = "Audition";
    private static final String SERVER = "http://api.example/%s";
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAILURE = 2;
    /**
     * Derived from the shared client, so timeout changes made here affect only this request.
     */
    private OkHttpClient.Builder mClientBuilder;
    private Request.Builder mRequestBuilder;
    // true表示输出请求、响应数据
    private boolean isDebug;
    private RequestBody mRequestBody;
    /**
     * Assigned only by request() or requestAsync(); the Handler, cancel() and logRequest read it.
     */
    private Call mCall;
    private BaseResponse<Data> mListener;
    // 进度条
    private Dialog mDialog;
    private Handler mHandler;
    private Params mParams;

    public enum BodyType {
        JSON, FORM
    }

    public BaseRequest(String address, BodyType type, Params params) {
        this(address, type, params, null, null);
    }

    public BaseRequest(String address, BodyType type, Params params, BaseResponse<Data> response, Dialog dialog) {
        mClientBuilder = RequestProvider.get().newBuilder();
        mParams = params;
        //设置请求的header值
        mRequestBuilder = new Request.Builder();
        mRequestBuilder.addHeader("channel", "demochannel");

        mRequestBuilder.url(String.format(SERVER, address));

        // With null params no body is built and the call goes out as a GET.
        if (params != null) {
            switch (type) {
                case JSON:
                    mRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(params));
                    break;
                case FORM:
                    MultipartBody.Builder builder = new MultipartBody.Builder();
                    builder.setType(MultipartBody.FORM);
                    // getFields returns only public fields, inherited ones included, in no
                    // guaranteed order, hence the sort by name.
                    List<Field> fields = Arrays.asList(params.getClass().getFields());
                    // 以字段名排序
                    Collections.sort(fields, new SortByName());
                    // Collects name=value pairs of the non-file fields in sorted order, joined by
                    // &, as the string that gets signed.
                    StringBuilder parameters = new StringBuilder();
                    for (Field field : fields) {
                        // token is kept out of the form and enters only the signature; this$0, an
                        // inner class's outer reference, and static fields such as constants are
                        // skipped.
                        if (field.getName().equals("token")
                                || field.getName().equals("this$0")
                                || Modifier.isStatic(field.getModifiers())
                                || !Modifier.isPublic(field.getModifiers())) {
                            continue;
                        }
                        try {
                            Object value = field.get(params);
                            if (value == null) {
                                continue;
                            }
                            // Null fields are left out of both the form and the signed string;
                            // File values become file parts with a guessed MIME type and are never
                            // signed.
                            if (value instanceof File) {
                                File file = (File) value;
                                RequestBody body = RequestBody.create(getMediaType(file), file);
                                builder.addPart(
                                        Headers.of("Content-Disposition", String.format("form-data; name=\"%1$s\"; filename=\"%2$s\"", field.getName(), file.getName())),
                                        body);
                            } else {
                                builder.addFormDataPart(field.getName(), value.toString());
                                if (parameters.length() > 0) {
                                    parameters.append("&");
                                }
                                // For ReqUserEdit with user_id 7 and user_name Li, this builds
                                // user_id=7&user_name=Li, since fields arrive sorted by name.
                                parameters.append(field.getName()).append("=").append(value.toString());
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // 有 token 时，以参数串附加 token 计算签名
                    if (!TextUtils.isEmpty(params.token)) {
                        // The sign field is the uppercase SHA-256 hex of the sorted string plus
                        // &token=, e.g. user_id=7&user_name=Li&token=T; if no field was signed the
                        // string starts with &token=, and with a null or empty token no sign is
                        // added.
                        builder.addFormDataPart("sign", Algorithm.SHA256Encrypt(parameters.append("&token=").append(params.token).toString()));
                    }
                    mRequestBody = builder.build();
                    break;
            }
        }
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
                switch (msg.what) {
                    case RESULT_SUCCESS: {
                        Data data = (Data) msg.obj;
                        // A cancelled call or missing listener suppresses the callback, but the
                        // logout check below still runs.
                        if (!mCall.isCanceled() && mListener != null) {
                            mListener.onResponse(BaseRequest.this, data);
                        }
                        // 返回码为 1034 或 1044 时退出登录
                        if ("1034".equals(data.return_code) || "1044".equals(data.return_code)) {
                            onUserLogout();
                        }
                        break;
                    }
                    case RESULT_FAILURE: {
                        if (!mCall.isCanceled() && mListener != null) {
                            mListener.onResponseError(BaseRequest.this);
                        }
                        break;
                    }
                }
            }
        };

        mDialog = dialog;
        mListener = response;
    }

    /**
     * Runs on an OkHttp worker thread; it only parses and posts the result, so listener code runs
     * on the main thread.
     */
    @Override
    public void onResponse(Call call, Response response) {
        try {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                // body.string() reads the whole body and closes it, so it can be read only once;
                // any parse or preprocessing exception falls to the catch and is reported as a
                // failure.
                String result = body.string();
                Data data = JSON.parseObject(result, getType());
                // 数据预处理，指定特定请求的 data
                data = preProcessData(mParams, data);

                if (isDebug) {
                    logRequest();
                    Log.w(TAG, "==================== RESULT ====================" + '\n' + result);
                }

                Message rs = new Message();
                rs.obj = data;
                rs.what = RESULT_SUCCESS;
                mHandler.sendMessage(rs);
            } else {
                // Replies outside the 2xx range or without a body are closed unread and reported
                // as failures.
                response.close();
                mHandler.sendEmptyMessage(RESULT_FAILURE);
                if (isDebug) {
                    logRequest();
                    Log.e(TAG, "==================== ERRORS ====================" + '\n' + response.code() + ":" + response.message());
                }
            }
        } catch (Exception e) {
            onFailure(e);
        }
    }

    /**
     * Shared by the OkHttp failure callback and by exceptions while handling a reply; it posts
     * RESULT_FAILURE and logs only in debug mode.
     */
    private void onFailure(Exception e) {
        mHandler.sendEmptyMessage(RESULT_FAILURE);
        if (isDebug) {
            logRequest();
            Log.e(TAG, "==================== ERRORS ====================");
            Log.wtf(TAG, e);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        onFailure(e);
    }

    private MediaType getMediaType(File file) {
        String type = "*/*";
        try {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
            String temp = mimeTypeMap.getMimeTypeFromExtension(extension);
            if (temp != null) {
                type = temp;
            }
        } catch (Exception ignored) {
        }
        return MediaType.parse(type);
    }

    /**
     * Clears the stored user's token and saves the user back through App, keeping the other
     * profile fields, then posts Events.UserLogout on EventBus.
     */
    private void onUserLogout() {
        ReqUserLogin.UserBean user = App.getInstance().getLoginUser();
        user.token = null;
        App.getInstance().setUser(user);
        EventBus.getDefault().post(new Events.UserLogout());
    }

    private void logRequest() {
        Headers headers = mCall.request().headers();
        Log.w(TAG, "====================  ADDR  ====================" + '\n' + mCall.request().url().toString());
        if (headers.size() > 0) {
            Log.w(TAG, "==================== HEADER ====================");
        }
        for (int i = 0; i < headers.size(); i++) {
            Log.w(TAG, headers.name(i) + ":" + headers.value(i));
        }
    }

    /**
     * 获取返回值类型
     *
     * @return TypeReference
     */
    protected abstract TypeReference<Data> getType();

    /**
     * 预处理 data，如完成基本窜的解析
     */
    protected Data preProcessData(Params params, Data data) {
        // Returns the parsed data unchanged by default; it runs on the worker thread under
        // request() and on the caller's thread under requestAsync().
        return data;
    }

    /**
     * 启用调试模式，打印请求和响应数据
     *
     * @return 自身
     */
    public BaseRequest<Params, Data> enableDebug() {
        this.isDebug = true;
        return this;
    }

    /**
     * 设置连接、写入、读取超时，单位秒
     *
     * @param connection 连接超时
     * @param write      写入超时
     * @param read       读取超时
     * @return 自身
     */
    public BaseRequest<Params, Data> setTimeOut(long connection, long write, long read) {
        // Changes only this request's builder, so it must be called before request() or
        // requestAsync() builds the client.
        mClientBuilder.connectTimeout(connection, TimeUnit.SECONDS);
        mClientBuilder.writeTimeout(write, TimeUnit.SECONDS);
        mClientBuilder.readTimeout(read, TimeUnit.SECONDS);
        return this;
    }

    /**
     * 从服务器获取信息，要注意的是这里没有使用回调机制
     * 所以需要在异步方法中调用，以免产生 NetworkOnMainThreadException
     *
     * @return Data 泛型类，失败返回 null
     */
    public Data requestAsync() {
        // Each call builds a new client and Call from the stored builders; the body is posted only
        // when params were given.
        if (mRequestBody != null) {
            mRequestBuilder.post(mRequestBody);
        }
        mCall = mClientBuilder.build().newCall(mRequestBuilder.build());
        Data data = null;
        try {
            // execute blocks the calling thread until the reply arrives or a timeout throws, which
            // ends in the catch and a null return.
            Response response = mCall.execute();
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                String result = body.string();
                data = JSON.parseObject(result, getType());
                // 数据预处理，指定特定请求的 data
                data = preProcessData(mParams, data);

                if (isDebug) {
                    logRequest();
                    Log.w(TAG, "==================== RESULT ====================" + '\n' + result);
                }
                // 返回码为 1034 或 1044 时退出登录
                if ("1034".equals(data.return_code) || "1044".equals(data.return_code)) {
                    onUserLogout();
                }
                return data;
            } else {
                response.close();
                if (isDebug) {
                    logRequest();
                    Log.e(TAG, "==================== ERRORS ====================" + '\n' + response.code() + ":" + response.message());
                }
            }
        } catch (Exception e) {
            if (isDebug) {
                logRequest();
                Log.e(TAG, "==================== ERRORS ====================");
                Log.wtf(TAG, e);
            }
        }
        // null covers HTTP errors, missing bodies and any exception; a parsed reply with an error
        // return code is still returned as data.
        return null;
    }

    /**
     * 从服务器获取信息，回调机制，所有的回调都在主线程进行
     */
    public void request() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
        if (mRequestBody != null) {
            mRequestBuilder.post(mRequestBody);
        }
        mCall = mClientBuilder.build().newCall(mRequestBuilder.build());
        mCall.enqueue(this);
    }

    /**
     * 中断请求
     */
    public void cancel() {
        // mCall is set only by request() or requestAsync(), so cancel must follow one of them;
        // afterwards the Handler skips the listener but still closes the dialog when the failure
        // arrives.
        mCall.cancel();
    }

    private class SortByName implements Comparator<Field> {

        @Override
        public int compare(Field o1, Field o2) {
            // Compares names with String.compareTo, so uppercase sorts before lowercase and
            // user_id comes before user_name.
            return o1.getName().compareTo(o2.getName());
        }
    }
}
