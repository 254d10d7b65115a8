package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

/**
 * Sends a pen MAC address with the user id to the server's check. The reply carries only the base
 * result fields.
 */
public class ReqMacCheck extends BaseRequest<ReqMacCheck.Params, BaseData> {

    public ReqMacCheck(Params params) {
        this(params, null, null);
    }

    public ReqMacCheck(Params params, BaseResponse<BaseData> response, Dialog dialog) {
        super("penMac/penMacVerification", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<BaseData> getType() {
        return new TypeReference<BaseData>() {
        };
    }

    public static class Params extends BaseParams {
        public int user_id;
        public String pen_mac;

        /**
         * The MAC string is sent as given, with no format check.
         */
        public Params(int userId, String mac) {
            this.user_id = userId;
            this.pen_mac = mac;
        }
    }
}
