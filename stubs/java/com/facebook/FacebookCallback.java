/*
 * Stand-in for the Facebook SDK's FacebookCallback (facebook-login is not served here): how a
 * sign-in ends.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();
}
