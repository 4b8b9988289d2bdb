// Stand-in for Realm for Android (not served by Maven Central): the list field of a model.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
