/*
 * Callbacks a GuideAdapter sends for deselection, guide clicks and link clicks; each callback
 * passes the adapter itself.
 */
package app.guide3;

import app.guide.RouteItem;
import data.content.LinkContentLoader;

interface GuideAdapterListener {

    void onSelectionChanged(GuideAdapter adapter, int position, boolean selected);

    void onGuideClicked(GuideAdapter adapter, RouteItem guide, int action);

    void onLinkClicked(GuideAdapter adapter, LinkContentLoader link, int position);

}
