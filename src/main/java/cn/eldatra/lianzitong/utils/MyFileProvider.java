/*
 * Extends the AndroidX FileProvider unchanged, so it is registered under its own class name.
 */
package cn.eldatra.lianzitong.utils;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
