/*
 * Logs a user in by posting login_name and a DES-encrypted password as form fields to user/login;
 * the reply is parsed into Data, whose user_info carries the profile, teacher fields and token.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.Algorithm;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

// 用户登录
public class ReqUserLogin extends BaseRequest<ReqUserLogin.Params, ReqUserLogin.Data> {
    public ReqUserLogin(Params params) {
        this(params, null, null);
    }

    public ReqUserLogin(Params params, BaseResponse<ReqUserLogin.Data> response, Dialog dialog) {
        super("user/login", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<Data> getType() {
        return new TypeReference<Data>() {
        };
    }

    public static class Data extends BaseData {
        public UserBean user_info;
    }

    /**
     * Profile object returned on login; BaseRequest fetches it from App and stores it back with a
     * cleared token when a reply signals logout.
     */
    public static class UserBean {
        public int user_id;
        public String user_name;
        public String user_phone;
        public String create_time;
        public String photo_url;
        public int user_type;
        public String teacher_name;
        public String teacher_phone;
        public int teacher_id;
        /**
         * Set to null by BaseRequest.onUserLogout when a reply carries return code 1034 or 1044.
         */
        public String token;
    }

    public static class Params extends BaseParams {
        public String login_name;
        public String password;

        public Params(String user_phone, String password) {
            // The argument named user_phone is sent under the form field login_name.
            this.login_name = user_phone;
            this.password = Algorithm.DesEncrypt(password, "YOUR_KEY");
        }
    }
}
