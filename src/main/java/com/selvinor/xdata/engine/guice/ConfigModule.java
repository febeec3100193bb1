/*
 * Binds each configuration section held by one ConfigInfo into Guice as a fixed instance, so
 * injected classes can ask for just the section they need, and also provides the whole ConfigInfo.
 * The section getters run once, in configure, when the injector is built.
 */
package com.selvinor.xdata.engine.guice;

import com.selvinor.xdata.engine.entity.config.ConfigInfo;
import com.selvinor.xdata.engine.entity.config.EngineConfig;
import com.selvinor.xdata.engine.entity.config.HotSwappingConfig;
import com.selvinor.xdata.engine.entity.config.ModelConfig;
import com.selvinor.xdata.engine.entity.config.SourceConfig;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;

public class ConfigModule implements Module {

    /**
     * Single source for every binding; it is set once in the constructor and never replaced.
     */
    private final ConfigInfo configInfo;

    public ConfigModule(ConfigInfo configInfo) {
        this.configInfo = configInfo;
    }

    @Override
    public void configure(Binder binder) {
        // Each toInstance binding hands out the same object to every injection point, so a section
        // changed later is seen by all holders.
        binder.bind(ModelConfig.class).toInstance(configInfo.getModelConfig());
        binder.bind(SourceConfig.class).toInstance(configInfo.getSourceConfig());
        binder.bind(HotSwappingConfig.class).toInstance(configInfo.getHotSwappingConfig());
        binder.bind(EngineConfig.class).toInstance(configInfo.getEngineConfig());
    }

    /**
     * Returns the object the module was built with, not a copy.
     */
    @Provides
    public ConfigInfo provideConfigInfo(){
        return this.configInfo;
    }


}
