// A small stand-in for Firebase Instance ID's InstanceIdResult, because Firebase is not served here.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
