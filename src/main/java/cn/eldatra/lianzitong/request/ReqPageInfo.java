/*
 * Fetches one form page's layout and turns it into geometry plus parsed handwriting. Params picks
 * the page and, through form_sonp, can also name one cell whose locally stored strokes get merged
 * in. When a successful result arrives, preProcessData does several things in order. It gives
 * every unit and every range a RectF built from its corner coordinates. It replaces the raw
 * coordinate and remark JSON strings with parsed lists. Then it places each local stroke into a
 * range by its first point. A stroke that matches no range is deleted from the local database.
 */
package cn.eldatra.lianzitong.request;

import android.app.Dialog;
import android.graphics.RectF;
import android.text.TextUtils;

import cn.eldatra.lianzitong.database.DbManager;
import cn.eldatra.lianzitong.database.Stroke;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseParams;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 页面信息
 */
public class ReqPageInfo extends BaseRequest<ReqPageInfo.Params, ReqPageInfo.Data> {
    /**
     * Header data for the whole form, kept exactly as the server returns it; nothing in this class
     * changes it.
     */
    public static class BookInfo {
        public int model_essay_user_id;
        public int form_num;
        public int form_base_id;
        public String last_time;
        public String model_essay_user_photo_url;
        public String address;
        public String form_pdf_img_path;
        public String form_name;
        public String model_essay_user_name;
        public String customers_name;
    }

    public static class PageInfo {
        public int form_base_page_id;
        public String create_time;
        public int form_width;
        public int page_number;
        public int page_height;
        public int form_height;
        public String form_pdf_img_path;
        public int page_width;
    }

    /**
     * A unit is an outer region of the page, and its ranges are the cells inside it. Stroke lookup
     * tests the unit's rect before looking at any of its ranges.
     */
    public static class UnitInfo {
        public int form_base_page_id;
        public String coures;
        public float unit_y1;
        public String introduce;
        public float unit_x0;
        public String unit_nick;
        public float unit_x1;
        public int form_def_id;
        public float unit_y0;
        public String page_no;
        /**
         * Set to an empty list by preProcessData when missing, so the stroke lookup can loop over
         * it without a null check.
         */
        public List<RangeInfo> form_range_list;

        // 多余的
        public RectF rect;  // 父矩形
    }

    /**
     * One cell inside a unit. After preProcessData, coordinate and remark are null and their
     * content lives only in the two parsed lists below.
     */
    public static class RangeInfo {
        public String remark;   // 留白数据(原始数据)
        public float unit_x0;
        public float unit_x1;
        public float unit_y0;
        public float unit_y1;
        public int range_type;
        public int count_fraction;
        public int min_fraction_number;
        public int form_range_id;   // 表格区域id
        public int form_def_id;
        public int form_base_page_id;
        public String coordinate;   // 笔迹数据(原始数据)
        public int min_fraction;
        public int num;
        public int level;

        // 多余的
        public RectF rect;  // 格子矩形
        /**
         * Filled by preProcessData from coordinate. Each inner list is one stroke's dot strings,
         * and matching local strokes are appended to it.
         */
        public List<List<String>> coordinate_list;  // 笔迹数据
        /**
         * Parsed from remark by preProcessData, which then sets remark to null.
         */
        public List<List<String>> remark_list;  // 留白数据
    }

    public static class Data extends BaseData {
        public BookInfo form_base_info;
        public PageInfo form_page_info;
        public List<UnitInfo> form_def_list;
    }

    public static class Params extends BaseParams {
        public int user_id;
        public int form_base_page_id;
        public String form_sonp;

        /**
         * Leaves form_sonp null, so preProcessData skips the local stroke merge for requests built
         * this way.
         */
        public Params(int user_id, int form_base_page_id) {
            this.user_id = user_id;
            this.form_base_page_id = form_base_page_id;
        }

        /**
         * Packs the five values into form_sonp joined by underscores; for example 12, 3, 45, 6 and
         * "A1" give "12_3_45_6_A1". The form_base_page_id field stays 0 with this constructor, so
         * the page id is carried only inside form_sonp.
         */
        public Params(int user_id, int form_base_id, int form_base_page_id,
                      int form_def_id, int form_range_id, String sn) {
            this.user_id = user_id;
            this.form_sonp = String.format(Locale.US,
                    "%1$d_%2$d_%3$d_%4$d_%5$s",
                    form_base_id,
                    form_base_page_id,
                    form_def_id,
                    form_range_id,
                    sn);
        }
    }

    public ReqPageInfo(Params params) {
        this(params, null, null);
    }

    public ReqPageInfo(Params params, BaseResponse<Data> response, Dialog loadingDialog) {
        super("formBase/queryFormBasePageInfo",
                BaseRequest.BodyType.FORM,
                params,
                response,
                loadingDialog);
    }

    @Override
    protected Data preProcessData(Params params, Data data) {
        // All geometry and parsing work runs only for a non-null result whose return_code is
        // exactly "success". Any other result is returned untouched.
        if (data != null && "success".equals(data.return_code)) {
            for (UnitInfo unitInfo : data.form_def_list) {
                unitInfo.rect = new RectF(unitInfo.unit_x0, unitInfo.unit_y0, unitInfo.unit_x1, unitInfo.unit_y1);
                if (unitInfo.form_range_list == null) {
                    unitInfo.form_range_list = new ArrayList<>();
                } else {
                    for (RangeInfo rangeInfo : unitInfo.form_range_list) {
                        rangeInfo.rect = new RectF(rangeInfo.unit_x0, rangeInfo.unit_y0, rangeInfo.unit_x1, rangeInfo.unit_y1);

                        // An empty or null string becomes "[]", so the parse gives an empty list
                        // that local strokes can later be appended to.
                        if (TextUtils.isEmpty(rangeInfo.coordinate)) {
                            rangeInfo.coordinate = "[]";
                        }
                        rangeInfo.coordinate_list = JSON.parseObject(rangeInfo.coordinate, new TypeReference<List<List<String>>>() {});
                        // The raw text is dropped after parsing, leaving coordinate_list as the
                        // only copy of the handwriting.
                        rangeInfo.coordinate = null;

                        if (TextUtils.isEmpty(rangeInfo.remark)) {
                            rangeInfo.remark = "[]";
                        }
                        rangeInfo.remark_list = JSON.parseObject(rangeInfo.remark, new TypeReference<List<List<String>>>() {});
                        rangeInfo.remark = null;
                    }
                }
            }

            if (params != null && !TextUtils.isEmpty(params.form_sonp)) {
                // Splitting "12_3_45_6_A1" gives five parts; only the first four are read as ints
                // below, and the sn part is not used here.
                String[] strs = params.form_sonp.split("_");
                List<Stroke> list = DbManager.getInstance().getStrokes(
                        Integer.parseInt(strs[0]),  // formBaseId
                        Integer.parseInt(strs[1]),  // formBasePageId
                        Integer.parseInt(strs[2]),  // formDefId
                        Integer.parseInt(strs[3])); // formRangeId
                cache:
                for (Stroke stroke : list) {
                    // Only the first dot decides where a stroke goes. It is read as "x,y" text, so
                    // "20.5,30" gives x 20.5 and y 30; any further parts are ignored.
                    String[] split = stroke.dots.get(0).split(",");
                    float x = Float.parseFloat(split[0]);
                    float y = Float.parseFloat(split[1]);
                    for (UnitInfo unitInfo : data.form_def_list) {
                        // RectF.contains counts the left and top edges as inside and the right and
                        // bottom edges as outside. With a unit rect of 10,10,100,50, the point
                        // 20,30 matches but 100,30 does not.
                        if (unitInfo.rect.contains(x, y)) {
                            // A point that lies inside a unit but in none of its ranges falls
                            // through to the next unit instead of stopping the search.
                            for (RangeInfo rangeInfo : unitInfo.form_range_list) {
                                if (rangeInfo.rect.contains(x, y)) {
                                    // 成功找到对应的题目,模仿json解析器添加成功.
                                    rangeInfo.coordinate_list.add(stroke.dots);
                                    // Jumps to the next stroke, so a matched stroke lands in
                                    // exactly one range and never reaches the delete call.
                                    continue cache;
                                }
                            }
                        }
                    }
                    // 点不在任何一题的范围里，所以删除掉
                    DbManager.getInstance().delStroke(stroke._id);
                }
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
