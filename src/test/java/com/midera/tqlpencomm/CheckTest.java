package com.midera.tqlpencomm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class CheckTest {

    /** Feeds one stroke, each dot {x, fx, y, fy}, and returns what each call emitted. */
    private static List<List<Dot>> feed(List<Dot> dots, int[]... points) {
        Check check = new Check();
        List<List<Dot>> out = new ArrayList<>();
        for (int i = 0; i < points.length; i++) {
            // The first dot is PEN_DOWN and the last PEN_UP; a one-dot stroke gets PEN_DOWN only.
            Dot.DotType type = i == 0 ? Dot.DotType.PEN_DOWN : i == points.length - 1 ? Dot.DotType.PEN_UP : Dot.DotType.PEN_MOVE;
            Dot dot = new Dot(i, 0, 0, 0, 1, i, points[i][0], points[i][2], points[i][1], points[i][3], 100, 0, type);
            dots.add(dot);
            // Copied, so each entry keeps what that one call returned.
            out.add(new ArrayList<>(check.CheckDot(dot)));
        }
        return out;
    }

    @Test
    public void shortStrokesMoveASpikeToTheMidpointOrOntoTheCrossingOfItsNeighbours() {
        List<Dot> dots = new ArrayList<>();
        // The bend of a three-dot stroke goes halfway between its ends: x 0 and 20.5 give 10.25.
        List<Dot> out = feed(dots, new int[]{0, 0, 0, 0}, new int[]{10, 0, 10, 0}, new int[]{20, 64, 0, 0}).get(2);
        assertEquals(10, out.get(1).x);
        assertEquals(32, out.get(1).fx);
        // A spike between two parallel segments has no crossing: it goes between its neighbours.
        out = feed(dots, new int[]{0, 0, 0, 0}, new int[]{1, 0, 0, 0}, new int[]{6, 0, 10, 0}, new int[]{11, 0, 0, 0}, new int[]{16, 0, 0, 0}).get(4);
        // Neighbours at x 1 and 11, both on y 0, put the spike at (6, 0).
        assertEquals(6, out.get(2).x);
        assertEquals(0, out.get(2).y);
    }

    @Test
    public void eachDotOfALongStrokeIsEmittedOnceInOrder() {
        // The first window: two long segments with a sharp turn.
        List<Dot> dots = new ArrayList<>();
        // get(4) is what the call for the fifth dot emitted.
        List<Dot> out = feed(dots, new int[]{11, 81, 13, 119}, new int[]{15, 121, 1, 53}, new int[]{7, 65, 7, 64},
                new int[]{6, 95, 5, 47}, new int[]{9, 15, 5, 78}, new int[]{7, 92, 7, 73}).get(4);
        // The emitted dots are the very objects that were fed in.
        assertSame(dots.get(0), out.get(0));
        assertSame(dots.get(1), out.get(1));
        // The end: short segments and a very sharp last turn.
        dots.clear();
        out = feed(dots, new int[]{8, 25, 8, 98}, new int[]{7, 15, 5, 16}, new int[]{5, 77, 5, 41},
                new int[]{5, 90, 6, 41}, new int[]{8, 63, 3, 82}, new int[]{6, 57, 5, 87}).get(5);
        // The PEN_UP call emits the last three dots in order.
        assertSame(dots.get(3), out.get(0));
        assertSame(dots.get(4), out.get(1));
        assertSame(dots.get(5), out.get(2));
    }
}
