/*
 * Fetches a user's profile by posting user_id and user_phone as form fields to user/queryUserInfo;
 * the JSON reply is parsed into Data, whose user_info holds name, phone, photo URL, count_number
 * and score_fraction.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

// 获取用户信息
public class ReqUserQuery extends BaseRequest<ReqUserQuery.Params, ReqUserQuery.Data> {
    public ReqUserQuery(Params params) {
        this(params, null, null);
    }

    public ReqUserQuery(Params params, BaseResponse<ReqUserQuery.Data> response, Dialog dialog) {
        super("user/queryUserInfo", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<Data> getType() {
        // The anonymous subclass keeps the generic type Data at runtime, so fastjson can build the
        // nested UserInfo instead of a plain map.
        return new TypeReference<Data>() {
        };
    }

    public static class Data extends BaseData {
        public UserInfo user_info;
    }

    public static class UserInfo {
        public int user_id;
        public String user_name;
        public String user_phone;
        public String photo_url;
        public int count_number;
        public int score_fraction;
    }

    public static class Params extends BaseParams {
        public int user_id;
        public String user_phone;

        public Params(int user_id, String user_phone) {
            this.user_id = user_id;
            this.user_phone = user_phone;
        }
    }
}
