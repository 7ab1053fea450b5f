package com.pl.kstelm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.acra.config.BaseCoreConfigurationBuilder;

public final class ConfigProxyHandler implements InvocationHandler {
    public static final ConfigProxyHandler instance = new ConfigProxyHandler();

    private ConfigProxyHandler() {
    }

    /**
     * Passes each call on, then returns the proxy itself, whatever the method's declared return
     * type.
     */
    @Override
    public final Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        BaseCoreConfigurationBuilder.a(proxy, m, args);
        return proxy;
    }
}
