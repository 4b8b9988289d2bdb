/*
 * Initializes Realm when the process starts and keeps one default Realm instance that callers read
 * through getRealm.
 */
package com.zenmenex.mfp;

import android.app.Application;

import io.realm.Realm;

public class MFPApplication extends Application {

    private static Realm realm;

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        realm = Realm.getDefaultInstance();
    }

    public static Realm getRealm() {
        return realm;
    }
}
