// A small stand-in for Firebase's com.google.firebase.Timestamp, because Firebase is not served here.
package com.google.firebase;

import java.util.Date;

public final class Timestamp {
    private final Date date;

    private Timestamp(Date date) {
        this.date = date;
    }

    public static Timestamp now() {
        return new Timestamp(new Date());
    }

    public Date toDate() {
        return new Date(date.getTime());
    }
}
