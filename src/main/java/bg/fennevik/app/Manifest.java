/*
 * Declares the app's custom permission names as string constants inside a nested permission class.
 */
package bg.fennevik.app;

public final class Manifest {

    public final static class permission {
        public final static String C2D_MESSAGE="bg.fennevik.app.permission.C2D_MESSAGE";
        public final static String MAPS_RECEIVE="bg.fennevik.app.maps.permission.MAPS_RECEIVE";

    }
}
