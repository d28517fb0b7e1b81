// Stand-in for the client object of the host's HTTP client (what IRetrofitService.createNewRetrofit
// returns). create(api) implements an API interface with a java.lang.reflect.Proxy: each method call
// becomes a POST (an HttpCall) built from its arguments.
package com.bytedance.retrofit2;

import com.bytedance.retrofit2.mime.TypedByteArray;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import g.main.ame;

/**
 * HTTP client bound to a base url.
 */
public class Retrofit {
    private final String baseUrl;

    public Retrofit(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Implements an API interface whose methods take a url (String), request headers (List of ame)
     * and a body (TypedByteArray) and return a Call. Each call of such a method returns a new Call
     * that POSTs the body to the url (resolved against the base url when relative) with the headers.
     */
    public <T> T create(Class<T> service) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return service.getName() + "@" + baseUrl;
                    }
                }
                if (!Call.class.isAssignableFrom(method.getReturnType())) {
                    throw new UnsupportedOperationException(method + " does not return a Call");
                }
                String url = null;
                List<ame> headers = new ArrayList<>();
                TypedByteArray body = null;
                if (args != null) {
                    for (Object arg : args) {
                        if (arg instanceof String) {
                            url = (String) arg;
                        } else if (arg instanceof List) {
                            for (Object header : (List<?>) arg) {
                                headers.add((ame) header);
                            }
                        } else if (arg instanceof TypedByteArray) {
                            body = (TypedByteArray) arg;
                        }
                    }
                }
                return new HttpCall(baseUrl, url, headers, body);
            }
        };
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, handler));
    }
}
