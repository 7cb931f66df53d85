/*
 * Retrofit endpoint declarations; each path is relative to the base URL of YFCaterApp.retrofit,
 * and each call posts a form-encoded body and returns an Observable of LoginResponseEntity.
 */
package com.jalnoza.http;

import com.jalnoza.common.entity.LoginResponseEntity;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class ApiUrl {

    public interface Login {

        /**
         * Asks the server to send an SMS code to phone.
         */
        @FormUrlEncoded
        @POST("ufan/app/getVaildCode.do")
        Observable<LoginResponseEntity> getVaildCode(@Field("phone") String phone);

        /**
         * Both login calls also send the push deviceId and a type value.
         */
        @FormUrlEncoded
        @POST("ufan/app/login.do")
        Observable<LoginResponseEntity> loginByAccountAndPassword(@Field("account") String account, @Field("password") String password,
                                                                  @Field("deviceId") String deviceId, @Field("type") String type);

        @FormUrlEncoded
        @POST("ufan/app/loginByPhone.do")
        Observable<LoginResponseEntity> loginByPhone(@Field("phone") String phone, @Field("code") String code,
                                                     @Field("deviceId") String deviceId, @Field("type") String type);
    }
}
