/*
 * Contract for a sign-in provider that receives Android activity results and answers each with a
 * boolean.
 */
package com.prirovan.connector.sdk.model.signin;

import android.content.Intent;

/**
 * Google sign-in, present only in the googleSignIn flavour; this build has none.
 */
public interface C1ConnectorGoogleProvider {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
