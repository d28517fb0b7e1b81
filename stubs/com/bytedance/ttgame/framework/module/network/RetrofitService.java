// Stand-in for the host SDK framework's network service (the IRetrofitService implementation the
// host registers in ServiceManager). Its clients send real requests with HttpURLConnection.
package com.bytedance.ttgame.framework.module.network;

import com.bytedance.retrofit2.Retrofit;

/**
 * The host registers one: {@code ServiceManager.get().register(IRetrofitService.class, new RetrofitService())}.
 */
public class RetrofitService implements IRetrofitService {

    @Override
    public Retrofit createNewRetrofit(String url) {
        return new Retrofit(url);
    }
}
