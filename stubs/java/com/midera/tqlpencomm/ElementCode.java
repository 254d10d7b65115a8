/* Stand-in for the pen SDK's element code (the pen is a device that can't be had here). */
package com.midera.tqlpencomm;

public class ElementCode {
    public long index;
}
