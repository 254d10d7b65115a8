/*
 * Uploads one batch of handwriting for a single cell, together with the time it was written and a
 * location. The Params constructor does all the encoding: the four ids become the form_sonp key,
 * and the list of dot strings becomes a JSON array in coordinate.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Locale;

/**
 * 上传笔迹
 */
public class ReqStrokeUpload extends BaseRequest<ReqStrokeUpload.Params, BaseData> {
    public static class Params extends BaseParams {
        public int user_id;
        public String coordinate;   // 坐标集合
        public String form_sonp;  // 核心关键字
        public double longitude;    // 经度
        public double latitude; // 纬度
        public String time; // 用户书写的时间

        /**
         * For 12, 3, 45, 6 the ids become "12_3_45_6". Unlike the key ReqPageInfo builds, this one
         * has no trailing sn part.
         */
        public Params(int user_id, int form_base_id, int form_base_page_id,
                      int form_def_id, int form_range_id, double longitude,
                      double latitude, String time, List<String> list) {
            this.user_id = user_id;
            // Latin digits whatever the device's locale, as the server reads them.
            this.form_sonp = String.format(Locale.US,
                    "%1$d_%2$d_%3$d_%4$d",
                    form_base_id,
                    form_base_page_id,
                    form_def_id,
                    form_range_id);
            this.longitude = longitude;
            this.latitude = latitude;
            this.time = time;

            // The list is serialised as a JSON string array; for example, entries "1,2" and "3,4"
            // give ["1,2","3,4"].
            this.coordinate = JSON.toJSONString(list);
        }
    }

    public ReqStrokeUpload(Params params) {
        this(params, null, null);
    }

    public ReqStrokeUpload(Params params, BaseResponse<BaseData> response, Dialog loadingDialog) {
        super("formBase/uploadWriting",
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
