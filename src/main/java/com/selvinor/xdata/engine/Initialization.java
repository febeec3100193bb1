package com.selvinor.xdata.engine;

import com.selvinor.xdata.engine.entity.config.ConfigInfo;
import com.selvinor.xdata.engine.guice.ConfigModule;
import com.selvinor.xdata.engine.util.Utils;
import com.google.common.base.Preconditions;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;

/**
 * The start: reads the config file, makes the injector, then initializes and starts the engine.
 */
public class Initialization {
    private static Injector injector;

    public static void main(String[] args) throws IOException {
        Preconditions.checkArgument(args.length == 1, "usage: Initialization <config file>");
        Engine engine = initialize(args[0]).getInstance(Engine.class);
        engine.init();
        engine.start();
    }

    /**
     * Reads the config file and makes the injector that getInjector then returns.
     */
    public static Injector initialize(String configPath) throws IOException {
        ConfigInfo configInfo = Utils.jsonMapper.readValue(new File(configPath), ConfigInfo.class);
        injector = Guice.createInjector(new ConfigModule(configInfo));
        return injector;
    }

    public static Injector getInjector() {
        return injector;
    }
}
