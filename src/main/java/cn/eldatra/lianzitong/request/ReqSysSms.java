/*
 * Asks the sms/sendSms path to send a verification code to one phone number. The reply is a plain
 * BaseData.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

/**
 * 获取验证码
 */
public class ReqSysSms extends BaseRequest<ReqSysSms.Params, BaseData> {
    public static class Params extends BaseParams {
        public int type;
        public String user_phone;

        /**
         * The phone argument is stored unchanged as user_phone, and type is passed through with no
         * check.
         */
        public Params(int type, String phone) {
            this.type = type;
            this.user_phone = phone;
        }
    }

    public ReqSysSms(Params params) {
        this(params, null, null);
    }

    public ReqSysSms(Params params, BaseResponse<BaseData> response, Dialog loadingDialog) {
        super("sms/sendSms",
                BaseRequest.BodyType.FORM,
                params,
                response,
                loadingDialog);
    }

    @Override
    protected TypeReference<BaseData> getType() {
        return new TypeReference<BaseData>() {
        };
    }
}
