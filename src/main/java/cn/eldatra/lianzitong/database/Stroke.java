/*
 * Plain holder for one STROKES row, filled field by field by DbManager.getStrokes.
 */
package cn.eldatra.lianzitong.database;

import java.util.List;

public class Stroke {
    public int _id;
    public int SectionID;
    public int OwnerID;
    public int BookID;
    public int PageID;
    public List<String> dots;
    public String time;
}
