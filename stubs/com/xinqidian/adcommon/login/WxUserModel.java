// Stand-in for outside code that no registry serves: the app maker's own library's WeChat account
// data. WeChat sign-in cannot happen here, so nothing fills it.
package com.xinqidian.adcommon.login;

public class WxUserModel {

    public static class DataBean {
        private String headimgurl;
        private String nickname;
        private int userLevel;
        private String expireDate;

        public String getHeadimgurl() {
            return headimgurl;
        }

        public String getNickname() {
            return nickname;
        }

        public int getUserLevel() {
            return userLevel;
        }

        public String getExpireDate() {
            return expireDate;
        }
    }
}
