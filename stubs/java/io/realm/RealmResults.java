// Stand-in for Realm for Android (not served by Maven Central): the objects a query gives.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
}
