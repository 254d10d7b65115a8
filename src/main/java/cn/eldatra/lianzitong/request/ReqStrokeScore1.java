/*
 * Asks the formBase/autoScore1 path to auto-score one range's handwriting at a given level and
 * return feedback. The reply carries a single form_range_info, whose PenStroke holds the results
 * of four checks, plus a form_range_info_list. preProcessData parses the student and model
 * coordinate JSON of form_range_info into lists. Entries in form_range_info_list are left as
 * received, with raw strings and no parsed lists.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;
import android.text.TextUtils;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

/**
 * 获取自动打分的评语
 */
public class ReqStrokeScore1 extends BaseRequest<ReqStrokeScore1.Params, ReqStrokeScore1.Data> {
    public static class Strokes {
        public int status;  // 笔画正误
        public String rightText;    // 正确字
        public String writeText;    // 识别字
    }

    public static class StrokesOther {
        public int status;
        public String text;
    }

    /**
     * Groups the four check results. Only strokes carries both the expected text and the
     * recognised text; the other three hold a status and a single text.
     */
    public static class PenStroke {
        public Strokes strokes;
        public StrokesOther strokesOrder;
        public StrokesOther strokeStructure;
        public StrokesOther strokeLength;
    }

    public static class RangeInfo {
        public int level;
        public int form_range_id;
        public String coordinate;   // 学生的笔画集合
        public String model_coordinate; // 模版的笔讯
        public String error_info;
        public int min_fraction_number;
        public int min_fraction;
        public int count_fraction;
        public PenStroke penStroke;

        // 多余的
        public List<List<String>> coordinate_list;  // 笔迹数据
        /**
         * Filled by preProcessData for form_range_info only; the same field on entries of
         * form_range_info_list stays as deserialised.
         */
        public List<List<String>> model_coordinate_list; // 模版的笔讯
    }

    public static class Data extends BaseData {
        public RangeInfo form_range_info;
        public List<RangeInfo> form_range_info_list;
    }

    public static class Params extends BaseParams {
        public int level;
        public int user_id;
        public int form_range_id; // 区域id

        public Params(int level, int user_id, int form_range_id) {
            this.level = level;
            this.user_id = user_id;
            this.form_range_id = form_range_id;
        }
    }

    public ReqStrokeScore1(Params params) {
        this(params, null, null);
    }

    public ReqStrokeScore1(Params params, BaseResponse<Data> response, Dialog loadingDialog) {
        super("formBase/autoScore1",
                BaseRequest.BodyType.FORM,
                params,
                response,
                loadingDialog);
    }

    @Override
    protected Data preProcessData(Params params, Data data) {
        // Unlike ReqPageInfo, there is no return_code check here: any non-null result with a
        // form_range_info is parsed.
        if (data != null) {
            if (data.form_range_info != null) {
                // An empty or null string becomes "[]", so the parse gives an empty list rather
                // than nothing.
                if (TextUtils.isEmpty(data.form_range_info.coordinate)) {
                    data.form_range_info.coordinate = "[]";
                }
                data.form_range_info.coordinate_list = JSON.parseObject(data.form_range_info.coordinate, new TypeReference<List<List<String>>>() {});
                // Nulling the raw text leaves coordinate_list as the single copy of the student's
                // strokes.
                data.form_range_info.coordinate = null;

                if (TextUtils.isEmpty(data.form_range_info.model_coordinate)) {
                    data.form_range_info.model_coordinate = "[]";
                }
                // Same conversion for the template strokes. Afterwards model_coordinate is null
                // and only model_coordinate_list holds them.
                data.form_range_info.model_coordinate_list = JSON.parseObject(data.form_range_info.model_coordinate, new TypeReference<List<List<String>>>() {});
                data.form_range_info.model_coordinate = null;
            }
        }
        return data;
    }

    @Override
    protected TypeReference<Data> getType() {
        return new TypeReference<Data>() {
        };
    }
}
