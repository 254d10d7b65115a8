/*
 * Fetches one page of forms, with their model essay counts, for a user from
 * formBase/queryUserModelEssayCountList. Params carries paging through page and limit, plus an
 * optional form_name filter. The reply holds the form list together with page_info for the paging.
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
 * 范文列表
 */
public class ReqTemplateList extends BaseRequest<ReqTemplateList.Params, ReqTemplateList.Data> {
    /**
     * One form together with its model essay counts. The field model_not_def arrives as a single
     * string and is not split in this class.
     */
    public static class TemplateBean {
        public int model_not_null_count;
        public String create_time;  // 表格创建日期
        public int form_base_id;    // 表格id
        public int model_count;
        public String form_name;  // 表格名称
        public String model_not_def;    // 模版格子id集合
        public String address;  // 省（区）
        public String customers_name;   // 学校
        public int customers_id;
        public int model_is_null_count;
        public String form_pdf_img_path;  // 封面图片路径
        public String form_status;
    }

    /**
     * Paging fields returned beside the list; this class does not fix whether page numbers start
     * at 0 or 1.
     */
    public static class PageBean {
        public int page_count;
        public int page;
        public int count;
        public int limit;
    }

    public static class Data extends BaseData {
        public List<TemplateBean> form_info_list;
        public PageBean page_info;
    }

    public static class Params extends BaseParams {
        public int user_id;
        public int page;
        public int limit;
        public String form_name; // 表格名称 (可做搜索处理)

        /**
         * All four values are stored unchanged. form_name may carry search text, and this class
         * does not check it for null.
         */
        public Params(int user_id, int page, int limit, String form_name) {
            this.user_id = user_id;
            this.page = page;
            this.limit = limit;
            this.form_name = form_name;
        }
    }

    public ReqTemplateList(Params params) {
        this(params, null, null);
    }

    public ReqTemplateList(Params params, BaseResponse<Data> response, Dialog loadingDialog) {
        super("formBase/queryUserModelEssayCountList",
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
