// Stand-in for com.kc.openset.bean.AdapterConfigBean of the OSET ad SDK (not to be had): the adapter class configured
// for a content SDK.
package com.kc.openset.bean;

public class AdapterConfigBean {
    private final Class<?> adapterClass;

    public AdapterConfigBean(Class<?> adapterClass) {
        this.adapterClass = adapterClass;
    }

    public Class<?> getAdapterClass() {
        return adapterClass;
    }
}
