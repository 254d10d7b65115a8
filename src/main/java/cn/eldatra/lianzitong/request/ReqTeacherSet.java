/*
 * Assigns a teacher to a user through the user/editTeacher path. Both ids are sent as given, and
 * the reply is a plain BaseData.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

/**
 * 选择老师
 */
public class ReqTeacherSet extends BaseRequest<ReqTeacherSet.Params, BaseData> {
    public static class Params extends BaseParams {
        public int user_id;
        public int teacher_id;

        /**
         * The two ids are stored in the order user_id, teacher_id. Both are int, so swapping them
         * still compiles.
         */
        public Params(int user_id, int teacher_id) {
            this.user_id = user_id;
            this.teacher_id = teacher_id;
        }
    }

    public ReqTeacherSet(Params params) {
        this(params, null, null);
    }

    public ReqTeacherSet(Params params, BaseResponse<BaseData> response, Dialog loadingDialog) {
        super("user/editTeacher",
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
