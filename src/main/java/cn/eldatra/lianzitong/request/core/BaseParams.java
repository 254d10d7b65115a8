package cn.eldatra.lianzitong.request.core;

import cn.eldatra.lianzitong.request.ReqUserLogin;
import cn.eldatra.lianzitong.ui.App;

/**
 * Base of every request's parameters: carries the logged-in user's token, which BaseRequest
 * leaves out of the form and uses to sign it.
 */
public class BaseParams {
    public String token;

    public BaseParams() {
        // The token is read when the params are built, so params built before login carry a null
        // token.
        ReqUserLogin.UserBean user = App.getInstance().getLoginUser();
        if (user != null) {
            token = user.token;
        }
    }
}
