package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.List;

/**
 * Pages through the user's homework comments, filtered by type and status.
 */
public class ReqHomeworkList extends BaseRequest<ReqHomeworkList.Params, ReqHomeworkList.Data> {

    public ReqHomeworkList(Params params) {
        this(params, null, null);
    }

    public ReqHomeworkList(Params params, BaseResponse<Data> response, Dialog dialog) {
        super("formComment/queryFormHwrCommentList", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<Data> getType() {
        return new TypeReference<Data>() {
        };
    }

    public static class Params extends BaseParams {
        public int user_id, type, page, limit;
        public String status;

        /**
         * page and limit select the page of results; page_info in the response reports count and
         * page_count.
         */
        public Params(int user_id, int type, String status, int page, int limit) {
            this.user_id = user_id;
            this.type = type;
            this.status = status;
            this.page = page;
            this.limit = limit;
        }
    }

    public static class Data extends BaseData {
        public List<HomeworkBean> form_comment_list;
        public PageBean page_info;
    }

    /**
     * Serializable, so an item can be passed in an Intent or Bundle.
     */
    public static class HomeworkBean implements Serializable {
        public String comment_audio, comment_content;
        public String form_name, photo_url, teacher_user_name, teacher_user_phone, teacher_photo_url, create_time;
        public String unit_nick, status, user_name, user_phone;
        public String form_pdf_img_path;
        public int comment_audio_second, score_fraction, comment_id;
        public int form_width, form_height, form_base_page_id, form_base_id, form_def_id;
        public int page_width, page_height;
        /**
         * The unit bounds are floats, unlike the integer form and page sizes.
         */
        public float unit_x0, unit_x1, unit_y0, unit_y1;
    }

    public static class PageBean {
        public int page, limit, count, page_count;
    }
}
