/* Small working replacement for DialogV3 (no registry serves it under this name): its style names. */
package com.kongzue.dialog.util;

public class DialogSettings {
    public enum STYLE {
        STYLE_MATERIAL, STYLE_KONGZUE, STYLE_IOS
    }
}
