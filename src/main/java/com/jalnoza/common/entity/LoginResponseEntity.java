/*
 * Server reply to the login and code requests, filled by FastJSON: a numeric code, a message and a
 * free-form data map, whose "code" entry LoginTest compares with the saved token.
 */
package com.jalnoza.common.entity;

import java.util.Map;

public class LoginResponseEntity {

    private int code;
    private String message;
    private Map<String, Object> data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
