package com.belbeza.gs.plugin.core.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

/**
 * Base of the models that go to the game as JSON: their public fields, named as @SerializedName says.
 */
public abstract class JSONSerializable {
    private static final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.PRIVATE)
            .create();

    public String toJSON() {
        return gson.toJson(this);
    }
}
