/*
 * Root of the request classes shown: it stores the class a reply should be read into, fixed at
 * construction and returned by getResponseClass.
 */
package net.garvetra.tso.core.server.req;

public abstract class BaseServerRequest {

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private Class<?> responseClass;

    protected BaseServerRequest(Class<?> responseClass) {
        this.responseClass = responseClass;
    }

    public Class<?> getResponseClass() {
        return responseClass;
    }
    
}
