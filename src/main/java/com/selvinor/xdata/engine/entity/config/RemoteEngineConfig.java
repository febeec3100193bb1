package com.selvinor.xdata.engine.entity.config;

/**
 * Engine config bound when runMode is "remoteSession".
 */
public class RemoteEngineConfig extends EngineConfig {
}
