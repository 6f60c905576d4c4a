// Stand-in for Parse's ParseACL: who may read an object. Setting the default ACL only logs it, as
// nothing here applies ACLs.
package com.parse;

import android.util.Log;

public class ParseACL {
    private boolean publicReadAccess;

    public void setPublicReadAccess(boolean allowed) {
        publicReadAccess = allowed;
    }

    public boolean getPublicReadAccess() {
        return publicReadAccess;
    }

    public static void setDefaultACL(ParseACL acl, boolean withAccessForCurrentUser) {
        Log.d("ParseACL", "default ACL: public read " + (acl != null && acl.publicReadAccess)
                + ", current user access " + withAccessForCurrentUser);
    }
}
