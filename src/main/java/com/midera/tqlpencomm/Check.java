/*
 * Filters and corrects a live stream of pen dots one call at a time. CheckDot keeps the current
 * stroke in srcDots and returns, in the reused effectDots list, the dots that are ready to pass
 * on. Pen-state changes and exact repeats are settled first. While the pen moves, judge examines
 * the five newest buffered dots and releases the third-newest, often pulled onto its predecessor,
 * so output trails input by two dots. On pen-up, judgeless corrects a whole stroke of at most five
 * dots and judgeend the last three dots of a longer one, after which the buffer is emptied. No new
 * Dot is ever created: the helpers overwrite coordinates of existing Dot objects in place, and a
 * position is the integer field plus the fraction field divided by 128.
 */
package com.midera.tqlpencomm;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance carries the unfinished stroke of one dot stream from call to call in its two
 * lists, so dots from two streams fed into one instance would be mixed into the same window.
 */
public class Check {

    /**
     * Segment-length threshold in coordinate units, where a coordinate is the integer field plus
     * the fraction field / 128; most tests compare against DISTANCE (4) or 2*DISTANCE (8) to tell
     * short segments from jumps.
     */
    int DISTANCE = 4;
    /**
     * Angle threshold in degrees, read only in judgeless's five-dot case; since angle() gives
     * about 180 for a straight run, 140 marks a moderate bend.
     */
    int ANGLE = 140;
    /**
     * Small-distance threshold, used as is (0.5) and as 0.2*mindis (0.1) and 0.5*mindis (0.25), as
     * lower bounds a segment must exceed before some corrections apply.
     */
    float mindis = 0.5f;

    private List<Dot>srcDots = new ArrayList<>();       //当前笔画检测所用坐标
    /**
     * CheckDot clears this list at its start and returns this very object, so a caller that keeps
     * the returned list sees it emptied and refilled by the next call and must copy it to keep the
     * contents.
     */
    private List<Dot>effectDots = new ArrayList<>();    //有效点坐标

    /**
     * Takes one incoming dot and returns the dots now ready for output: none, one, three, or a
     * whole corrected stroke tail. The incoming dot's type may be rewritten, and dots already
     * buffered or already returned may be moved or retyped, because every correction acts on the
     * Dot objects themselves.
     */
    public List<Dot> CheckDot(Dot point)
    {
        // Emptied rather than replaced, since judge, judgeless and judgeend append to and return
        // this same list.
        effectDots.clear();
        int count = srcDots.size();
        // The first dot into an empty buffer is only stored, since nothing can be judged from one
        // point, and an empty list comes back.
        if(count == 0)
        {
            srcDots.add(point);
            return effectDots;
        } else if(count > 0) {
            Dot lastDot = srcDots.get(srcDots.size() - 1);
            // A move arriving right after a stored pen-up starts a new stroke, so it is relabelled
            // PEN_DOWN before the checks below look at its type.
            if(lastDot.type == Dot.DotType.PEN_UP && point.type == Dot.DotType.PEN_MOVE)
            {
                point.type = Dot.DotType.PEN_DOWN;
            }
            // Two pen-downs in a row, with a nonzero Counter on the stored one, close the old
            // stroke: the stored dot becomes a PEN_UP with Counter raised by one, is returned
            // alone, and the buffer restarts with the new dot. A Counter of zero skips this
            // branch, and the new down then goes through the normal path below.
            if((lastDot.type == Dot.DotType.PEN_DOWN && point.type == Dot.DotType.PEN_DOWN) && lastDot.Counter != 0){
                lastDot.type = Dot.DotType.PEN_UP;
                lastDot.Counter += 1;
                srcDots.add(lastDot);
                effectDots.add(lastDot);
                srcDots.clear();
                srcDots.add(point);
                return effectDots;
            }
            // A pen-down right after a move is treated as a stroke boundary: the stored move is
            // retyped as PEN_UP with Counter raised by one and returned alone. Any other dots
            // still buffered before it are cleared without being returned, and the buffer restarts
            // with the new down.
            if(lastDot.type == Dot.DotType.PEN_MOVE && point.type == Dot.DotType.PEN_DOWN) {
                lastDot.type = Dot.DotType.PEN_UP;
                lastDot.Counter += 1;
                srcDots.add(lastDot);
                effectDots.add(lastDot);
                srcDots.clear();
                srcDots.add(point);
                return effectDots;
            }
            // An exact repeat of the stored dot, compared field by field in Equals, is dropped
            // with nothing emitted; a repeated pen-up is dropped here too and then does not close
            // the stroke.
            if(Equals(lastDot, point))
            {
                return effectDots;
            }
        }
        int m = srcDots.size();
        // A pen-up ends the stroke: it joins the buffer, the dots not yet released are corrected
        // and returned together, and the buffer is emptied for the next stroke.
        if(point.type == Dot.DotType.PEN_UP)
        {
            if(!Equals(srcDots.get(m-1), point))
            {
                srcDots.add(point);
            }
            // At most five dots with the pen-up included means judge never ran, so judgeless
            // handles all of them; four moves plus the pen-up gives 5 and goes there. At 6, judge
            // already released the first three at len 5 and judgeend finishes the last three.
            if(srcDots.size() <= 5)
            {
                // The helpers return the list they were given, so effectDots keeps pointing at the
                // same object.
                effectDots = judgeless(effectDots, srcDots);
            } else {
                effectDots = judgeend(effectDots, srcDots);
            }
            // This also discards the corrected entries judgeless and judgeend wrote back into
            // srcDots; only the returned list carries them on.
            srcDots.clear();
        } else {
            srcDots.add(point);
            // From the fifth buffered dot on, each non-up dot triggers one judge call over the
            // newest five, releasing the dot two places behind the newest; at len 5 the two oldest
            // dots are released with it.
            if(srcDots.size() >= 5)
            {
                effectDots = judge(effectDots, srcDots);
            }
        }
        return effectDots;
    }

    /**
     * Corrects and releases the middle dot of the five newest buffered dots. The first matching
     * return wins; most branches either release mainDot as it is or pull it onto lastDot1 via
     * lastDotMod. Changes to nextDot1 or nextDot2 only prepare later windows, where those dots
     * become mainDot.
     */
    private List<Dot> judge(List<Dot> effectDots, List<Dot> srcDots)
    {
        int len = srcDots.size();
        // (x2, y2),(x1, y1),(x,y),(x3,y3),(x4,y4)
        Dot mainDot = srcDots.get(len-3);
        Dot lastDot1 = srcDots.get(len-4);
        Dot lastDot2 = srcDots.get(len-5);
        Dot nextDot1 = srcDots.get(len-2);
        Dot nextDot2 = srcDots.get(len-1);

        // dis1–dis4 are the four consecutive segment lengths and ang1–ang3 the bends at lastDot1,
        // mainDot and nextDot1 (180 is straight); they are computed once here and keep these
        // values after the moves below, while fresh angle() calls see moved positions.
        float dis1 = dis(lastDot2, lastDot1);
        float dis2 = dis(lastDot1, mainDot);
        float dis3 = dis(mainDot,nextDot1);
        float dis4 = dis(nextDot1,nextDot2);
        float ang1 = angle(lastDot2, lastDot1, mainDot);
        float ang2 = angle(lastDot1, mainDot, nextDot1);
        float ang3 = angle(mainDot, nextDot1, nextDot2);
        // Only the first window of a stroke (buffer of exactly five) also corrects and releases
        // the two oldest dots, since no later window will have them in the middle.
        if(len == 5){
            // Page mismatches among the first three dots are settled by majority: a first dot
            // disagreeing with a matching second and third takes their page, and a second dot
            // disagreeing with a matching first and third takes theirs.
            if ( lastDot2.PageID != lastDot1.PageID && lastDot1.PageID == mainDot.PageID ){
                lastDot2.PageID = mainDot.PageID;
            }
            if ( lastDot2.PageID != lastDot1.PageID && lastDot2.PageID == mainDot.PageID ){
                lastDot1.PageID = lastDot2.PageID;
            }

            // First and second segments both over 8 mark lastDot1 as a stray, so it is snapped
            // onto mainDot, 0.01 short on each axis.
            if(dis1> 2*DISTANCE &&  dis2 > 2 *DISTANCE){
                lastDot1 = firstDotMod(lastDot1, mainDot, nextDot1);
            }
            // A long first segment followed by a short one with a sharp bend, or a first segment
            // over ten times the second, marks the very first dot as the outlier and pulls it onto
            // lastDot1.
            if(dis1 > 2*DISTANCE && dis2 < 2*DISTANCE
                    && (ang1 < 120 || dis1 > 10 * dis2)){
                lastDot2 = firstDotMod(lastDot2, lastDot1, mainDot);
            }
            // With dis1 over 4, a long second segment and a bend under 60 move lastDot1 onto
            // mainDot; otherwise a long third segment with sharp angles seen from lastDot2 moves
            // both mainDot and lastDot1 onto nextDot1.
            if(dis1 > DISTANCE){
                if(dis2 > 2*DISTANCE && ang1 < 60){
                    lastDot1 = firstDotMod(lastDot1, mainDot, nextDot1);
                } else if(dis3 > DISTANCE && (angle(lastDot2, lastDot1, nextDot1) < 60 || angle(lastDot2, mainDot, nextDot1) < 60)){
                    mainDot = firstDotMod(mainDot,nextDot1,nextDot2);
                    lastDot1 = firstDotMod(lastDot1,nextDot1,nextDot2);
                }
            } else {
                // With a short first segment, a jump over 8 into mainDot followed by a short step,
                // plus a sharp bend or a second segment over five times both neighbours, moves
                // lastDot1 onto mainDot and then lastDot2 onto that moved lastDot1, about 0.01 and
                // 0.02 short of mainDot.
                if(dis2 > 2*DISTANCE && dis3 < 2*DISTANCE && (ang1 < 120 || (dis2 > 5*dis1 && dis2> 5* dis3))){
                    lastDot1 = firstDotMod(lastDot1, mainDot, nextDot1);
                    lastDot2 = firstDotMod(lastDot2, lastDot1, mainDot);
                }
            }
            // An angle over 150 at mainDot seen from lastDot2 means the first, middle and fourth
            // dots line up without lastDot1, so lastDot1 is moved onto mainDot.
            if(dis1 > DISTANCE && dis2 > DISTANCE && ang1 < 120 && (angle(lastDot2, mainDot, nextDot1) > 150)){
                lastDot1 = firstDotMod(lastDot1, mainDot, nextDot1);
            }
            // lastDot2 and mainDot under 0.1 apart with a turn under 30 at lastDot1 form an
            // out-and-back spike, so lastDot1 is pulled onto mainDot.
            if(dis1 > 2 && dis2 > 2 && dis(lastDot2, mainDot) < 0.1 && ang1 < 30){
                lastDot1 = firstDotMod(lastDot1, mainDot, nextDot1);
            }
            // When every sharp-angle test from lastDot2 holds, the middle dots double back:
            // mainDot moves onto nextDot1 and lastDot1 onto the moved mainDot.
            if(dis1> mindis && dis2 > mindis && dis3 > mindis && ang3 < 150 && angle(lastDot2, lastDot1, nextDot1) < 60 && angle(lastDot2, mainDot, nextDot1) < 60 && angle(lastDot2, lastDot1, nextDot2) < 60 && angle(lastDot2, mainDot, nextDot2) < 60){
                mainDot = firstDotMod(mainDot, nextDot1, nextDot2);
                lastDot1 = firstDotMod(lastDot1, mainDot, nextDot1);
            }
            // For first and second segments both under 4 (above small lower bounds), four angle
            // patterns each move lastDot1 onto mainDot; more than one may fire, each seeing the
            // previous move.
            if(dis1 > 0.4 && dis1 < DISTANCE && dis2 > 0.2 && dis2 < DISTANCE){
                if(ang1 < 135 && ang1 > 90 && ang2 < 150 && ang3 < 150 && angle(lastDot2, mainDot, nextDot1) > 150){
                    lastDot1 = firstDotMod(lastDot1, mainDot, nextDot1);
                }
                if(ang1 > 30 && ang1 < 90 && angle(lastDot2, mainDot, nextDot1) > 150 && ang2 < 120){
                    lastDot1 = firstDotMod(lastDot1, mainDot, nextDot1);
                }
                if(dis1 < 1 && dis2 < 1 && ang1 > 30 && ang1 < 60){
                    lastDot1 = firstDotMod(lastDot1, mainDot, nextDot1);
                }
                if(ang1 < 30 && dis(lastDot2, mainDot) < 1 && angle(lastDot2, mainDot, nextDot1) < 120 && ang2 < 150){
                    lastDot1 = firstDotMod(lastDot1, mainDot, nextDot1);
                }
            }

            // A first segment far longer than the second, or a sharp first bend with a much
            // shorter second segment or a nearly straight second bend, moves lastDot2 onto
            // lastDot1, but only when both segments exceed 0.05.
            if((dis1 > 10 * dis2 && dis2 > 0.015) || (ang1 < 120 && (dis1 > 4 * dis2 || ang2 > 150))){
                if(dis1 > 0.05 && dis2 > 0.05){
                    lastDot2 = firstDotMod(lastDot2, lastDot1, mainDot);
                }
            }

            // Segments under 1 with a sharp first bend and a straight second one also treat
            // lastDot2 as the stray and move it onto lastDot1.
            if(dis1 > 0.2*mindis && dis2 > 0.5 * mindis && dis1 < 1 && dis2 < 1 && dis3 < 1 && ang1 < 90 && ang2 > 150 && angle(lastDot2, mainDot, nextDot1) < 120){
                lastDot2 = firstDotMod(lastDot2, lastDot1, mainDot);
            }



            // Each add at an index followed by removing the next index replaces that entry without
            // changing the list length: with len 5, add(0, lastDot2) shifts the old first entry to
            // index 1 and remove(1) drops it. Every replacement below uses the same pair.
            srcDots.add(len-5, lastDot2);
            srcDots.remove(len - 5 + 1);
            srcDots.add(len-4, lastDot1);
            srcDots.remove(len -4 + 1);
            // The two oldest dots are released ahead of mainDot, which one of the branches below
            // always appends, so the first window returns three dots.
            effectDots.add(lastDot2);
            effectDots.add(lastDot1);
        }
        // These page checks run on every window: a mainDot whose page differs from agreeing
        // neighbours lastDot1 and nextDot1 takes their page.
        if((lastDot1.PageID == nextDot1.PageID) && !(mainDot.PageID == lastDot1.PageID || mainDot.PageID == nextDot1.PageID)){
            mainDot.PageID = lastDot1.PageID;
        }
        // When the middle three dots agree, both outer dots are set to their page; when the first
        // three agree, the next two follow.
        if((lastDot1.PageID == mainDot.PageID && mainDot.PageID == nextDot1.PageID) && (lastDot2.PageID != mainDot.PageID || nextDot2.PageID != mainDot.PageID))
        {
            lastDot2.PageID = mainDot.PageID;
            nextDot2.PageID = mainDot.PageID;

        }
        if((lastDot2.PageID == mainDot.PageID && mainDot.PageID == lastDot1.PageID) && (nextDot2.PageID != mainDot.PageID || nextDot1.PageID != mainDot.PageID))
        {
            nextDot1.PageID = mainDot.PageID;
            nextDot2.PageID = mainDot.PageID;
        }
        if((lastDot2.PageID == mainDot.PageID && mainDot.PageID == lastDot1.PageID) && (lastDot1.PageID != mainDot.PageID || lastDot2.PageID != mainDot.PageID))
        {
            lastDot1.PageID = mainDot.PageID;
            lastDot2.PageID = mainDot.PageID;
        }
        // From here one outcome is chosen for mainDot. Segments over 2 on both sides whose ends
        // lastDot1 and nextDot1 lie under 0.5 apart form a spike, so mainDot is pulled onto
        // lastDot1 plus 0.01 before release.
        if(dis2 > 2 && dis3 > 2 && dis(lastDot1,nextDot1) < 0.5){
            mainDot = lastDotMod(lastDot2, lastDot1, mainDot);
            srcDots.add(len-3,mainDot);
            srcDots.remove(len+1-3);
            effectDots.add(mainDot);
            return effectDots;
        } else if(dis2 > 2 *DISTANCE && dis3 < 1 && dis4 > 2*DISTANCE) {
            Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
            Dot next = lastDotMod(lastDot1, cur,nextDot1);
            srcDots.add(len-3,cur);
            srcDots.remove(len+1-3);
            srcDots.add(len-2,next);
            srcDots.remove(len+1-2);
            effectDots.add(cur);
            return effectDots;
        } else if(dis2 > DISTANCE && dis3 > DISTANCE && ang2 < 30){
            Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
            srcDots.add(len-3,cur);
            srcDots.remove(len+1-3);
            effectDots.add(cur);
            return effectDots;
        } else if(ang1 > 160 && ang2 > 160 && ang3 > 160)
        {
            srcDots.add(len-3,mainDot);
            srcDots.remove(len+1-3);
            effectDots.add(mainDot);
            return effectDots;
        } else if(dis1 < 0.016 && dis2 >120 && dis3 < 2*DISTANCE && dis3 < 10* dis4 && dis2 < 2*DISTANCE) {
            srcDots.add(len-3,mainDot);
            srcDots.remove(len+1-3);
            effectDots.add(mainDot);
            return effectDots;
        }else if(angle(lastDot2, mainDot, nextDot2) < 90 && ang2 > 120){
            srcDots.add(len-3,mainDot);
            srcDots.remove(len+1-3);
            effectDots.add(mainDot);
            return effectDots;
        } else if(angle(lastDot2, mainDot, nextDot2) < 60 && ang2 > 90){
            srcDots.add(len - 3, mainDot);
            srcDots.remove(len + 1 - 3);
            effectDots.add(mainDot);
            return effectDots;
        } else if(angle(lastDot2, mainDot, nextDot2) < 60 && ang1 > 150 && ang3 > 150){
            srcDots.add(len - 3, mainDot);
            srcDots.remove(len + 1 - 3);
            effectDots.add(mainDot);
            return effectDots;
        } else if(ang2 > angle(lastDot2, mainDot, nextDot1) && ang2 > angle(lastDot1, mainDot, nextDot2) && angle(lastDot2, mainDot, nextDot2) < 90){
            srcDots.add(len - 3, mainDot);
            srcDots.remove(len + 1 - 3);
            effectDots.add(mainDot);
            return effectDots;
        } else if(ang1 > 150 & angle(lastDot2, mainDot, nextDot2) > 150 && ang3 < 90){
            srcDots.add(len - 3, mainDot);
            srcDots.remove(len + 1 - 3);
            effectDots.add(mainDot);
            return effectDots;
        }else if(ang2 > 160 && (ang1 > 150 || ang3 > 150)){
            srcDots.add(len - 3, mainDot);
            srcDots.remove(len + 1 - 3);
            effectDots.add(mainDot);
            return effectDots;
        }else if(dis1 > 0.016 && dis2 < DISTANCE && dis3 < DISTANCE && ((dis2 > 0.2*mindis && dis3 > 0.2 * mindis) || (dis2 > 1 && dis3 > 0.02) || (dis3 > 1 && dis2 > 0.02))){
            if(ang2 < 30 && (ang1 > 150 || ang3 > 150) && (angle(lastDot2, lastDot1, nextDot2) <60 || angle(lastDot2, nextDot1, nextDot2) < 60)){
                srcDots.add(len - 3, mainDot);
                srcDots.remove(len + 1 - 3);
                effectDots.add(mainDot);
                return effectDots;
            }else if(ang2 < 30 && (ang1 < 120 || ang3 < 120)){
                Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                srcDots.add(len-3,cur);
                srcDots.remove(len+1-3);
                effectDots.add(cur);
                return effectDots;
            }else if(ang3 > ang2 && ang2 > 30 && ang2 < 60 && (ang1 < 120 || ang3 < 120 ||(ang1 < 150 && ang3 < 150 && (angle(lastDot2, lastDot1, nextDot1) >135 || angle(lastDot2, lastDot1, nextDot2) > 135 || angle(lastDot2, nextDot1, nextDot2) > 135 || angle(lastDot1, nextDot1, nextDot2) > 135)))){
                Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                srcDots.add(len-3,cur);
                srcDots.remove(len+1-3);
                effectDots.add(cur);
                return effectDots;
            }else if(ang3 > 75 && (ang2 < ang3 || ang2 < ang1)){
                if(ang2 > 90 && ang2 < 120 && (ang1 > 150 || ang3 > 150) && (angle(lastDot2, lastDot1, nextDot2) < 90 || angle(lastDot1, nextDot1, nextDot2) < 90)){
                    srcDots.add(len - 3, mainDot);
                    srcDots.remove(len + 1 - 3);
                    effectDots.add(mainDot);
                    return effectDots;
                } else if(ang2 > 90 && ang2 < 120 && (ang1 < 150 || ang3 < 150) && (angle(lastDot2, lastDot1, nextDot1) >150 || angle(lastDot2, lastDot1, nextDot2) >150 || angle(lastDot2, nextDot1, nextDot2)>150 || angle(lastDot1, nextDot1, nextDot2) > 150)){
                    Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                    srcDots.add(len-3,cur);
                    srcDots.remove(len+1-3);
                    effectDots.add(cur);
                    return effectDots;
                } else if(ang2 > 120 && ang2 < 150 && ang1 < 150 && ang3 < 150 && angle(lastDot2, lastDot1, nextDot1) > 150 && angle(lastDot1, nextDot1, nextDot2)>150 && angle(lastDot2, lastDot1, nextDot2) > 150 && angle(lastDot2, nextDot1, nextDot2) > 150){
                    Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                    srcDots.add(len-3,cur);
                    srcDots.remove(len+1-3);
                    effectDots.add(cur);
                    return effectDots;
                } else if(ang2 > 60 && ang2 < 120 && ang3>90 && (ang1 < 150 || ang3 < 150) && (angle(lastDot2, lastDot1, nextDot1) > 150 || angle(lastDot2, lastDot1, nextDot2) > 150 || angle(lastDot2, nextDot1, nextDot2)>150 || angle(lastDot1, nextDot1, nextDot2) > 150)){
                    Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                    srcDots.add(len-3,cur);
                    srcDots.remove(len+1-3);
                    effectDots.add(cur);
                    return effectDots;
                }else if (ang2 < 120 && ang2 > 60 && ang1 > 150 && ang3 > 150 && (angle(lastDot2, lastDot1, nextDot1) > 160 || angle(lastDot1, nextDot1, nextDot2) > 160 )){
                    Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                    srcDots.add(len-3,cur);
                    srcDots.remove(len+1-3);
                    effectDots.add(cur);
                    return effectDots;
                }else if(ang2 < 90 && (ang1 > 150 || ang3 > 150) && (angle(lastDot2, lastDot1, nextDot1) > 120 || angle(lastDot1, nextDot1, nextDot2) > 120)){
                    Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                    srcDots.add(len-3,cur);
                    srcDots.remove(len+1-3);
                    effectDots.add(cur);
                    return effectDots;
                }else if(ang2 < 150 && ang1 > 150 && ang3 > 150 && angle(lastDot2, lastDot1, nextDot1) > 160 && angle(lastDot2, lastDot1, nextDot2) > 160 && angle(lastDot2, nextDot1, nextDot2) > 160 && angle(lastDot1, nextDot1, nextDot2) > 160){
                    Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                    srcDots.add(len-3,cur);
                    srcDots.remove(len+1-3);
                    effectDots.add(cur);
                    return effectDots;
                } else if(ang2 < 150 && (ang1 > 150 || ang3 > 150) && angle(lastDot2, lastDot1, nextDot1) > 150 && angle(lastDot2, lastDot1, nextDot2) > 150 && angle(lastDot2, nextDot1, nextDot2) > 150 && angle(lastDot1, nextDot1, nextDot2) > 150){
                    Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                    srcDots.add(len - 3, cur);
                    srcDots.remove(len + 1 - 3);
                    effectDots.add(cur);
                    return effectDots;
                } else if(ang2 > 150 && ang2 < 160 && ang1 > 160 && ang3 > 150 && (angle(lastDot2, lastDot1, nextDot1) > 160 && angle(lastDot2, lastDot1, nextDot2) > 160 || angle(lastDot2, nextDot1, nextDot2) > 160 && angle(lastDot1, nextDot1, nextDot2) > 160)){
                    Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                    srcDots.add(len - 3, cur);
                    srcDots.remove(len + 1 - 3);
                    effectDots.add(cur);
                    return effectDots;
                }else if((ang2 < 150 && angle(lastDot2, lastDot1, nextDot1) > 170) || angle(lastDot1, nextDot1, nextDot2) > 170){
                    Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                    srcDots.add(len - 3, cur);
                    srcDots.remove(len + 1 - 3);
                    effectDots.add(cur);
                    return effectDots;
                } else if(dis2 > 0.5 && dis3 > 0.5 && ang2 > 120 && ang2 < 160 && (ang1 < 150 || ang3 < 150)&& (angle(lastDot2, lastDot1, nextDot1) > 160 && angle(lastDot2, lastDot1, nextDot2) > 160 || angle(lastDot2, nextDot1, nextDot2) > 160 && angle(lastDot1, nextDot1, nextDot2) > 160)){
                    Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                    srcDots.add(len - 3, cur);
                    srcDots.remove(len + 1 - 3);
                    effectDots.add(cur);
                    return effectDots;
                }
            }
        }
        // Fallback checks, reached when nothing above returned: a bend between 60 and 120 between
        // two segments over 4 pulls mainDot onto lastDot1.
        if(dis2 > DISTANCE && dis3 > DISTANCE && ang2 > 60 && ang2 < 120 && (angle(lastDot2, lastDot1, nextDot1) > 150 || angle(lastDot2, lastDot1, nextDot2) < 150 || angle(lastDot2, nextDot1, nextDot2) > 150 || angle(lastDot1, nextDot1, nextDot2) > 150)){
            Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
            srcDots.add(len - 3, cur);
            srcDots.remove(len + 1 - 3);
            effectDots.add(cur);
            return effectDots;
        } else if(dis2 > DISTANCE && dis3 > DISTANCE && ang2 < 60 && dis1< 1 && dis2 < 1) {
            //如果前后两个方向都存在骤变，说明该点为拐点，优先取前一个点
            Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
            srcDots.add(len - 3, cur);
            srcDots.remove(len + 1 - 3);
            effectDots.add(cur);
            return effectDots;
        } else if(dis2 > DISTANCE && dis2 < 1 && dis3 > DISTANCE){
            if(angle(lastDot2, lastDot1, nextDot2) > 120)
            {
                Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
                Dot next = lastDotMod(lastDot1, cur,nextDot1);
                srcDots.add(len-3,cur);
                srcDots.remove(len+1-3);
                srcDots.add(len-2,next);
                srcDots.remove(len+1-2);
                effectDots.add(cur);
                return effectDots;
            }
        }
        // Either adjacent segment over 4 with a bend under 90 also pulls mainDot back onto
        // lastDot1.
        if((dis2 > DISTANCE || dis3 > DISTANCE) && ang2< 90 && (angle(lastDot2, lastDot1, nextDot1) > 150 || angle(lastDot2, lastDot1, nextDot2) < 150 || angle(lastDot2, nextDot1, nextDot2) > 150 || angle(lastDot1, nextDot1, nextDot2) > 150)){
            Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
            srcDots.add(len - 3, cur);
            srcDots.remove(len + 1 - 3);
            effectDots.add(cur);
            return effectDots;
        } else if(angle(lastDot1, mainDot, nextDot2) < 30 && angle(lastDot1, nextDot1, nextDot2) < 30)
        {
            //如果点前后两个走到和当前走的方向相反，说明是乱点，取前一个点
            Dot cur = lastDotMod(lastDot2, lastDot1,mainDot);
            Dot next = lastDotMod(lastDot1, cur,nextDot1);
            srcDots.add(len-3,cur);
            srcDots.remove(len+1-3);
            srcDots.add(len-2,next);
            srcDots.remove(len+1-2);
            effectDots.add(cur);
            return effectDots;
        }else {
            effectDots.add(mainDot);
            return effectDots;
        }
    }

    /**
     * Corrects a complete stroke of one to five dots at pen-up and returns all of them in order.
     * Each size has its own rule set; edits go through the mod helpers or direct field writes on
     * the same Dot objects, and for two to five dots srcDots is rebuilt from the final references
     * before returning.
     */
    private List<Dot> judgeless(List<Dot> effectDots, List<Dot> srcDots)
    {
        Dot last1, cur, next, next1, next2;
        // A single dot is returned untouched.
        if(srcDots.size() == 1)
        {
            cur = srcDots.get(0);
            effectDots.add(cur);
            return effectDots;
        } else if(srcDots.size() == 2)  //没有转折点
        {
            last1 = srcDots.get(0);
            next = srcDots.get(1);
            float tmpDis = dis(srcDots.get(0), srcDots.get(1));
            // Two dots farther apart than 4 count as a jump, so the second is placed one 1/128
            // step from the first on each axis: a first dot at x 3, fx 10 gives a second at x 3,
            // fx 11.
            if(tmpDis > 4)
            {
                next.x = last1.x;
                next.fx = last1.fx + 1;
                next.y = last1.y;
                next.fy = last1.fy + 1;
            }
            srcDots.clear();
            srcDots.add(last1);
            srcDots.add(next);
            effectDots.add(last1);
            effectDots.add(next);

        } else if(srcDots.size() == 3)      //有一个转折点
        {
            last1 = srcDots.get(0);
            cur = srcDots.get(1);
            next = srcDots.get(2);
            float dis1 = dis(last1, cur);
            float dis2 = dis(cur, next);
            float ang  = angle(last1, cur, next);
            // Three dots: with a long first and short second segment, a sharp bend and a 5:1
            // length ratio move the first dot onto the middle one; with both long, a sharp bend of
            // near-equal segments, or any bend under 30, moves the middle dot to the midpoint of
            // its neighbours.
            if(dis1 > DISTANCE)
            {
                if(dis2 < DISTANCE)
                {
                    if(ang < 120 && dis1 > 5 * dis2)
                    {
                        last1 = firstDotMod(last1, cur, next);
                    }
                } else {
                    if((ang < 120 && Math.abs(dis1 -dis2) < 1) ||(ang < 30))
                    {
                        cur = middleDotMod(last1, cur, next);
                    }
                }

            } else {
                // With a short first segment, a much longer second one pulls the last dot back
                // onto the middle; when both are short, a 10:1 ratio moves whichever end dot
                // borders the long segment.
                if(dis2 > DISTANCE)
                {
                    if((ang < 150 && dis2 >  5 * dis1) || (dis1 < 1 && dis2 > 10 * dis1))
                    {
                        next = lastDotMod(last1, cur,next);
                    }
                } else {
                    if(ang < 120&& dis1 > 10 * dis2)
                    {
                        last1 = firstDotMod(last1,cur, next);
                    }
                    if(ang < 120 && dis2 > 10* dis1)
                    {
                        next = lastDotMod(last1, cur,next);
                    }
                }
            }
            // These run after the branches above, still on the measured dis1, dis2 and ang: a bend
            // under 90 with one segment five times the other and the shorter under 1 moves the end
            // dot on the short segment onto the middle dot.
            if(dis1 > 5 * dis2 && ang < 90 && dis2 < 1)
            {
                next = lastDotMod(last1, cur,next);
            }
            if(dis2 > 5 * dis1 && ang < 90 && dis1 < 1)
            {
                last1 = firstDotMod(last1, cur,next);
            }

            srcDots.clear();
            srcDots.add(last1);
            srcDots.add(cur);
            srcDots.add(next);
            effectDots.add(last1);
            effectDots.add(cur);
            effectDots.add(next);
        } else if(srcDots.size() == 4)  //有两个转折点
        {
            last1 = srcDots.get(0);
            cur = srcDots.get(1);
            next = srcDots.get(2);
            next2 = srcDots.get(3);

            float dis1 = dis(last1, cur);
            float dis2 = dis(cur, next);
            float dis3 = dis(next, next2);
            float ang1 = angle(last1, cur, next);
            float ang2 = angle(cur, next, next2);
            // Four dots, short first segment. A long middle jump between two short ends (a bend
            // under 150 at cur, or a middle ten times both ends) makes cur a zero-force PEN_UP,
            // splitting the returned stroke at cur; otherwise sharp bends move next to a midpoint
            // or next2 back onto next.
            if(dis1 < DISTANCE) {
                if (dis2 > DISTANCE) {
                    if (dis3 < DISTANCE) {
                        if (ang1 < 150 || (dis2 > 10 * dis1 && dis2 > 10 * dis3)) {
                            cur.force = 0;
                            cur.type = Dot.DotType.PEN_UP;
                        }

                    } else {
                        if (ang2 < 80) {
                            next = middleDotMod(cur, next, next2);
                        }
                    }

                } else {
                    if (dis3 > DISTANCE) {
                        if (ang2 < 150) {
                            next2 = lastDotMod(cur, next, next2);
                        }
                    }
                }
            } else{
                // Long first segment: which dot moves depends on which later segments are short;
                // with all three long, both interior dots can go to midpoints, the second move
                // using the already moved cur.
                if(dis2 < DISTANCE)
                {
                    if(dis3 < DISTANCE)
                    {
                        if(ang1 < 150)
                        {
                            last1 = firstDotMod(last1, cur,next);
                        }
                    }
                } else{
                    if(dis3 < DISTANCE)
                    {
                        if(ang1 < 120)
                        {
                            cur = middleDotMod(last1, cur, next);
                        }
                    }else {
                        if(ang1 < 120)
                        {
                            cur = middleDotMod(last1, cur, next);
                        }
                        if(ang2 < 120)
                        {
                            next = middleDotMod(cur, next, next2);
                        }
                    }
                }

            }

            // Post-checks on the measured values: a sharp first bend followed by a straight second
            // bend moves the first dot onto cur, and three tiny segments ending in a sharp bend
            // pull the last dot onto next.
            if(ang1 < 120 && (angle(last1, next, next2) < 120 || dis1 < 1) && ang2 > 150)
            {
                last1 = firstDotMod(last1, cur,next);
            }
            if(dis1 < 1 && dis2 < 1 && dis3< 1 && ang1 > 150 && ang2 < 90)
            {
                next2 = lastDotMod(cur, next, next2);
            }
            srcDots.clear();
            srcDots.add(last1);
            srcDots.add(cur);
            srcDots.add(next);
            srcDots.add(next2);
            effectDots.add(last1);
            effectDots.add(cur);
            effectDots.add(next);
            effectDots.add(next2);
        } else if(srcDots.size() == 5)  //有三个转折点
        {
            last1 = srcDots.get(0);
            cur = srcDots.get(1);
            next = srcDots.get(2);
            next1 = srcDots.get(3);
            next2 = srcDots.get(4);

            float dis1 = dis(last1, cur);
            float dis2 = dis(cur, next);
            float dis3 = dis(next, next1);
            float dis4 = dis(next1, next2);

            float ang1 = angle(last1, cur, next);
            float ang2 = angle(cur, next, next1);
            float ang3 = angle(next, next1, next2);

            if(dis1 < 0.5 && dis2 < 0.5 && dis3 < 0.5 && dis4 < 0.5)
            {
                //微小点不校正，直接返回
                srcDots.clear();
                srcDots.add(last1);
                srcDots.add(cur);
                srcDots.add(next);
                srcDots.add(next1);
                srcDots.add(next2);
                effectDots.add(last1);
                effectDots.add(cur);
                effectDots.add(next);
                effectDots.add(next1);
                effectDots.add(next2);
                return effectDots;
            }
            // Five dots with a short first segment: the nested tests work through which later
            // segments are short or long and apply the matching endpoint, midpoint or crossing
            // correction.
            if(dis1 < DISTANCE) {
                if (dis2 < DISTANCE) {
                    if (dis3 < DISTANCE) {
                        if (dis4 < DISTANCE) {
                            if (ang1 < 120) {
                                if(angle(last1, next, next1)>120)
                                {
                                    // With a wide angle from last1 to next1 at next, cur is moved
                                    // onto next; a straight bend at next then pulls last1 onto the
                                    // moved cur.
                                    cur = firstDotMod(cur, next, next1);
                                }
                                if(ang2 > ANGLE && (angle(last1, cur, next) < 120))
                                {
                                    last1 = firstDotMod(last1, cur, next);
                                }
                            }
                            // A sharp bend at next1 with a straight run through next, or a bend
                            // under 150 at cur, pulls next1 back onto next.
                            if (ang3 < 120 && (angle(cur, next, next2) > 150 || ang1 < 150)) {
                                next1 = lastDotMod(cur, next, next1);
                            }
                            if(ang2 < 60)
                            {
                                next = middleDotMod(cur, next, next1);
                            }
                            // next is pulled onto cur when the path from last1 through cur runs
                            // straight to next1 and next2, or when next1 sits on a straight line
                            // between the outer dots.
                            if((ang2 < 120 && angle(last1, cur, next1) > 150 && angle(last1, cur ,next2) > 150) || (angle(last1, next1, next2) > 150 && angle(cur, next1, next2) > 150))
                            {
                                next = lastDotMod(last1, cur, next);
                            }
                        } else {
                            // Last segment 4 or longer: a bend under 150 at next1 pulls the pen-up
                            // end onto next1, and a sharp first bend moves cur onto next.
                            if(ang3 < 150)
                            {
                                next2 = lastDotMod(next, next1, next2);
                            }
                            if(ang1 < 120)
                            {
                                cur = firstDotMod(cur, next, next1);
                            }
                            if(ang2 < 120)
                            {
                                // next is moved to the intersection of line last1–cur with line
                                // next1–next2, with the result split into an integer part and a
                                // 1/128 fraction. When the two lines are parallel, next goes to
                                // the midpoint of cur and next1.
                                float crossX = computeCrossingDotX(last1, cur, next1, next2);
                                float crossY = computeCrossingDotY(last1, cur, next1, next2);
                                next.y = (int)crossY;
                                next.fy = (int)((crossY - next.y) * 128);
                                next.x = (int)crossX;
                                next.fx =(int)((crossX- next.x) * 128);
                            }
                        }
                    } else {
                        // Long third and fourth segments: a bend under 80 at next1 moves it to the
                        // midpoint of next and next2, and a sharp first bend moves cur onto next.
                        if(dis4 > DISTANCE)
                        {
                            if(ang3 < 80)
                            {
                                next1 = middleDotMod(next, next1, next2);
                            }
                            if(ang1 < 120)
                            {
                                cur = firstDotMod(cur, next, next1);
                            }
                        }
                    }
                } else {
                    // Long second segment: the pen-up end or next1 is pulled back depending on the
                    // last segment; with both later segments long, next goes to the crossing point
                    // as above and the end may be pulled onto next1.
                    if (dis3 < DISTANCE) {
                        if (dis4 > DISTANCE) {
                            if (ang3 < 150) {
                                next2 = lastDotMod(next, next1, next2);
                            }
                        } else if (ang3 < 120) {
                            next1 = lastDotMod(cur, next, next1);
                        }
                    } else if (dis4 < DISTANCE) {
                        if (ang2 < 80) {
                            next = middleDotMod(cur, next, next1);
                        }
                    } else {
                        if (ang2 < 80) {
                            float crossX = computeCrossingDotX(last1,cur,next1,next2);
                            float crossY = computeCrossingDotY(last1,cur,next1,next2);
                            next.y = (int)crossY;
                            next.fy = (int)((crossY - next.y) * 128);
                            next.x = (int)crossX;
                            next.fx = (int) ((crossX - next.x) * 128);
                        }
                        if(angle(next, next1, next2) < 150)
                        {
                            next2 = lastDotMod(next, next1, next2);
                        }
                    }
                }
            } else {
                // Long first segment: last1 is pulled onto cur when cur starts a straight run or
                // the first segment is ten times the second, before the later segments are
                // examined.
                if(dis2 < DISTANCE)
                {
                    if((ang1 < 150 && ang2 > 150) || dis1 > 10*dis2){
                        last1 = firstDotMod(last1,cur,next);
                    }
                    if(dis3 < DISTANCE){
                        if(dis4 < DISTANCE){
                            if(ang2 < 120){
                                float crossX = computeCrossingDotX(last1,cur,next1,next2);
                                float crossY = computeCrossingDotY(last1,cur,next1,next2);
                                next.y = (int)crossY;
                                next.fy = (int)((crossY - next.y) * 128);
                                next.x = (int)crossX;
                                next.fx = (int) ((crossX - next.x) * 128);
                            }
                            if(ang3 < 120){
                                next1 = lastDotMod(cur,next,next1);
                            }
                        }else {
                            if(ang3 < 150)
                            {
                                next2 = lastDotMod(next,next1,next2);
                            }
                        }
                    }else {
                        if(dis4 > DISTANCE){
                            if(ang3 < 80){
                                next1 = middleDotMod(next, next1, next2);
                            }
                        }
                    }
                } else if(dis3 < DISTANCE) {
                    if(ang1 < 80){
                        cur = middleDotMod(last1,cur,next);
                    }
                    if(dis4 < DISTANCE){
                        if(ang3 < 120){
                            next1 = lastDotMod(cur, next, next1);
                        }
                    } else if(ang3 < 150){
                        next2 = lastDotMod(next, next1,next2);
                    }
                }
            }
            // All four segments long: a sharply bent first dot before two straight bends is pulled
            // onto cur, a sharp final bend pulls next2 onto next1, and a narrow spike at next
            // between straight surroundings moves next to the midpoint of cur and next1.
            if(dis1 > DISTANCE && dis2 > DISTANCE && dis3 > DISTANCE && dis4 > DISTANCE)
            {
                if((ang1 < 150 || dis1 > 4*dis2) && (ang2 > 150) && (ang3 > 150))
                {
                    last1 = firstDotMod(last1, cur, next);
                }
                if((ang1 > 150 && ang2 > 150) && (ang3 < 120))
                {
                    next2 = lastDotMod(next, next1, next2);
                }
                if((angle(last1, cur, next1) >150) && (ang2 < 60 && (angle(cur,next1, next2)) >150))
                {
                    next = middleDotMod(cur, next, next1);
                }
            }
            // This test holds here, since srcDots still holds the five dots. Re-reading gives the
            // same objects, already edited in place, and recomputing lengths and angles lets a
            // second round of rules see the corrected shape.
            if(srcDots.size() == 5)
            {
                last1 = srcDots.get(0);
                cur = srcDots.get(1);
                next = srcDots.get(2);
                next1 = srcDots.get(3);
                next2 = srcDots.get(4);

                dis1 = dis(last1, cur);
                dis2 = dis(cur, next);
                dis3 = dis(next, next1);
                dis4 = dis(next1, next2);
                ang1 = angle(last1, cur, next);
                ang2 = angle(cur, next, next1);
                ang3 = angle(next, next1, next2);
                // Second round: long segments around next with a sharp bend pull next onto cur,
                // and with a long last segment next1 then follows onto the moved next.
                if(dis2 > DISTANCE && dis3 > DISTANCE && (ang2 < 120)){
                    next = lastDotMod(last1,cur,next);
                }
                if(dis2 > DISTANCE && dis4 > DISTANCE && ((ang2 < 120) || (ang3 < 120))) {
                    next = lastDotMod(last1, cur, next);
                    next1 = lastDotMod(cur, next, next1);
                }
                // Long first and third segments with a sharp angle at cur or next move next onto
                // next1 and then cur onto the moved next.
                if(dis1 > DISTANCE && dis3 > DISTANCE){
                    if((angle(last1,cur,next1) < 60) || (angle(last1, next, next1) < 60)){
                        next = firstDotMod(next,next1,next2);
                        cur = firstDotMod(cur,next,next1);
                    }
                }
            }
            srcDots.clear();
            srcDots.add(last1);
            srcDots.add(cur);
            srcDots.add(next);
            srcDots.add(next1);
            srcDots.add(next2);
            effectDots.add(last1);
            effectDots.add(cur);
            effectDots.add(next);
            effectDots.add(next1);
            effectDots.add(next2);
        }
        return effectDots;
    }

    /**
     * Finishes a stroke longer than five dots at pen-up. judge already released the two oldest of
     * the last five, so this corrects and returns mainDot, nextDot1 and the pen-up nextDot2,
     * though it may still edit lastDot1 in place. Apart from the straight-tail shortcut, rules
     * apply one after another and the three dots are returned together at the end.
     */
    private List<Dot> judgeend(List<Dot> effectDots, List<Dot> srcDots)
    {
        int len = srcDots.size();
        // (x2, y2),(x1, y1),(x,y),(x3,y3),(x4,y4)
        Dot mainDot = srcDots.get(len-3);
        Dot lastDot1 = srcDots.get(len-4);
        Dot lastDot2 = srcDots.get(len-5);
        Dot nextDot1 = srcDots.get(len-2);
        Dot nextDot2 = srcDots.get(len-1);

        // Same measurements as judge, taken once before any correction and not refreshed
        // afterwards.
        float dis1 = dis(lastDot2, lastDot1);
        float dis2 = dis(lastDot1, mainDot);
        float dis3 = dis(mainDot,nextDot1);
        float dis4 = dis(nextDot1,nextDot2);
        float ang1 = angle(lastDot2, lastDot1, mainDot);
        float ang2 = angle(lastDot1, mainDot, nextDot1);
        float ang3 = angle(mainDot, nextDot1, nextDot2);

        // If lastDot1 and nextDot1 disagree on the page, or mainDot matches neither, mainDot takes
        // lastDot2's page; a disagreeing nextDot1, and then nextDot2, take lastDot1's page.
        if((lastDot1.PageID != nextDot1.PageID) || !(mainDot.PageID == lastDot1.PageID || mainDot.PageID == nextDot1.PageID)){
            mainDot.PageID = lastDot2.PageID;
            if ((lastDot1.PageID != nextDot1.PageID)){
                nextDot1.PageID = lastDot1.PageID;
                if ((lastDot1.PageID != nextDot2.PageID))
                    nextDot2.PageID = lastDot1.PageID;
            }
        }

        // A nearly straight tail (first two bends over 160, and the third over 160 or a third
        // segment between 0.001 and 0.1) is returned without further corrections.
        if((ang1>160 && ang2 > 160) && (ang3 > 160 || (dis3 < 0.1 && dis3> 0.001)))
        {
            List<Dot> removeList = new ArrayList<>();
            for(int i = 0; i < 3; i++)
            {
                removeList.add(srcDots.get(len-3+i));
            }
            srcDots.removeAll(removeList);
            srcDots.add(mainDot);
            srcDots.add(nextDot1);
            srcDots.add(nextDot2);
            effectDots.add(mainDot);
            effectDots.add(nextDot1);
            effectDots.add(nextDot2);
            return effectDots;
        }
        // A segment over 2 into nextDot1 that is over ten times both neighbours, with a last
        // segment under 0.1 and a bend under 150, is split: mainDot becomes PEN_UP and nextDot1 a
        // new PEN_DOWN, which the caller sees in the returned types.
        if((dis3 > 2 && dis4 < 0.1) && (dis3 > 10*dis2) && (dis3 > 10*dis4) && ang2 < 150)
        {
            mainDot.type = Dot.DotType.PEN_UP;
            nextDot1.type = Dot.DotType.PEN_DOWN;
        }
        // The same split applies when a bend under 90 precedes a segment ten times dis2 and the
        // final segment is under 0.01.
        if((ang2 < 90 || ang1 < 90) && (dis3 > 10 * dis2) && dis4 < 0.01)
        {
            mainDot.type = Dot.DotType.PEN_UP;
            nextDot1.type= Dot.DotType.PEN_DOWN;
        }
        // Short second and third segments: mainDot may be pulled onto lastDot1 and nextDot1 onto
        // mainDot, depending on which angles that skip the moved dot are nearly straight; several
        // rules may fire, each seeing earlier moves.
        if(dis2 < DISTANCE)
        {
            if(dis3 < DISTANCE )
            {
                if(dis2 > 0.2 * mindis && dis3 > 0.2* mindis && dis3 > 0.2* mindis && ang2 < 150&& (angle(lastDot2, lastDot1, nextDot1) > 120 || angle(lastDot1, nextDot1, nextDot2) > 120)&&( ang1 <150 || ang3 < 150)&& ang3 >90) {
                    mainDot = lastDotMod(lastDot2, lastDot1, mainDot);
                }
                if(dis4 < DISTANCE && (dis2 > 0.2* mindis && dis3 > 0.2* mindis && dis3>0.2*mindis)) {
                    if (ang3 > 90) {
                        if (ang2 > 120 && ang2 < 135 && (angle(lastDot2, lastDot1, nextDot1) > 150 && angle(lastDot2, lastDot1, nextDot2) > 150 && angle(lastDot2, nextDot1, nextDot2) > 150 && angle(lastDot1, nextDot1, nextDot2) > 150)) {
                            mainDot = lastDotMod(lastDot2, lastDot1, mainDot);
                        }
                        if (ang2 > 90 && ang2 < 120 && ((angle(lastDot2, lastDot1, nextDot1) > 150 && angle(lastDot2, lastDot1, nextDot2) > 150) || (angle(lastDot2, nextDot1, nextDot2)>150 && angle(lastDot1, nextDot1, nextDot2)>150))) {
                            mainDot = lastDotMod(lastDot2, lastDot1, mainDot);
                        }
                        if (ang2 > 30 && ang2 < 90 && ((angle(lastDot2, lastDot1, nextDot1) > 150 && angle(lastDot2, lastDot1, nextDot2) > 150) || (angle(lastDot2, nextDot1, nextDot2) > 150 && angle(lastDot1, nextDot1, nextDot2) > 150))) {
                            mainDot = lastDotMod(lastDot2, lastDot1, mainDot);
                        }
                        if (ang2 < 30 && (angle(lastDot2, lastDot1, nextDot1) > 150 || angle(lastDot2, lastDot1, nextDot2) > 150 || angle(lastDot2, nextDot1, nextDot2) > 150 || angle(lastDot1, nextDot1, nextDot2) > 150)) {
                            mainDot = lastDotMod(lastDot2, lastDot1, mainDot);
                        }
                    }
                    if (ang3 > 120 && ang3 < 135 && ang2 < 150 && ang1 > 150 && angle(lastDot2, lastDot1, nextDot2) > 150 && angle(lastDot1, mainDot, nextDot2) > 150 && angle(lastDot2, mainDot, nextDot2) > 150) {
                        nextDot1 = lastDotMod(lastDot1, mainDot, nextDot1);
                    }

                    if (ang3> 90 && ang3 < 120 && ang2 < 150 &&(angle(lastDot1, mainDot, nextDot2)>150 || angle(lastDot2, mainDot, nextDot2) > 150 || angle(lastDot1, nextDot2, mainDot)> 150 || angle(nextDot2, lastDot1, mainDot) > 150 || angle(mainDot, lastDot1, nextDot2) > 150 || angle(mainDot, nextDot2, lastDot1) > 150))
                    {
                        nextDot1 = lastDotMod(lastDot1, mainDot, nextDot1);
                    }
                    if(ang3 > 30 &&ang3 < 90 && ang2 < 150 && (angle(lastDot2, lastDot1, mainDot) > 120 || angle(lastDot2, mainDot, nextDot2) > 150 || angle(lastDot1, nextDot2, mainDot) > 150 || angle(nextDot2, lastDot1, mainDot) > 150 || angle(mainDot, lastDot1, nextDot2) > 150 || angle(mainDot, nextDot2, lastDot1) > 150))
                    {
                        nextDot1 = lastDotMod(lastDot1, mainDot, nextDot1);
                    }
                    if(ang3 < 30 && dis(mainDot,nextDot2) < 1 && ang2 < 150)
                    {
                        nextDot1 = lastDotMod(lastDot1, mainDot, nextDot1);
                    }
                    // A last segment ten times the one before with a final bend between 120 and
                    // 150 pulls the pen-up dot back onto nextDot1.
                    if(dis4 > 10*dis3 && ang3 < 150 && ang3 > 120){
                        nextDot2 = lastDotMod(mainDot, nextDot1, nextDot2);
                    }
                    if(dis3 > 3 * dis2 && angle(mainDot,nextDot1,nextDot2) < 120 && angle(lastDot1,mainDot,nextDot1) > 150 && ((angle(lastDot2,lastDot1, nextDot1) > 150)||(angle(lastDot2, mainDot, nextDot1) > 150))){
                        nextDot2 = lastDotMod(mainDot, nextDot1, nextDot2);
                    }
                }
                // A final segment over 4 that is far longer than the one before (20:1; 5:1 with a
                // bend under 150 and a wide bend at mainDot; or 30:1), or a long last hop after
                // tiny segments, is treated as a stray final hop: the pen-up dot is pulled onto
                // nextDot1.
                if(dis4 > DISTANCE && ((((dis4 > 20 * dis3) || (ang3 < 150 && dis4 > 5 * dis3)) && ang2 > 120) || dis4 > 30 * dis3
                        || (dis1 < 1 && dis2 < 1 && dis3 < 1 && dis4 > 8 && ang3 < 140)
                        || (dis4 > 20 && dis3 < 2 && ang3 < 120))){
                    nextDot2 = lastDotMod(mainDot, nextDot1, nextDot2);
                }
            } else if(dis4 < DISTANCE) {
                // Short second, long third, short fourth segment with a bend under 150 at
                // lastDot1: lastDot1 was returned by an earlier judge call, so making it a
                // zero-force PEN_UP changes that already-returned object in place.
                if(ang1 < 150)
                {
                    lastDot1.force = 0;
                    lastDot1.type = Dot.DotType.PEN_UP;

                }
            } else {
                // Short second segment followed by two long ones: nextDot1 may go to the midpoint
                // of its neighbours, the pen-up dot onto nextDot1, and on a near reversal nextDot1
                // onto mainDot.
                if(ang3 < 120 && (angle(lastDot1,mainDot,nextDot2)>120 ||angle(nextDot2,lastDot1,mainDot)>120 ||angle(lastDot1,nextDot2,mainDot)>120)){   //对于第二个点和尾点的处理，一技两点，同时处理
                    nextDot1=middleDotMod(mainDot,nextDot1,nextDot2);
                }
                if(ang3 < 150&& ang3 >80 ){
                    nextDot2=lastDotMod(mainDot,nextDot1,nextDot2);
                }
                if(ang3 < 30)
                {
                    nextDot1 = lastDotMod(lastDot1, mainDot, nextDot1);
                }
            }
        } else if (dis3 < DISTANCE) {
            // Long second segment, short third: a bend under 150 at lastDot1 turns it into a
            // zero-force PEN_UP and mainDot into a PEN_DOWN, splitting the tail off as its own
            // stroke; the pen-up dot is then corrected against nextDot1.
            if(ang1 < 150)
            {
                lastDot1.force = 0;
                lastDot1.type = Dot.DotType.PEN_UP;
                mainDot.type = Dot.DotType.PEN_DOWN;
            }
            if(dis4 < DISTANCE) {
                if(ang3 < 120) {
                    nextDot1 = lastDotMod(lastDot1, mainDot, nextDot1);
                }
            } else {
                // In this branch a final segment of 4 or more pulls the pen-up dot onto nextDot1
                // without any angle test.
                nextDot2 = lastDotMod(mainDot, nextDot1, nextDot2);
            }
        } else {
            // Second and third segments long: a bend under 80 at mainDot moves it to the midpoint
            // of lastDot1 and nextDot2, and with a long last segment the pen-up dot may also be
            // pulled onto nextDot1.
            if (dis4 < DISTANCE) {
                if (ang2 < 80) {
                    mainDot = middleDotMod(lastDot1, mainDot, nextDot2);
                }
            } else{
                if(ang2 < 80){
                    mainDot = middleDotMod(lastDot1, mainDot, nextDot2);
                }
                if(angle(lastDot1, nextDot1, nextDot2) < 150){
                    nextDot2 = lastDotMod(mainDot, nextDot1, nextDot2);
                }
            }
        }
        // removeAll drops the last three entries as matched by Dot's equals and the same objects
        // are appended again; CheckDot clears srcDots right after, so only the returned list
        // carries the result on.
        List<Dot> removeList = new ArrayList<>();
        for(int i = 0; i < 3; i++)
        {
            removeList.add(srcDots.get(len-3+i));
        }
        srcDots.removeAll(removeList);
        srcDots.add(mainDot);
        srcDots.add(nextDot1);
        srcDots.add(nextDot2);
        effectDots.add(mainDot);
        effectDots.add(nextDot1);
        effectDots.add(nextDot2);
        return effectDots;
    }

    /**
     * Compares thirteen Dot fields by value and returns true only when every one matches,
     * returning false at the first difference. CheckDot uses it to drop repeats, so two reports
     * that differ in any field, even only force or timelong, both pass.
     */
    private boolean Equals(Dot last, Dot current)
    {
        if(last.SectionID != current.SectionID)
        {
            return false;
        }
        if(last.OwnerID != current.OwnerID)
        {
            return false;
        }
        if(last.BookID != current.BookID)
        {
            return false;
        }
        if( last.PageID != current.PageID)
        {
            return false;
        }
        if(last.x != current.x)
        {
            return false;
        }
        if(last.fx != current.fx)
        {
            return false;
        }
        if(last.y != current.y)
        {
            return false;
        }
        if(last.fy != current.fy)
        {
            return false;
        }
        if(last.angle != current.angle)
        {
            return false;
        }
        if(last.Counter != current.Counter)
        {
            return false;
        }
        if(last.force != current.force)
        {
            return false;
        }
        if(last.timelong != current.timelong) {
            return false;
        }
        if(last.type != current.type)
        {
            return false;
        }

        return true;
    }

    /**
     * @param dot1
     * @param dot2
     * @param dot3
     * @param dot4
     * @return  点1，2直线和点3，4直线交点坐标x
     */
    private float computeCrossingDotX(Dot dot1, Dot dot2, Dot dot3, Dot dot4)
    {
        // Computes the x of the intersection of line 1–2 with line 3–4, in coordinates where x =
        // integer part + fraction/128. Parallel lines have no crossing: the midpoint of dot2 and
        // dot3 stands in for it.
        float  x1,y1,x2,y2,x3,y3,x4,y4;
        float  x=0.0f;
        // Each coordinate is rebuilt as integer plus fraction / 128, so x 3 with fx 64 reads as
        // 3.5.
        x1=dot1.x+dot1.fx/128.0f;y1=dot1.y+dot1.fy/128.0f;
        x2=dot2.x+dot2.fx/128.0f;y2=dot2.y+dot2.fy/128.0f;
        x3=dot3.x+dot3.fx/128.0f;y3=dot3.y+dot3.fy/128.0f;
        x4=dot4.x+dot4.fx/128.0f;y4=dot4.y+dot4.fy/128.0f;
        // The denominator is the cross product of the two direction vectors; an exact float zero
        // means parallel lines or a line given by two coinciding dots.
        if((y2-y1)*(x3-x4)-(x2-x1)*(y3-y4) == 0)
            return (x2+x3)/2.0f;

        // Example: line (0,0)–(2,2) and line (0,2)–(2,0) give numerator -8 over denominator -8, so
        // x is 1.
        x=((x2-x1)*(x3-x4)*(y3-y1)-x3*(x2-x1)*(y3-y4)+x1*(y2-y1)*(x3-x4))/((y2-y1)*(x3-x4)-(x2-x1)*(y3-y4));
        return x;
    }
    /**
     * @param dot1
     * @param dot2
     * @param dot3
     * @param dot4
     * @return
     * 点1，2直线和点3，4直线交点坐标y
     */
    private float computeCrossingDotY(Dot dot1, Dot dot2, Dot dot3, Dot dot4)
    {
        float  x1,y1,x2,y2,x3,y3,x4,y4;
        float  y=0.0f;
        x1=dot1.x+dot1.fx/128.0f;y1=dot1.y+dot1.fy/128.0f;
        x2=dot2.x+dot2.fx/128.0f;y2=dot2.y+dot2.fy/128.0f;
        x3=dot3.x+dot3.fx/128.0f;y3=dot3.y+dot3.fy/128.0f;
        x4=dot4.x+dot4.fx/128.0f;y4=dot4.y+dot4.fy/128.0f;
        // This denominator is the negation of the one in computeCrossingDotX, so it is zero in
        // exactly the same cases, and the fallback is the mean of the y of dot2 and dot3.
        if((x2-x1)*(y3-y4)-(y2-y1)*(x3-x4) == 0)
            return (y2+y3)/2.0f;

        // Same example as for x: numerator 8 over denominator 8 gives y 1, so the crossing is (1,
        // 1).
        y=((x3-x1)*(y2-y1)*(y3-y4)-y3*(y2-y1)*(x3-x4)+y1*(x2-x1)*(y3-y4))/((x2-x1)*(y3-y4)-(y2-y1)*(x3-x4));
        return y;
    }
    /**
     * @param p1
     * @param p2
     * @return 计算两点的距离
     */
    private float dis(Dot p1, Dot p2)
    {
        // Both dots are read at full precision: x 3, fx 0 and x 3, fx 64 on the same y are 0.5
        // apart.
        float x1 = p1.x + p1.fx/128.0f;
        float y1 = p1.y + p1.fy/128.0f;
        float x2 = p2.x + p2.fx/128.0f;
        float y2 = p2.y + p2.fy/128.0f;
        return (float) Math.sqrt(Math.pow(x1-x2, 2)+ Math.pow(y1-y2,2));
    }
    /**
     * @param p1
     * @param p2
     * @param p3
     * @return 计算三个点按序形成的夹角
     */
    private float angle(Dot p1, Dot p2, Dot p3)
    {
        //点的距离
        float l1=dis(p1,p2);
        // l1 and l3 are the sides meeting at p2 and l2 the side opposite it, so the law of cosines
        // gives the angle at p2: about 180 for three dots in a line, 0 when p3 lands back on p1.
        // Example: (0,0), (1,0), (1,1) give l1 1, l3 1, l2 1.414, cos 0, about 90.
        float l2=dis(p1,p3);
        float l3=dis(p2,p3);

        //cos
        float cos=(l1*l1+l3*l3-l2*l2)/(2.0f*l1*l3);
        // The clamp keeps rounding from pushing cos past ±1, where acos returns NaN. If p2
        // coincides with p1 or p3 the ratio is 0/0 and the result is NaN, so every < and > test on
        // it is false and rules needing that angle do not fire.
        float ang= (float) (Math.acos(Math.max(-1f, Math.min(1f, cos))))* 180.0f/3.1415f;

        return ang;
    }

    private Dot middleDotMod(Dot a, Dot b, Dot c)
    {
        // b 移到 a 与 c 的中点
        float tempx = a.x + a.fx/128.0f + c.x + c.fx/128.0f;
        // Example: a at x 0, fx 0 and c at x 3, fx 0 give tempx 1.5, so b gets x 1, fx 64.
        float tempy = a.y + a.fy/128.0f + c.y + c.fy/128.0f;
        tempx = tempx/2.0f;
        tempy = tempy/2.0f;
        // Splitting back into integer and 1/128 parts truncates, so a written position can lose up
        // to 1/128 on each axis.
        b.x = (int)tempx;
        b.fx = (int) ((tempx - b.x) * 128);
        b.y = (int)tempy;
        b.fy = (int)((tempy - b.y) * 128);
        return b;
    }

    private Dot lastDotMod(Dot a, Dot b, Dot c)
    {
        // c is moved onto b plus 0.01 on each axis, reading only b's position, and the same c
        // object is returned. With b at x 10, fx 64 (10.5), tempx 10.51 gives c.x 10 and c.fx 65
        // after truncating 65.28.
        float tempx = b.x + b.fx/128.0f + 0.01f;
        float tempy = b.y + b.fy/128.0f + 0.01f;
        c.x = (int)tempx;
        c.fx = (int) ((tempx - c.x) * 128);
        c.y = (int)tempy;
        c.fy = (int)((tempy - c.y) * 128);
        return c;
    }

    private Dot firstDotMod(Dot a, Dot b, Dot c)
    {

        // The mirror of lastDotMod: a is placed 0.01 below b on each axis, reading only b's
        // position. With b at 10.5, tempx 10.49 gives a.x 10, a.fx 62 (62.72 truncated); b at x 0,
        // fx 0 gives x 0 with fx -1, since the int cast truncates toward zero.
        float tempx = b.x + b.fx/128.0f - 0.01f;
        float tempy = b.y + b.fy/128.0f - 0.01f;
        a.x = (int)tempx;
        a.fx = (int) ((tempx - a.x) * 128);
        a.y = (int)tempy;
        a.fy = (int)((tempy - a.y) * 128);
        return a;
    }
}
