/*
 * Posts a user's score for one comment record to the formComment/userComment path and expects a
 * plain BaseData reply.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

public class ReqStudentGrade extends BaseRequest<ReqStudentGrade.Params, BaseData> {
    public static class Params extends BaseParams {
        public int user_id;
        public int comment_id;  //	comment表id
        public int score_fraction;   //	得分

        /**
         * score_fraction is sent as given; this class enforces no range on it.
         */
        public Params(int user_id, int comment_id, int score_fraction) {
            this.user_id = user_id;
            this.comment_id = comment_id;
            this.score_fraction = score_fraction;
        }
    }

    public ReqStudentGrade(Params params) {
        this(params, null, null);
    }

    public ReqStudentGrade(Params params, BaseResponse<BaseData> response, Dialog loadingDialog) {
        super("formComment/userComment",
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
