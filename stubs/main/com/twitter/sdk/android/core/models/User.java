// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.User, which is not served: the member the app reads.
package com.twitter.sdk.android.core.models;

import java.io.Serializable;

/** A user as Twitter Kit hands it over; the app only reads its id. */
public class User implements Serializable {
    public final long id;

    public User(long id) {
        this.id = id;
    }
}
