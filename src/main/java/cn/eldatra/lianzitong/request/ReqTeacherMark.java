/*
 * Sends a teacher's grading of one comment record to formComment/teacherComment. The grading is a
 * score, written remarks, and an optional recorded audio file with its length.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

import java.io.File;

/**
 * 教师打分
 */
public class ReqTeacherMark extends BaseRequest<ReqTeacherMark.Params, BaseData> {
    /**
     * 老师打分参数
     */
    public static class Params extends BaseParams {
        public int user_id; // 老师id
        public int comment_id;  // 批改id
        public int comment_fraction; // 打分
        public String comment_content;  // 批语
        public File comment_audio;  // 语音
        public int comment_audio_second;    // 语音时长

        /**
         * audioDuration is stored as comment_audio_second, so callers must pass seconds. The File
         * is only kept as a reference and is not opened here.
         */
        public Params(int user_id, int comment_id, int comment_fraction,
                      String comment_content, File comment_audio, int audioDuration) {
            this.user_id = user_id;
            this.comment_id = comment_id;
            this.comment_fraction = comment_fraction;
            this.comment_content = comment_content;
            this.comment_audio = comment_audio;
            this.comment_audio_second = audioDuration;
        }
    }

    public ReqTeacherMark(Params params) {
        this(params, null, null);
    }

    public ReqTeacherMark(Params params, BaseResponse<BaseData> response, Dialog loadingDialog) {
        super("formComment/teacherComment",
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
