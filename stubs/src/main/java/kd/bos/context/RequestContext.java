// Stand-in for the host platform's request context: only the members this project calls, plus setters for the host.
package kd.bos.context;

/**
 * The current user / org / account of the request. One context is shared by the whole process (the stand-in host
 * runs one user at a time); the host (FormHost, tests) sets it, otherwise user id 1 and org id 1 apply.
 */
public class RequestContext {
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return current;
    }

    /** Back to the defaults (user 1, org 1). */
    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
