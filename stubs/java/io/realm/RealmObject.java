// Stand-in for Realm for Android (not served by Maven Central; it needs Android-only native code):
// the base class of the models that Realm stores.
package io.realm;

public abstract class RealmObject {
}
