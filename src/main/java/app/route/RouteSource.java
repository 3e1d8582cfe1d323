/*
 * Supplies the default server, program, package and guide ids that DeepLink uses when a link omits
 * them.
 */
package app.route;

public interface RouteSource {

    String getServer();
    int getProgramId();
    int getPackageId();
    int getGuideId();

}
