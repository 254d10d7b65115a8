/*
 * Asks the formBase/autoScore2 path for scoring data on one range at a given level. The reply is a
 * list of range records that carry student and template coordinate strings. This class does not
 * override preProcessData, so it never fills coordinate_list or model_coordinate_list, unlike
 * ReqStrokeScore1.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

import java.util.List;

/**
 * 获取自动打分的评语
 */
public class ReqStrokeScore2 extends BaseRequest<ReqStrokeScore2.Params, ReqStrokeScore2.Data> {
    /**
     * Same fields as ReqStrokeScore1.RangeInfo except penStroke; the two parsed-list fields are
     * not set by this class.
     */
    public static class RangeInfo {
        public int level;
        public int form_range_id;
        public String coordinate;   // 学生的笔画集合
        public String model_coordinate; // 模版的笔讯
        public String error_info;
        public int min_fraction_number;
        public int min_fraction;
        public int count_fraction;

        // 多余的
        public List<List<String>> coordinate_list;  // 笔迹数据
        public List<List<String>> model_coordinate_list; // 模版的笔讯
    }

    public static class Data extends BaseData {
        public List<RangeInfo> form_range_info_list;
    }

    public static class Params extends BaseParams {
        public int level;
        public int user_id;
        public int form_range_id; // 区域id

        /**
         * Arguments are stored in the order level, user_id, form_range_id. All three are int, so
         * swapping them still compiles.
         */
        public Params(int level, int user_id, int form_range_id) {
            this.level = level;
            this.user_id = user_id;
            this.form_range_id = form_range_id;
        }
    }

    public ReqStrokeScore2(Params params) {
        this(params, null, null);
    }

    public ReqStrokeScore2(Params params, BaseResponse<Data> response, Dialog loadingDialog) {
        super("formBase/autoScore2",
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
