/*
 * Extra parameters of a unit (robot) chat request; DigitalSocketManager copies each into the
 * request body under its snake_case name, next to the query.
 */
package com.baidu.ar.digitalman.bean;

public class ReqExtra {
    public String accessToken;
    public String logId;
    public String version;
    public String serviceId;
    public String sessionId;
    public String userId;
    public String skillIds;

    public String getAccessToken() {
        return accessToken;
    }

    public String getLogId() {
        return logId;
    }

    public String getVersion() {
        return version;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSkillIds() {
        return skillIds;
    }
}
