package cn.eldatra.lianzitong;

import cn.eldatra.lianzitong.ui.App;

/**
 * Logs in through the login screen and closes the hub's update prompt.
 */
public class Session {
    public static final String STUDENT = "13800000001";
    public static final String TEACHER = "13900000002";

    public static Phone login(String phone, String password) throws Exception {
        // Clearing the stored user makes every login start from the login screen.
        App.getInstance().setUser(null);
        Phone device = new Phone().launch().run(1500);
        // The agreement box must be ticked before login.
        device.type("account", phone).type("pwd", password).tap("cbAgree").tap("login").run(500);
        // The update prompt appears only sometimes, and it is closed so callers always start on
        // the hub.
        return device.dialog() != null ? device.tap("bt_close") : device;
    }
}
