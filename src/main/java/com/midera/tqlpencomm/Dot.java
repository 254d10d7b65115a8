package com.midera.tqlpencomm;

/**
 * One dot reported by the pen: the printed page it lies on, its position as whole units plus a
 * fraction in hundredths, the pressure and whether it starts, continues or ends a stroke.
 */
public class Dot {
    public enum DotType {
        PEN_DOWN, PEN_MOVE, PEN_UP
    }

    public int Counter;
    public int SectionID;
    public int OwnerID;
    public int BookID;
    public int PageID;
    public long timelong;
    public int x;
    public int y;
    public int fx;
    public int fy;
    public int force;
    public int angle;
    public DotType type;
    public float ab_x;
    public float ab_y;

    public Dot(int counter, int sectionID, int ownerID, int bookID, int pageID, long timelong,
               int x, int y, int fx, int fy, int force, int angle, DotType type) {
        // ab_x and ab_y are not set here and stay 0 until assigned elsewhere.
        this.Counter = counter;
        this.SectionID = sectionID;
        this.OwnerID = ownerID;
        this.BookID = bookID;
        this.PageID = pageID;
        this.timelong = timelong;
        this.x = x;
        this.y = y;
        this.fx = fx;
        this.fy = fy;
        this.force = force;
        this.angle = angle;
        this.type = type;
    }

    /**
     * Whole units plus the fraction in hundredths, as the app computes its coordinates.
     */
    public static float toAbsolute(int value, int fraction) {
        // The fraction is divided as a float, so for example 13 with fraction 50 gives 13.5, not
        // 13.
        return value + fraction / 100f;
    }
}
