package cn.eldatra.lianzitong.request;

import android.app.Dialog;
import android.graphics.Bitmap;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

/**
 * Lists the user's books of the given book_type.
 */
public class ReqBookInfo extends BaseRequest<ReqBookInfo.Params, ReqBookInfo.Data> {

    public ReqBookInfo(Params params, BaseResponse<Data> response, Dialog dialog) {
        super("book/myBook", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<Data> getType() {
        return new TypeReference<Data>() {
        };
    }

    public static class Params extends BaseParams {
        public int user_id, book_type;

        public Params(int user, int book_type) {
            this.user_id = user;
            this.book_type = book_type;
        }
    }

    public static class Data extends BaseData {
        public List<BookInfo> data;
    }

    public static class BookInfo {
        public int id;
        /**
         * img is not part of the parameters; a caller can fill it after the response is parsed.
         */
        public Bitmap img;
        public Map<String, List<Map<String, String>>> bookFrontUrlMap;
        public String bookName, createTime;
    }
}
