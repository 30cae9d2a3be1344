package com.mivofen.ane;

/**
 * Version of the calling convention between a Context and its ActionScript side.
 */
public enum ContextVersion {
    V2
}
