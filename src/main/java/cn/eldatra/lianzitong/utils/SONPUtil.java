/*
 * Packs three IDs into one int with shifts and unpacks them with masks. The getters recover a
 * value only if the page fits in 8 bits and the book in 10.
 */
package cn.eldatra.lianzitong.utils;

/**
 * 用户ID(OWNERID)在高位，书本ID(BOOKID)占10位， 页码(PAGEID)占8位
 */
public class SONPUtil {
    /**
     * 通过SONP拼装ID
     */
    public static int formatID(int ownerID, int bookID, int pageID) {
        // Example: formatID(1, 2, 3) = 262144 + 512 + 3 = 262659, and the getters return 1, 2 and
        // 3 from it.
        return (ownerID << 18) + (bookID << 8) + pageID;
    }

    /**
     * 通过ID拆解用户id
     *
     * @param pageID id
     */
    public static int getOwnerID(int codeID) {
        return codeID >> 18;
    }

    /**
     * 通过ID拆解书本BOOKID
     */
    public static int getBookID(int codeID) {
        return (codeID >> 8) & 0b1111111111;
    }

    /**
     * 通过ID拆解页码
     */
    public static int getPageID(int codeID) {
        return codeID & 0b11111111;
    }
}
