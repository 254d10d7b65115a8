/*
 * Checks the installed app version against the server. start() sends the version code from App
 * together with type "android". When the reply is non-null, start() passes version_info to App
 * through setVersionInfo. Errors are ignored, and no loading dialog is shown.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;

import com.alibaba.fastjson.TypeReference;

/**
 * 获取版本
 */
public class ReqSysVersion extends BaseRequest<ReqSysVersion.Params, ReqSysVersion.Data> {
    public static class VersionBean {
        public String client_version;
        public String client_version_name;
        public String start_img_path;
        public String download_page_url;
        public String download_url;
        public String type;
        public String remark;
        public String date_of_issue;
    }

    public static class Data extends BaseData {
        public VersionBean version_info;
    }

    public static class Params extends BaseParams {
        public int client_version;
        /**
         * Has a default value, so callers only supply the version number.
         */
        public String type = "android";

        public Params(int version) {
            this.client_version = version;
        }
    }

    public ReqSysVersion(Params params) {
        this(params, null, null);
    }

    public ReqSysVersion(Params params, BaseResponse<Data> response, Dialog loadingDialog) {
        super("version/versionInfo",
                BaseRequest.BodyType.FORM,
                params,
                response,
                loadingDialog);
    }

    @Override
    protected TypeReference<Data> getType() {
        return new TypeReference<Data>() {
        };
    }

    /**
     * 开始检测版本
     */
    public static void start() {
        // Passing null as the dialog runs the check with no loading indicator.
        ReqSysVersion reqSysVersion = new ReqSysVersion(new ReqSysVersion.Params(App.getInstance().getVersionCode()), new BaseResponse<Data>() {
            @Override
            public void onResponse(BaseRequest request, Data data) {
                // A null reply skips setVersionInfo, so App is not updated.
                if (data != null) {
                    App.getInstance().setVersionInfo(data.version_info);
                }
            }

            @Override
            public void onResponseError(BaseRequest request) {
            }
        }, null);
        reqSysVersion.request();
    }
}
