// Stand-in for Parse's LogInCallback: the outcome of a user login.
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
