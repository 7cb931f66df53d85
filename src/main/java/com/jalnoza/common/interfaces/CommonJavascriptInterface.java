/*
 * ShareTest calls orderShareFunction through it to send a WeChat webpage share.
 */
package com.jalnoza.common.interfaces;

/**
 * 注入网页的js接口,名为injectedJS
 */
public interface CommonJavascriptInterface {

    void orderShareFunction(String title, String description, String imgUrl, String shareUrl);
}
