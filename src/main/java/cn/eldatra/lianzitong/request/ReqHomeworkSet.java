package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

/**
 * Adds a homework comment for a form definition. Only the base return fields are read from the
 * reply.
 */
public class ReqHomeworkSet extends BaseRequest<ReqHomeworkSet.Params, BaseData> {

    public ReqHomeworkSet(Params params) {
        this(params, null, null);
    }

    public ReqHomeworkSet(Params params, BaseResponse<BaseData> response, Dialog dialog) {
        super("formComment/addFormHwrComment", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<BaseData> getType() {
        return new TypeReference<BaseData>() {
        };
    }

    public static class Params extends BaseParams {
        public int user_id, form_def_id;

        public Params(int userId, int formDefId) {
            this.user_id = userId;
            this.form_def_id = formDefId;
        }
    }
}
