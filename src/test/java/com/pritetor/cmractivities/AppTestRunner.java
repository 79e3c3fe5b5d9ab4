package com.pritetor.cmractivities;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;
import java.net.URI;

import webservices.LibraryWebServices;

/**
 * Runs the app under Robolectric against the stub web services, started on the port of the
 * webservices.url property and seeded afresh before the app starts for each test. The services'
 * classes stay outside the sandbox, so tests see the data that the services answer from.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("webservices").build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        LibraryWebServices.start(URI.create(System.getProperty("webservices.url")).getPort());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
