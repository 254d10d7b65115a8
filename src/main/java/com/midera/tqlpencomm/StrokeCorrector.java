/*
 * Cleans a live pen point stream by dropping isolated outlier points before they reach the caller.
 * Each Dot passed to correct_point gets absolute coordinates and is appended to the current stroke
 * in cache_strokes and to a window of at most three pending points in cache_points.
 * detect_fly_point then checks the window and may remove one point. Points leave late and as
 * copies: the oldest point of a clean window is released, and the whole window is released on a
 * pen-up. The distance threshold adapts to the mean point spacing of recent strokes, and
 * clearCache empties both buffers.
 */
package com.midera.tqlpencomm;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StrokeCorrector {

    public final static String version = "StrokeCorrector v0.6 2017/09/01 12:08";

    /**
     * Short aliases for the Dot types, used in every type test below.
     */
    private static final Dot.DotType ActionDown = Dot.DotType.PEN_DOWN;
    private static final Dot.DotType ActionMove = Dot.DotType.PEN_MOVE;
    private static final Dot.DotType ActionUp = Dot.DotType.PEN_UP;

    /**
     * Turn threshold in radians that is_invalidate_angle compares against the wrapped difference
     * of two segment directions.
     */
    private static final double max_limit_angle = 0.6981317007977318;

    private static final int cache_points_num = 3;
    /**
     * Number of strokes kept in cache_strokes, and the count that triggers a spacing recomputation
     * on pen-down.
     */
    private static final int reference_strokes_num = 3;
    /**
     * Multiplier from mean point spacing to the outlier distance threshold.
     */
    private static final double times_dist = 10;

    private String TAG = "ocr";

    private int call_times = 0;
    private int in_points = 0;
    private int out_points = 0;

    /**
     * Starts at 5, so max_limit_dist starts at 5 * 10 = 50; both are recomputed only when a
     * pen-down arrives with three strokes cached.
     */
    private double avg_point_dist = 5;
    private double max_limit_dist = avg_point_dist * times_dist;

    /**
     * Pending points not yet returned. After correct_point returns, it holds at most three points,
     * and they come from a single stroke.
     */
    private List<Dot> cache_points = new ArrayList<Dot>();
    /**
     * Recent strokes, oldest first, with the current stroke last; used for spacing averages and
     * trimmed when points are discarded.
     */
    private List<List<Dot>> cache_strokes = new ArrayList<List<Dot>>();

    /**
     * Builds a new Dot from the constructor fields only; ab_x and ab_y are not among the
     * constructor arguments.
     */
    private static Dot cloneDot(Dot p) {
        return new Dot(p.Counter, p.SectionID, p.OwnerID, p.BookID, p.PageID, p.timelong, p.x, p.y, p.fx, p.fy, p.force, p.angle, p.type);
    }

    /**
     * Mutates the caller's Dot in place by setting ab_x and ab_y, which every distance and angle
     * helper reads.
     */
    private Dot pre_process(Dot p) {
        in_points++;
        p.ab_x = Dot.toAbsolute(p.x, p.fx);
        p.ab_y = Dot.toAbsolute(p.y, p.fy);
        return p;
    }

    /**
     * Returns copies so later changes to cached points (type or force rewrites) do not reach
     * points already handed out; the counters feed the periodic log.
     */
    private List<Dot> post_process(List<Dot> ps) {
        List<Dot> out = new ArrayList<Dot>();
        for (Dot p : ps) {
            out.add(cloneDot(p));
        }
        out_points += ps.size();

        call_times++;
        if (call_times % 100 == 0) {
            Log.i(TAG, "detect_fly_point, in_points:" + in_points + ", out_points:" + out_points);
        }
        return out;
    }

    private static double dist_of_points(Dot p1, Dot p2) {
        double dx = p1.ab_x - p2.ab_x;
        double dy = p1.ab_y - p2.ab_y;
        return (Math.sqrt(dx * dx + dy * dy));
    }

    /**
     * Direction from p2 to p1 as returned by atan2, in (-π, π]; detect_fly_point maps it to [0,
     * 2π) before comparing.
     */
    private static double angle_of_points(Dot p1, Dot p2) {
        double dx = p1.ab_x - p2.ab_x;
        double dy = p1.ab_y - p2.ab_y;
        return Math.atan2(dy, dx);
    }

    /**
     * Wraps the difference so directions just either side of zero count as close: for 0.1 and 6.2
     * the raw difference is 6.1, the wrapped one about 0.18, so this returns false.
     */
    private static boolean is_invalidate_angle(double angle_1, double angle_2, double max_limit_angle) {
        double diff = Math.abs(angle_1 - angle_2);
        return Math.min(diff, Math.PI * 2 - diff) > max_limit_angle;
    }

    /**
     * Mean distance over consecutive point pairs of all cached strokes; strokes with fewer than
     * two points add nothing, and it returns 0 when there are no pairs, which the caller raises to
     * 5.
     */
    private static double average_sample_dist(List<List<Dot>> cache_strokes) {
        double total_dist = 0;
        int total_num = 0;
        for (int i = 0; i < cache_strokes.size(); ++i) {
            List<Dot> points = cache_strokes.get(i);
            for (int j = 1; j < points.size(); ++j) {
                Dot p_prev = points.get(j - 1);
                Dot p = points.get(j);
                double dist = dist_of_points(p_prev, p);
                total_dist += dist;
                total_num++;
            }
        }
        return total_num > 0 ? total_dist / total_num : 0;
    }

    /**
     * Shifts negative atan2 results up by 2π so all three angles lie in [0, 2π).
     */
    private static double normalize_angle(double angle) {
        return (angle < 0) ? angle + Math.PI * 2 : angle;
    }

    // Returns the index (0..2) of the fly point among the three points, or -1 if none is found.
    private int detect_fly_point(Dot head_point, Dot mid_point, Dot tail_point)
    {
        double dist_01 = dist_of_points(head_point, mid_point);
        double dist_02 = dist_of_points(head_point, tail_point);
        double dist_12 = dist_of_points(mid_point, tail_point);
        double angle_01 = angle_of_points(head_point, mid_point);
        double angle_02 = angle_of_points(head_point, tail_point);
        double angle_12 = angle_of_points(mid_point, tail_point);
        angle_01 = normalize_angle(angle_01);
        angle_02 = normalize_angle(angle_02);
        angle_12 = normalize_angle(angle_12);
        Log.i("Te", "detect_fly_point [value] dist_01:" + dist_01 + ", dist_02:" + dist_02 + ", dist_12:" + dist_12);
        Log.i("Te", "detect_fly_point [value] angle_01:" + angle_01 + ", angle_02:" + angle_02 + ", angle_12:" + angle_12);
        // Thresholds scale with max_limit_dist: at the initial 50 they are 25, 200 and 400.
        double near_dist = max_limit_dist / 2;
        double longlong_dist = max_limit_dist * 4;
        double very_longlong_dist = longlong_dist * 2;
        Log.i("TEST", "detect_fly_point [value] max_limit_dist:" + max_limit_dist + ", near_dist:" + near_dist
                + ", longlong_dist:" + longlong_dist + ", very_longlong_dist:" + very_longlong_dist);
        // Head flagged as a pen-down that jumps away: a sharp turn at the middle point, head far
        // from both others and the middle and tail close together.
        if (head_point.type == ActionDown && is_invalidate_angle(angle_01, angle_12, max_limit_angle) && (
                (dist_01 > max_limit_dist && dist_12 < near_dist && dist_02 > max_limit_dist)
                        || (dist_01 > longlong_dist && dist_12 < max_limit_dist && dist_02 > longlong_dist))) {
            Log.i("TEST3","1111111111");
            Log.i("TEST2", "detect_fly_point [0], (" + head_point.ab_x + "," + head_point.ab_y + "),(" + mid_point.ab_x
                    + "," + mid_point.ab_y + "),(" + tail_point.ab_x + "," + tail_point.ab_y + ")");
            return 0;
        }

        // This block only logs and never changes the result; since && binds tighter than ||, it
        // reads as (down and short-then-long pattern) or (down and tail far from both).
        if (head_point.type == ActionDown && (dist_01 < 4 && dist_12 > 4 && dist_02 > 10) || ((head_point.type == ActionDown)
                && (dist_12 > max_limit_dist) && (dist_02 > max_limit_dist) )){
            Log.i("TEST3","22222222222");
            Log.i("TEST2", "detect_fly_point [0]111111, (" + head_point.ab_x + "," + head_point.ab_y + "),(" + mid_point.ab_x
                    + "," + mid_point.ab_y + "),(" + tail_point.ab_x + "," + tail_point.ab_y + ")");
            Log.i("TEST2", "detect_fly_point [2]111122, (" + dist_01 + "),(" + dist_12 + "),(" + dist_02 + ")" + tail_point.Counter);
        }

        // Any of these three alternatives returns 1; only the first requires a pen-move middle
        // point and a sharp turn, while the other two test distances alone.
        if (( mid_point.type == ActionMove && is_invalidate_angle(angle_01, angle_12, max_limit_angle) && (dist_01
                > max_limit_dist && dist_12 > max_limit_dist && dist_02 < near_dist ))
                || (dist_01 > longlong_dist && dist_12 > longlong_dist && dist_02 < max_limit_dist)
                || (dist_01 > very_longlong_dist && dist_02 > very_longlong_dist && dist_12 < near_dist)) {
            Log.i("TEST3","3333333333");
            Log.i("TEST2", "detect_fly_point [1], (" + head_point.ab_x + "," + head_point.ab_y + "),(" + mid_point.ab_x
                    + "," + mid_point.ab_y + "),(" + tail_point.ab_x + "," + tail_point.ab_y + ")");
            return 1;
        }

        // Logging only; control always continues to the next check.
        if (tail_point.type == ActionMove && dist_02 > max_limit_dist) {
            if (cache_strokes.size() >= reference_strokes_num) {
                Log.i("TEST3","5555555555");
                Log.i("TEST2", "detect_fly_point [2]111111, (" + head_point.ab_x + "," + head_point.ab_y + "),(" + mid_point.ab_x
                        + "," + mid_point.ab_y + "),(" + tail_point.ab_x + "," + tail_point.ab_y + ")");
            }
        }

        // A pen-down head followed by a pen-move tail farther than max_limit_dist flags the tail.
        if (head_point.type == ActionDown && tail_point.type == ActionMove && (dist_02 > max_limit_dist)) {
            Log.i("TEST3","6666666666");
            Log.i("TEST2", " new ==========detect_fly_point [2]111111, (" + head_point.ab_x + "," + head_point.ab_y + "),(" + mid_point.ab_x
                    + "," + mid_point.ab_y + "),(" + tail_point.ab_x + "," + tail_point.ab_y + ")");
            return 2;
        }

        // Logging only, with no effect on the returned index.
        if (tail_point.type == ActionUp && (
                dist_01 < 4 && dist_12 > 4 && dist_02 > 10)){
            Log.i("TEST3","77777777777");
            Log.i("TEST2", "detect_fly_point [2]111111, (" + head_point.ab_x + "," + head_point.ab_y + "),(" + mid_point.ab_x
                    + "," + mid_point.ab_y + "),(" + tail_point.ab_x + "," + tail_point.ab_y + ")");
            Log.i("TEST2", "detect_fly_point [2]111122, (" + dist_01 + "),(" + dist_12 + "),(" + dist_02 + ")" + tail_point.Counter);
        }

        // Same geometry as the first check, but for a head point that is a pen-move, so outliers
        // inside a stroke are caught.
        if (head_point.type == ActionMove && is_invalidate_angle(angle_01, angle_12, max_limit_angle) && (
                                dist_01 > max_limit_dist && dist_12 < near_dist && dist_02 > max_limit_dist)){
            Log.i("TEST3","88888888888");
            Log.i("TEST2","find three points all over is pen_move------(dist_01 = " + dist_01 + ") > 50, (dist_12 = "
            + dist_12 + ") >25, (dist_02 = " + dist_02 + ") > 50");

            return 0;
        }

        return -1;
    }



    /**
     * Takes one point and returns the points now ready, possibly none; state carries over between
     * calls, so points must arrive in stream order.
     */
    public List<Dot> correct_point(Dot p) {
        Dot point = pre_process(p);

        Log.i(TAG, "correct_point,max_limit_dist:" + max_limit_dist + ", ab_x:" + point.ab_x + ", ab_y:" + point.ab_y);

        List<Dot> result = new ArrayList<Dot>();

        if (point.type == ActionDown) {

            // A pen-down while the previous stroke has no pen-up closes that stroke with a
            // synthetic pen-up cloned from its last point. The pending points plus that pen-up are
            // returned, and the new pen-down stays cached alone.
            if(cache_points.size() > 0) {
                Dot last_point = cache_points.get(cache_points.size() - 1);
                if (last_point.type != ActionUp) {
                    Log.i("TEST", "add pen_up-------------");
                    Dot up_point = cloneDot(last_point);
                    up_point.type = ActionUp;
                    Log.i("TEST", "增加一个PenUP，并且flush111---Counter = " + up_point.Counter + "----force = " + up_point.force);

                    this.cache_points.add(up_point);
                    this.cache_strokes.get(this.cache_strokes.size() - 1).add(up_point);

                    List<Dot> up_result = post_process(this.cache_points);

                    this.cache_points.clear();

                    List<Dot> new_down_strokes = new ArrayList<Dot>();
                    new_down_strokes.add(point);
                    // This path evicts the oldest stroke without recomputing the spacing average.
                    if (cache_strokes.size() >= reference_strokes_num) {
                        cache_strokes.remove(0);
                    }
                    this.cache_strokes.add(new_down_strokes);
                    Log.i("TEST", "增加一个PenUP，并且flush222------Counter = " + point.Counter + "---force = " + point.force);
                    this.cache_points.add(point);


                    return post_process(up_result);
                }
            }

            // Recomputes spacing from the three cached strokes before evicting one: a mean of 3.2
            // is raised to 5, giving 50; a mean of 8 gives 80.
            if (cache_strokes.size() >= reference_strokes_num) {
                Log.i("TEST","密集点阵-------------");
                avg_point_dist =  Math.max(5, average_sample_dist(cache_strokes));
                max_limit_dist = avg_point_dist * times_dist;
                cache_strokes.remove(0);
            }

            List<Dot> points = new ArrayList<Dot>();
            points.add(point);
            cache_strokes.add(points);
        }
        else {
            // A move or up with no stroke yet cached opens a stroke, so cache_strokes.get below
            // always has a last element.
            if (cache_strokes.isEmpty()) {
                Log.i("TEST","cache_strokes.isEmpty()-------------");
                List<Dot> points = new ArrayList<Dot>();
                points.add(point);
                cache_strokes.add(points);
            }
            else {
                Log.i("TEST","cache_strokes.!!!isEmpty()-------------");
                cache_strokes.get(cache_strokes.size() -1).add(point);
            }
        }

        Log.i("TEST","normal add point---Counter = " + point.Counter + "----force = " + point.force);
        cache_points.add(point);

        // A pen-up arriving alone has no stroke body to end, so it is dropped from both buffers
        // and nothing is returned.
        if (cache_points.size() == 1) {
            Dot head_point = cache_points.get(0);
            if (head_point.type == ActionUp) {
                Log.i("TEST","detect_fly_point [rm 1], (head_point.Conuter = " + head_point.Counter + "----" + head_point.ab_x + "," + head_point.ab_y +")");
                cache_points.clear();

                if(!cache_strokes.isEmpty()){
                    List<Dot> last_stroke = cache_strokes.get(cache_strokes.size() -1);
                    last_stroke.remove(last_stroke.size()-1);
                }

                return post_process(result);
            }
        }

        // A pen-down immediately followed by a pen-up farther away than max_limit_dist is
        // discarded as a whole stroke.
        if (cache_points.size() == 2) {
            Dot head_point = cache_points.get(0);
            Dot tail_point = cache_points.get(1);
            if (head_point.type == ActionDown && tail_point.type == ActionUp) {
                if ((dist_of_points(head_point, tail_point) > max_limit_dist)) {

                    cache_points.clear();
                    cache_strokes.remove(cache_strokes.size() - 1);

                    Log.i("TEST","detect_fly_point [rm 2], (head_point.Conuter = " + head_point.Counter + "----" + head_point.ab_x + "," + head_point.ab_y +")"
                            +",(" + tail_point.ab_x + "," + tail_point.ab_y + ")" );
                    return post_process(result);
                }
            }
        }

        if (cache_points.size() == 3) {
            Dot head_point = cache_points.get(0);
            Dot mid_point = cache_points.get(1);
            Dot tail_point = cache_points.get(2);
            int detect_result = detect_fly_point(head_point, mid_point, tail_point);
            // If a whole three-point stroke (down, move, up) contains an outlier, the stroke is
            // dropped entirely instead of trimmed.
            if (detect_result != -1 && head_point.type == ActionDown && mid_point.type == ActionMove && tail_point.type == ActionUp) {
                cache_points.clear();
                cache_strokes.remove(cache_strokes.size() - 1);
                Log.i("TEST","detect_fly_point [rm 3], (head_point.Conuter = " + head_point.Counter + "----" + head_point.ab_x + "," + head_point.ab_y +")"
                        +",(" + mid_point.ab_x + "," + mid_point.ab_y + ")"
                        +",(" + tail_point.ab_x + "," + tail_point.ab_y + ")" );
                return post_process(result);
            }else if(detect_result != -1){

                // Keeps the stroke boundaries when the flagged point is the pen-down or pen-up:
                // the neighbour inherits that type, and a new pen-up also gets zero force.
                if(cache_points.get(detect_result).type == ActionDown && detect_result < 3){

                    Log.i("TEST", "如果删除的是Down点，则置下一个点作为Down点---" + cache_points.get(detect_result +1));
                    cache_points.get(detect_result +1).type = ActionDown;
                } else if(cache_points.get(detect_result).type == ActionUp && detect_result > 1){
                    Log.i("TEST", "如果删除的是Up点，则置上一个点作为Up点---" + cache_points.get(detect_result - 1));
                    cache_points.get(detect_result -1).type = ActionUp;
                    cache_points.get(detect_result -1).force = 0;
                }

                List<Dot> last_stroke = cache_strokes.get(cache_strokes.size() - 1);
                // The window is the tail of the current stroke, so index r sits (3 - r) from the
                // end: r = 0 removes the third-last entry and r = 2 the last.
                last_stroke.remove(last_stroke.size() -(3- detect_result));
                cache_points.remove(detect_result);
            }

            // With a clean window and no pen-up, only the oldest point is released, so output runs
            // two points behind input.
            if(detect_result == -1 && p.type != ActionUp){
                if(cache_points.size() > 0){
                    result.add(cache_points.get(0));
                }
                Log.i("TEST", "无异常点且非强制刷新，则缓存最前点作为输出---" + result +"---" + "result.size = " + result.size());
                cache_points.remove(0);
                return post_process(result);
            }
        }

        // A pen-up releases everything still pending, including the pen-up itself and what remains
        // after a removal.
        if ( p.type == ActionUp) {
            List<Dot> flush_cache_points = post_process(this.cache_points);
            Log.i("TEST","强制刷新缓存---" + flush_cache_points+ "---result.size = " + flush_cache_points.size());
            cache_points.clear();
            return post_process(flush_cache_points);
        }
        // Reached with an empty result when the window is not yet full or a point was just removed
        // without a pen-up.
        return post_process(result);
    }

    /**
     * Resets only the buffers; the adapted max_limit_dist and the counters are kept.
     */
    public void clearCache() {
        this.cache_points.clear();
        this.cache_strokes.clear();
    }

}
