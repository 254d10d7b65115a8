package cn.eldatra.lianzitong.request;

import android.app.Dialog;

import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.TypeReference;

import java.util.List;

/**
 * Fetches a book's words grouped by page, split into practised, unpractised and all page words.
 */
public class GetBookWord extends BaseRequest<GetBookWord.Params, GetBookWord.Data> {

    public GetBookWord(Params params, BaseResponse<Data> response, Dialog dialog) {
        super("book/getBookWord", BodyType.FORM, params, response, dialog);
    }

    @Override
    protected TypeReference<Data> getType() {
        return new TypeReference<Data>() {
        };
    }

    public static class Params extends BaseParams {
        public int user_id, book_id;

        /**
         * The first argument is stored as user_id.
         */
        public Params(int user, int book_id) {
            this.user_id = user;
            this.book_id = book_id;
        }
    }

    public static class Data extends BaseData {
        public BookInfo data;
    }

    /**
     * Each list carries its own wordCount next to the pages, so the count can be read without
     * walking the pages.
     */
    public static class BookInfo {
        public WordList notPractiseBookWord;
        public WordList practiseBookWord;
        public WordList allPageWord;
    }

    public static class WordList {
        public int wordCount;
        public List<Page> bookPageList;
    }

    public static class Page {
        public int pageId, bookId, baseBaseId, pageNo;
        public String pageText;
        public List<Word> pageWordList;
    }

    public static class Word {
        public int id;
        public String word, pageText;
    }
}
