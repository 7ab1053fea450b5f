package com.pl.kstelm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.acra.config.BaseCoreConfigurationBuilder;

public final class ConfigProxyHandler implements InvocationHandler {
    public static final ConfigProxyHandler instance = new ConfigProxyHandler();

    private ConfigProxyHandler() {
    }

    /**
     * Ignores each call and returns the proxy itself, whatever the method's declared return
     * type (as the stub handler of BaseCoreConfigurationBuilder.getPluginConfigurationBuilder does).
     */
    @Override
    public final Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        return proxy;
    }
}
