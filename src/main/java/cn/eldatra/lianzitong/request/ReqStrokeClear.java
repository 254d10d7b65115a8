/*
 * Asks the formBase/deleteFormHwr path to clear the handwriting under one table definition for a
 * user. It sends just the two ids and expects a plain BaseData reply.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

/**
 * 清除笔迹
 */
public class ReqStrokeClear extends BaseRequest<ReqStrokeClear.Params, BaseData> {
    public static class Params extends BaseParams {
        public int user_id;
        public int form_def_id; // 表格定义表id

        /**
         * Both ids are stored exactly as given; this class does not check for zero or negative
         * values.
         */
        public Params(int user_id, int form_def_id) {
            this.user_id = user_id;
            this.form_def_id = form_def_id;
        }
    }

    /**
     * Delegates with no response callback and no loading dialog.
     */
    public ReqStrokeClear(Params params) {
        this(params, null, null);
    }

    public ReqStrokeClear(Params params, BaseResponse<BaseData> response, Dialog loadingDialog) {
        super("formBase/deleteFormHwr",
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
