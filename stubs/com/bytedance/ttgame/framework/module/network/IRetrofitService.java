// Stand-in for the host SDK framework's network service interface
// (com.bytedance.ttgame.framework.module.network.IRetrofitService), fetched from ServiceManager.
// RetrofitService (beside it) is the implementation a host registers.
package com.bytedance.ttgame.framework.module.network;

import com.bytedance.retrofit2.Retrofit;

/**
 * Builds HTTP clients.
 */
public interface IRetrofitService {
    /**
     * Returns a new client whose relative request urls resolve against the given url.
     */
    Retrofit createNewRetrofit(String url);
}
