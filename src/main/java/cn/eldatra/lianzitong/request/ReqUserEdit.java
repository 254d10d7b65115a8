/*
 * Edits a user's name by posting user_id and user_name as form fields to user/editUserInfo through
 * BaseRequest, and reads the reply as a plain BaseData carrying only the return code and message.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

// 修改用户信息
public class ReqUserEdit extends BaseRequest<ReqUserEdit.Params, BaseData> {
    public ReqUserEdit(Params params) {
        // Passes no listener and no dialog, so request() reports to no one and the result is only
        // returned by requestAsync().
        this(params, null, null);
    }

    public ReqUserEdit(Params params, BaseResponse<BaseData> response, Dialog dialog) {
        super("user/editUserInfo", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<BaseData> getType() {
        return new TypeReference<BaseData>() {
        };
    }

    public static class Params extends BaseParams {
        public int user_id;
        public String user_name;

        public Params(int user_id, String user_name) {
            this.user_id = user_id;
            this.user_name = user_name;
        }
    }
}
