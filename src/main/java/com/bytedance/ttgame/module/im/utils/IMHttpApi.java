/*
 * Declares a single POST call that takes a full url, so no endpoint path is fixed here. The caller
 * must execute or enqueue the returned Call for the request to go out.
 */
package com.bytedance.ttgame.module.im.utils;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.mime.TypedByteArray;

import g.main.ame;
import g.main.ams;

import java.util.List;

/**
 * HTTP interface of the IM requests, created by the host's Retrofit client. doPost sends the body
 * to the full url with the given headers and answers the raw response body.
 */
public interface IMHttpApi {
    Call<ams> doPost(String url, List<ame> headers, TypedByteArray body);
}
