/*
 * Pairs a web method id with an optional parameter. The id is fixed at construction, while the
 * parameter is null after the one-argument constructor and can be replaced later.
 */
package com.welvalix.smarthome.core.classes;

public class HttpMethod {
    private int methodId;
    private Object methodParam;

    public HttpMethod(int methodId) {
        this.methodId = methodId;
    }

    public HttpMethod(int methodId, Object methodParam) {
        this.methodId = methodId;
        this.methodParam = methodParam;
    }

    public Object getMethodParam() {
        return methodParam;
    }

    public void setMethodParam(Object methodParam) {
        this.methodParam = methodParam;
    }

    public int getMethodId() {
        return methodId;
    }
}
