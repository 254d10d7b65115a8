/*
 * Uploads a new profile photo for a user to user/uploadPhoto. The request's photo_img holds the
 * File, while the reply's photo_img is a String.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

import java.io.File;

public class ReqUserAvatar extends BaseRequest<ReqUserAvatar.Params, ReqUserAvatar.Data> {
    public static class Params extends BaseParams {
        public int user_id;

        public File photo_img;

        /**
         * The file is only kept as a reference and is not opened or checked here.
         */
        public Params(int user_id, File file) {
            this.user_id = user_id;
            this.photo_img = file;
        }
    }

    public static class Data extends BaseData {
        /**
         * Has the same name as the request field but is a String in the reply.
         */
        public String photo_img;
    }

    public ReqUserAvatar(Params params) {
        this(params, null, null);
    }

    public ReqUserAvatar(Params params, BaseResponse<Data> response, Dialog loadingDialog) {
        super("user/uploadPhoto",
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
}
