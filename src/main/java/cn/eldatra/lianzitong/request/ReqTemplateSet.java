/*
 * Marks one range's handwriting as a model essay through formBase/addFormModelEssay. It sends the
 * user id and range id and expects a plain BaseData reply.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

/**
 * 添加为范文
 */
public class ReqTemplateSet extends BaseRequest<ReqTemplateSet.Params, BaseData> {
    public static class Params extends BaseParams {
        public int user_id;
        public int form_range_id;

        /**
         * Both ids are stored exactly as given, in the order user_id, form_range_id.
         */
        public Params(int user_id, int form_range_id) {
            this.user_id = user_id;
            this.form_range_id = form_range_id;
        }
    }

    public ReqTemplateSet(Params params) {
        this(params, null, null);
    }

    public ReqTemplateSet(Params params, BaseResponse<BaseData> response, Dialog loadingDialog) {
        super("formBase/addFormModelEssay",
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
