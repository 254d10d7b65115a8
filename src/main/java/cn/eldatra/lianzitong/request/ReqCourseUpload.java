package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

import java.io.File;

/**
 * Uploads one video file for a form definition, either as the course video or as the introduction
 * video.
 */
public class ReqCourseUpload extends BaseRequest<ReqCourseUpload.Params, ReqCourseUpload.Data> {

    public ReqCourseUpload(Params params) {
        this(params, null, null);
    }

    public ReqCourseUpload(Params params, BaseResponse<Data> response, Dialog dialog) {
        super("formBase/addFormDefVideo", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<Data> getType() {
        return new TypeReference<Data>() {
        };
    }

    public static class Params extends BaseParams {
        public int user_id;
        public int form_def_id;
        public File coures_file;
        public File introduce_file;

        /**
         * Exactly one of coures_file or introduce_file is set, chosen by the introduce flag. The
         * other stays null.
         */
        public Params(boolean introduce, int userId, int formDefId, File file) {
            this.user_id = userId;
            this.form_def_id = formDefId;
            if (introduce) {
                introduce_file = file;
            } else {
                coures_file = file;
            }
        }
    }

    public static class Data extends BaseData {
        public String coures, introduce;
    }
}
