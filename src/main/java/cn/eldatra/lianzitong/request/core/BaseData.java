/*
 * Reply fields every response type inherits; BaseRequest checks return_code for the logout codes.
 */
package cn.eldatra.lianzitong.request.core;

public class BaseData {
    public String return_code;
    public String return_msg;
}
