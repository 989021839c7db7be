/* Stand-in for the JuHe login/pay SDK's signed-in user (the SDK is not part of this repository). */
package com.sjjh.utils;

public class JuHeUserInfo {
    private final String channelId;
    private final String channelName;
    private final String channelUserId;
    private final String userId;
    private final String userName;
    private final String token;

    public JuHeUserInfo(String channelId, String channelName, String channelUserId,
                        String userId, String userName, String token) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelUserId = channelUserId;
        this.userId = userId;
        this.userName = userName;
        this.token = token;
    }

    public String getChannel_id() { return channelId; }
    public String getChannel_name() { return channelName; }
    public String getChannel_userid() { return channelUserId; }
    public String getCode() { return "0"; }
    public String getMsg() { return "login success"; }
    public String getJuhe_nickname() { return userName; }
    public String getJuhe_token() { return token; }
    public String getJuhe_userid() { return userId; }
    public String getJuhe_username() { return userName; }
}
