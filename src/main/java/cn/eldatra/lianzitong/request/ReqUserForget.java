/*
 * Resets a forgotten password: the phone number, SMS code and new password go as form fields to
 * user/smsEditUserPassword, and the reply is read as a plain BaseData.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.Algorithm;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

// 忘记密码
public class ReqUserForget extends BaseRequest<ReqUserForget.Params, BaseData> {
    public ReqUserForget(Params params) {
        this(params, null, null);
    }

    public ReqUserForget(Params params, BaseResponse<BaseData> response, Dialog dialog) {
        super("user/smsEditUserPassword", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<BaseData> getType() {
        return new TypeReference<BaseData>() {
        };
    }

    public static class Params extends BaseParams {
        public String user_phone;
        public String sms_code;
        public String password;

        public Params(String user_phone, String sms_code, String password) {
            this.user_phone = user_phone;
            this.sms_code = sms_code;
            // The password is sent only as the uppercase hex DES ciphertext from
            // Algorithm.DesEncrypt; if encryption throws, the field holds an empty string and the
            // request still goes out.
            this.password = Algorithm.DesEncrypt(password, "YOUR_KEY");
        }
    }
}
