/*
 * Gson factory that hands out IntNullAdapter for int and Integer and FloatNullAdapter for float
 * and Float. For every other type create returns null, which tells Gson to try its next factory.
 */
package com.dalnero.cube.utility.gsonBean;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * 自定义类型转换
 */
public class MyTypeAdapterFactory<T> implements TypeAdapterFactory {

    @SuppressWarnings({"raw", "uncheck"})
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // getRawType drops generic parameters, so the checks compare plain classes, both boxed and
        // primitive forms.
        Class<? super T> rawType = type.getRawType();
        if (rawType != Float.class && rawType != float.class) {
            if (rawType == Integer.class || rawType == int.class) {
                return (TypeAdapter<T>) new IntNullAdapter();
            } else {
                return null;
            }
        } else {
            return (TypeAdapter<T>) new FloatNullAdapter();
        }
    }
}
