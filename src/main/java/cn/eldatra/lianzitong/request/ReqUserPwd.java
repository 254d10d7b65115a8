/*
 * Changes a user's password by posting user_id with the old and new passwords, both DES-encrypted,
 * as form fields to user/editUserPassword; the reply is read as a plain BaseData.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.Algorithm;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

// 修改密码
public class ReqUserPwd extends BaseRequest<ReqUserPwd.Params, BaseData> {
    public ReqUserPwd(Params params) {
        this(params, null, null);
    }

    public ReqUserPwd(Params params, BaseResponse<BaseData> response, Dialog dialog) {
        super("user/editUserPassword", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<BaseData> getType() {
        return new TypeReference<BaseData>() {
        };
    }

    public static class Params extends BaseParams {
        public int user_id;
        public String old_password;
        public String password;

        public Params(int user_id, String old_password, String password) {
            this.user_id = user_id;
            // Both passwords pass through DesEncrypt with the same key and become uppercase hex;
            // if encryption throws, that field is an empty string and is still sent.
            this.old_password = Algorithm.DesEncrypt(old_password, "YOUR_KEY");
            this.password = Algorithm.DesEncrypt(password, "YOUR_KEY");
        }
    }
}
