/*
 * Posts a form-encoded request to formComment/queryFormDraftList with the user id, the page number
 * and the page size. The answer is parsed through getType's TypeReference into Data: the drafts on
 * that page plus the paging info type shared with ReqHomeworkList.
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
 * Lists, a page at a time, the units the user wrote but did not send as homework.
 */
public class ReqDraftList extends BaseRequest<ReqDraftList.Params, ReqDraftList.Data> {

    public ReqDraftList(Params params, BaseResponse<Data> response, Dialog dialog) {
        super("formComment/queryFormDraftList", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<Data> getType() {
        // The anonymous subclass keeps the generic type Data at runtime, which fastjson needs to
        // parse the answer into Data rather than into a plain map.
        return new TypeReference<Data>() {
        };
    }

    public static class Params extends BaseParams {
        public int user_id, page, limit;

        public Params(int user_id, int page, int limit) {
            this.user_id = user_id;
            this.page = page;
            this.limit = limit;
        }
    }

    public static class Data extends BaseData {
        public List<DraftBean> form_def_list;
        public ReqHomeworkList.PageBean page_info;
    }

    public static class DraftBean {
        public int code_page_id, form_base_page_id, form_def_id;
        public String unit_nick, create_time;
    }
}
