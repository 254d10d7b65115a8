package cn.eldatra.lianzitong.request;

import android.app.Dialog;
import android.graphics.RectF;
import android.text.TextUtils;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Comparator;
import java.util.List;

public class ReqHomeworkInfo extends BaseRequest<ReqHomeworkInfo.Params, ReqHomeworkInfo.Data> {

    /**
     * Orders ranges by their top-left corner: x×100 plus (y×100) shifted left 4. For example,
     * x=0.1, y=0.2 gives 10 + 320 = 330. Only the x and y of the corner are used.
     */
    private Comparator<ReqPageInfo.RangeInfo> comparator = (o1, o2) -> {
        int v1 = (int) (o1.unit_x0 * 100) + ((int) (o1.unit_y0 * 100) << 4);
        int v2 = (int) (o2.unit_x0 * 100) + ((int) (o2.unit_y0 * 100) << 4);
        return v1 - v2;
    };

    public ReqHomeworkInfo(Params params) {
        this(params, null, null);
    }

    public ReqHomeworkInfo(Params params, BaseResponse<Data> response, Dialog dialog) {
        super("formComment/queryFormHwrCommentInfo", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<Data> getType() {
        return new TypeReference<Data>() {
        };
    }

    @Override
    protected Data preProcessData(Params params, Data data) {
        // Post-processing only runs on a "success" response. Otherwise the data is returned
        // untouched.
        if (data == null || !"success".equals(data.return_code)) return data;

        ReqPageInfo.UnitInfo definfo = data.form_def_info;
        // Builds RectF bounds from the unit corners, for the form definition and for each range.
        definfo.rect = new RectF(definfo.unit_x0, definfo.unit_y0, definfo.unit_x1, definfo.unit_y1);

        for (ReqPageInfo.RangeInfo range : definfo.form_range_list) {
            range.rect = new RectF(range.unit_x0, range.unit_y0, range.unit_x1, range.unit_y1);
            // A missing coordinate string is treated as an empty JSON array, so coordinate_list is
            // never null after parsing.
            if (TextUtils.isEmpty(range.coordinate)) range.coordinate = "[]";
            range.coordinate_list = JSON.parseObject(range.coordinate, new TypeReference<List<List<String>>>() {
            });
            // The raw string is dropped after parsing, leaving coordinate_list as the only copy.
            range.coordinate = null;
        }

        return data;
    }

    public static class Params extends BaseParams {
        public int user_id, comment_id;

        public Params(int user_id, int comment_id) {
            this.user_id = user_id;
            this.comment_id = comment_id;
        }
    }

    public static class Data extends BaseData {
        public ReqPageInfo.UnitInfo form_def_info;
        public ReqPageInfo.PageInfo form_page_info;
        public CommentInfo form_comment_info;
    }

    public static class CommentInfo {
        public String comment_audio, comment_content, user_name, user_phone, status;
        public String photo_url, teacher_user_name, teacher_user_phone, teacher_photo_url, create_time;
        public int comment_audio_second, score_fraction, comment_fraction, comment_id;
    }
}
