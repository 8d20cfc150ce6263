package com.quarovia.location.ipsmap.utils;

import java.lang.reflect.ParameterizedType;

/**
 * Creates the presenter named by the owner's generic superclass, e.g. MappingPresenter for
 * IpsMapActivity extends BaseIpsMapActivity&lt;MappingPresenter&gt;.
 */
public class PresenterFactory {

    public static Object create(Object owner, int index) {
        ParameterizedType type = (ParameterizedType) owner.getClass().getGenericSuperclass();
        try {
            return ((Class) type.getActualTypeArguments()[index]).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
