package com.alnetra.handysafe.model;

/**
 * Layout data is reached only through the metadata accessors.
 */
public interface MGraphicalField {
    int Type();
    String Prompt();
    String Value();
    
    MGraphicalMetadata Graphics();
    
    /**
     * TODO find a better method name
     */
    MGraphicalMetadata GraphicsL();
}
